/*
 * Saves the question font size picked on the dialog's seek bar and pushes it to the learning
 * screen at once.
 */
package app.fontsize;

import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import app.learn.ui.ActivityBinding;
import app.learn.ui.FontSizes;
import jp.quasatro.pssalpha.LearningActivity;
import jp.quasatro.pssalpha.R;

public class QuestionFontSizeListener implements SeekBar.OnSeekBarChangeListener {

    public final FontSizeDialog dialog;
    public final SharedPreferences preferences;

    public QuestionFontSizeListener(FontSizeDialog dialog, SharedPreferences preferences) {
        this.dialog = dialog;
        this.preferences = preferences;
    }

    /**
     * Progress is an index into the size list, kept in range by the maximum the dialog sets. The
     * indicator shows the size with a "pt" suffix, and the value is stored as a string.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        ((TextView) dialog.findViewById(R.id.question_fontsize_seekbar_indicator)).setText(FontSizes.sizes[progress] + "pt");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("QuestionFontSize", FontSizes.sizes[progress]);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // loadPreferences below already sees the new size.
        editor.apply();

        // let the learning screen pick up the new size
        ActivityBinding binding = (ActivityBinding) dialog.callback;
        // The cast throws ClassCastException unless the dialog was built with an ActivityBinding
        // callback.
        LearningActivity activity = binding.activity;
        activity.loadPreferences();
        activity.applyTextSizes();
        binding.activity.updateView();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
