/*
 * Reacts to the import dialog's OK button by launching a ReshowQuestionsCoroutine for the owner in
 * its coroutine scope; the button index is ignored.
 */
package app.importer;

import android.content.DialogInterface;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ImportOkListener implements DialogInterface.OnClickListener {

    public final QuestionListDownloader owner;

    public ImportOkListener(QuestionListDownloader owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // DEFAULT start schedules the coroutine immediately on the scope's dispatcher, and the
        // handler returns without waiting for it.
        BuildersKt.launch(owner.getCoroutineScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new ReshowQuestionsCoroutine(owner).run(continuation));
    }
}
