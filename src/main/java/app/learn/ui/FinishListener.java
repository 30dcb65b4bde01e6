/*
 * The which argument is ignored, so every button this listener is attached to finishes the
 * activity.
 */
package app.learn.ui;

import android.content.DialogInterface;

import jp.quasatro.pssalpha.LearningActivity;

/**
 * ボタン押下時にアクティビティを終了する click リスナー。
 */
public class FinishListener implements DialogInterface.OnClickListener {
    public final LearningActivity activity;

    /**
     * コンストラクタ。
     */
    public FinishListener(LearningActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
