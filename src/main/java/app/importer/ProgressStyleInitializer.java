/*
 * A shared one-argument function that switches a LoadingDialog to the horizontal progress bar
 * style. It suits the onCreateCallback of ProgressHelper.show, which runs it before the dialog
 * appears.
 */
package app.importer;

import android.app.ProgressDialog;

import app.ui.progress.LoadingDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ProgressStyleInitializer extends Lambda implements Function1 {

    public static final ProgressStyleInitializer INSTANCE = new ProgressStyleInitializer();

    public ProgressStyleInitializer() {
        // Passes 1 as the function's arity.
        super(1);
    }

    @Override
    public Object invoke(Object dialog) {
        LoadingDialog it = (LoadingDialog) dialog;
        it.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        return Unit.INSTANCE;
    }
}
