/*
 * Reacts to the import dialog being cancelled by launching a ReshowQuestionsCoroutine for the
 * owner in the owner's coroutine scope, the same action ImportOkListener takes on OK.
 */
package app.importer;

import android.content.DialogInterface;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ImportCancelListener implements DialogInterface.OnCancelListener {

    public final QuestionListDownloader owner;

    public ImportCancelListener(QuestionListDownloader owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The empty context adds nothing, so the scope's own dispatcher and job apply, and the
        // handler returns without waiting.
        BuildersKt.launch(owner.getCoroutineScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new ReshowQuestionsCoroutine(owner).run(continuation));
    }
}
