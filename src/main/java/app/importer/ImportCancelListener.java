package app.importer;

import android.content.DialogInterface;

import i.l.l_2;

public final class ImportCancelListener implements DialogInterface.OnCancelListener {

    public final QuestionListDownloader owner;

    public ImportCancelListener(QuestionListDownloader owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does the same as ImportOkListener, so OK and cancel both end alike.
        l_2.o0(owner.coroutineScope, null, null, new ReshowQuestionsCoroutine(owner, null), 3, null);
    }
}
