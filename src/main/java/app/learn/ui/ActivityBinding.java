/*
 * Holds the LearningActivity reference for use as the font size dialog's callback.
 */
package app.learn.ui;

import app.fontsize.FontSizeDialog;

import jp.quasatro.pssalpha.LearningActivity;

public class ActivityBinding implements FontSizeDialog.Callback {

    public final LearningActivity activity;

    public ActivityBinding(LearningActivity activity) {
        this.activity = activity;
    }

}
