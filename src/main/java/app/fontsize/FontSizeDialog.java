/*
 * Builds a title-less dialog with two seek bars, one for question text size and one for answer
 * choice size, plus an OK button that dismisses it. Each bar's range covers the shared size list,
 * and its start position comes from the stored preference. Each bar's listener saves and applies
 * every change. The callback given at construction is read only by those listeners, which require
 * it to be an ActivityBinding.
 */
package app.fontsize;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.learn.ui.FontSizes;
import app.settings.AppSettings;
import jp.quasatro.pssalpha.R;

public class FontSizeDialog extends Dialog {

    public interface Callback {
    }

    public final Callback callback;

    public FontSizeDialog(Context context, Callback callback) {
        super(context);

        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // no title bar, transparent window background
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window leaves the root's background drawable, set below, as the only
        // visible frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_learning_design);

        setCanceledOnTouchOutside(true);

        final LinearLayout root = (LinearLayout) findViewById(R.id.learningDesignDialogRoot);


        // ベース背景
        root.setBackgroundResource(R.drawable.learning_design_dialog_bg_white);

        // 横幅を最大化
        final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        final ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        // Widens the root to 95% of the screen width; for example, a screen 1080 pixels wide gives
        // 1026.
        layoutParams.width = (int) (dm.widthPixels * 0.95);
        root.setLayoutParams(layoutParams);

        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(getContext());

        {
            SeekBar seekBar = (SeekBar) findViewById(R.id.question_fontsize_seekbar);
            seekBar.setMax(FontSizes.sizes.length - 1);
            // The listener is attached before setProgress, so a changed start position also fires
            // onProgressChanged, which rewrites the preference and refreshes the learning screen
            // as the dialog opens.
            seekBar.setOnSeekBarChangeListener(new QuestionFontSizeListener(this, sf));
            int curProgress = AppSettings.getIntPref(sf, "QuestionFontSize", 12);
            for (int i = 0; i < FontSizes.sizes.length; i++) {
                // The stored size is matched as text against the list; for example, a list of
                // "10", "12", "14" with 12 stored sets progress 1. If nothing matches, the bar
                // keeps its current position.
                if (FontSizes.sizes[i].equals("" + curProgress)) {
                    seekBar.setProgress(i);
                    break;
                }
            }
        }
        {
            SeekBar seekBar = (SeekBar) findViewById(R.id.selection_fontsize_seekbar);
            seekBar.setMax(FontSizes.sizes.length - 1);
            seekBar.setOnSeekBarChangeListener(new SelectionFontSizeListener(this, sf));
            int curProgress = AppSettings.getIntPref(sf, "SelectionFontSize", 12);
            for (int i = 0; i < FontSizes.sizes.length; i++) {
                if (FontSizes.sizes[i].equals("" + curProgress)) {
                    seekBar.setProgress(i);
                    break;
                }
            }
        }

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new DismissClickListener(this));
    }
}
