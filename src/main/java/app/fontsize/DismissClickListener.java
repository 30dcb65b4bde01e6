/*
 * Closes the font size dialog when the OK button is tapped; the clicked view itself is ignored.
 */
package app.fontsize;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {

    public final FontSizeDialog dialog;

    public DismissClickListener(FontSizeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
