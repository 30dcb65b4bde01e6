/*
 * Saves the question count the user picks in the spinner to the "pssalpha" preferences under
 * "LastQuestionCount". Selections made during activity setup are ignored.
 */
package app.learn.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import app.global.AppLog;

import jp.quasatro.pssalpha.PssAlphaActivity;

public final class QuestionCountSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final PssAlphaActivity activity;

    public QuestionCountSpinnerListener(PssAlphaActivity pssAlphaActivity) {
        this.activity = pssAlphaActivity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Nothing is saved while PssAlphaActivity.settingUp is true.
        if (PssAlphaActivity.settingUp) {
            return;
        }
        // The stored value comes from the activity's getQuestionCount rather than from the
        // selected position.
        int questionCount = this.activity.getQuestionCount();
        SharedPreferences.Editor edit = this.activity.getSharedPreferences("pssalpha", Context.MODE_PRIVATE).edit();
        edit.putInt("LastQuestionCount", questionCount);
        // apply commits asynchronously, so the UI thread is not blocked by the write.
        edit.apply();
        AppLog.info("last question count saved");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
