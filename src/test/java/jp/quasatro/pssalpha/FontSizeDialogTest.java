/*
 * Opens the font-size dialog by long-pressing the question text during a session. It checks that
 * the two bars change the learning screen and the saved preference at once, and that a new session
 * starts with the same sizes.
 */
package jp.quasatro.pssalpha;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.fontsize.FontSizeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FontSizeDialogTest {
    @Test
    public void barsChangeTheLearningScreenAtOnceAndHoldForTheNextSession() {
        PssAlphaActivity main = AppRunner.launch().get();
        LearningActivity learning = AppRunner.startSession(main);
        learning.findViewById(R.id.questionTextView).performLongClick();
        FontSizeDialog dialog = (FontSizeDialog) ShadowDialog.getLatestDialog();
        SeekBar question = dialog.findViewById(R.id.question_fontsize_seekbar);
        SeekBar selection = dialog.findViewById(R.id.selection_fontsize_seekbar);
        // 12pt is the starting value before any change.
        assertEquals("12pt", ((TextView) dialog.findViewById(R.id.question_fontsize_seekbar_indicator)).getText().toString());

        // The ends of the bars map to the ends of the size list: the maximum gives 32 and 0 gives
        // 8.
        question.setProgress(question.getMax());
        selection.setProgress(0);
        assertEquals("32pt", ((TextView) dialog.findViewById(R.id.question_fontsize_seekbar_indicator)).getText().toString());
        // The preference already holds the new size before OK is pressed.
        assertEquals("32", PreferenceManager.getDefaultSharedPreferences(main).getString("QuestionFontSize", ""));
        assertEquals(32f, ((TextView) learning.findViewById(R.id.questionTextView)).getTextSize(), 0.01f);
        assertEquals(8f, ((Button) learning.findViewById(R.id.sel1Button)).getTextSize(), 0.01f);
        dialog.findViewById(R.id.ok_button).performClick();

        LearningActivity next = AppRunner.startSession(main);
        assertEquals(32f, ((TextView) next.findViewById(R.id.questionTextView)).getTextSize(), 0.01f);
        // The choice size reaches the give-up button as well as the choice buttons.
        assertEquals(8f, ((Button) next.findViewById(R.id.giveupButton)).getTextSize(), 0.01f);
    }
}
