package app.settings;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final TtsSettingsFragment host;
    public FinishOnClickListener(TtsSettingsFragment host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Result 4 is set before finish so the caller can receive it. A null from host.i() skips
        // that step only.
        Activity activity = host.i();
        if (activity != null) {
            activity.setResult(4);
        }
        Activity activity2 = host.i();
        if (activity2 != null) {
            activity2.finish();
        }
    }
}
