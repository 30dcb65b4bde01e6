/*
 * Keeps at most one LoadingDialog per helper. show builds it with a message, makes it
 * non-cancelable, lets the caller adjust it, then displays it; dismiss hides it if one exists.
 */
package app.progress;

import android.app.ProgressDialog;
import android.content.Context;

import app.ui.progress.LoadingDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ProgressHelper {

    public final Context context;

    public ProgressHelper(Context context) {
        this.context = context;
    }

    /**
     * Stays set after dismiss, so once a dialog exists, later show calls skip both building and
     * showing.
     */
    public LoadingDialog dialog;

    public final void dismiss() {
        ProgressDialog shown = this.dialog;
        if (shown != null) {
            shown.dismiss();
        }

    }

    public final void show(String message, final Function1<? super LoadingDialog, Unit> onCreateCallback) {
        if (this.dialog == null) {
            this.dialog = new LoadingDialog(this.context);
            LoadingDialog current = this.dialog;
            if (current != null) {
                current.setMessage(message);
            }

            current = this.dialog;
            if (current != null) {
                current.setCancelable(false);
            }

            // The callback runs before show, so setup such as the horizontal bar style takes
            // effect when the dialog appears.
            if (onCreateCallback != null) {
                onCreateCallback.invoke(this.dialog);
            }

            current = this.dialog;
            if (current != null) {
                current.show();
            }

        }
    }
}
