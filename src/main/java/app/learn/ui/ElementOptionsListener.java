/*
 * Opens a delete/cancel menu for the element the user picked by index from the activity's
 * elementInfoList. The menu choice is handed to a DeleteConfirmListener built for that element.
 */
package app.learn.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.db.ElementInfo;

import jp.quasatro.pssalpha.PssAlphaActivity;

public final class ElementOptionsListener implements DialogInterface.OnClickListener {
    public final PssAlphaActivity activity;

    public ElementOptionsListener(PssAlphaActivity pssAlphaActivity) {
        this.activity = pssAlphaActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Out-of-range indices are ignored, such as 5 when the list has 3 entries, or the negative
        // codes Android passes for dialog buttons.
        if (which < 0 || which >= activity.elementInfoList.size()) {
            return;
        }

        ElementInfo element = activity.elementInfoList.get(which);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("問題集の操作");
        builder.setItems(new CharSequence[]{"削除", "キャンセル"}, new DeleteConfirmListener(activity, element));
        builder.show();
    }
}
