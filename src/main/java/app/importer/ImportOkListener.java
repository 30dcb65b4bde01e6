package app.importer;

import android.content.DialogInterface;

import i.l.l_2;

public final class ImportOkListener implements DialogInterface.OnClickListener {

    public final QuestionListDownloader owner;

    public ImportOkListener(QuestionListDownloader owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Hands a new ReshowQuestionsCoroutine to owner.coroutineScope, exactly as
        // ImportCancelListener does on cancel.
        l_2.o0(owner.coroutineScope, null, null, new ReshowQuestionsCoroutine(owner, null), 3, null);
    }
}
