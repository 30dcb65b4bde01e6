package app.learn.ui;

import android.view.View;

import jp.quasatro.pssalpha.LearningActivity;

public class DismissListener implements View.OnClickListener {

    public final n.a.a.a.d dialog;

    public DismissListener(LearningActivity activity, n.a.a.a.d dialog) {
        this.dialog = dialog;
    }

    /**
     * Any click on the view dismisses dialog.b.
     */
    @Override
    public void onClick(View v) {
        dialog.b.dismiss();
    }
}
