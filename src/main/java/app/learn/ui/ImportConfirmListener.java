/*
 * A dialog button listener that launches the system document picker from the held activity, for
 * openable files of any type. The result arrives in that activity's onActivityResult. Which button
 * was pressed is ignored, so any button wired to this listener starts the pick.
 */
package app.learn.ui;

import android.content.DialogInterface;
import android.content.Intent;

import jp.quasatro.pssalpha.PssAlphaActivity;

/**
 * Opens the document picker for the file to import; the pick returns with request code 1002.
 */
public final class ImportConfirmListener implements DialogInterface.OnClickListener {
    public final PssAlphaActivity activity;

    public ImportConfirmListener(PssAlphaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(intent, 1002);
    }
}
