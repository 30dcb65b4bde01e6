/*
 * A ProgressDialog that adds nothing beyond passing the context through.
 */
package app.ui.progress;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context);
    }
}
