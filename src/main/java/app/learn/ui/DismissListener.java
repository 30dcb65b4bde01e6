/*
 * Click listener that closes the dialog held inside a DialogWrapper when the view it is attached
 * to is clicked.
 */
package app.learn.ui;

import android.view.View;

import jp.quasatro.pssalpha.LearningActivity;
import ui.popup.grid.menu.DialogWrapper;

public class DismissListener implements View.OnClickListener {

    public final DialogWrapper dialog;

    public DismissListener(LearningActivity activity, DialogWrapper dialog) {
        this.dialog = dialog;
    }

    /**
     * Any click on the view dismisses dialog.dialog.
     */
    @Override
    public void onClick(View v) {
        dialog.dialog.dismiss();
    }
}
