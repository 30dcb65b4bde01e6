/*
 * Saves the learn mode the user picks in the spinner to the "pssalpha" preferences under
 * "LastLearnMode", then refreshes the activity's stats. Selections made while the activity is
 * setting up are ignored.
 */
package app.learn.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import app.global.AppLog;

import jp.quasatro.pssalpha.PssAlphaActivity;

public final class LearnModeSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final PssAlphaActivity activity;

    public LearnModeSpinnerListener(PssAlphaActivity pssAlphaActivity) {
        this.activity = pssAlphaActivity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Nothing is saved or refreshed while PssAlphaActivity.settingUp is true.
        if (PssAlphaActivity.settingUp) {
            return;
        }
        // The value comes from the activity rather than from position, so what is stored is
        // whatever getLearnMode reports.
        int learnMode = this.activity.getLearnMode();
        SharedPreferences.Editor edit = this.activity.getSharedPreferences("pssalpha", Context.MODE_PRIVATE).edit();
        edit.putInt("LastLearnMode", learnMode);
        // apply writes in the background, so saving does not block the UI thread.
        edit.apply();
        AppLog.info("last learn mode saved");
        this.activity.refreshStats();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
