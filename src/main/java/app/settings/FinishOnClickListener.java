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
        // Result 4 is set before finish so the caller can receive it. A null from host.getActivity() skips
        // that step only.
        Activity activity = host.getActivity();
        if (activity != null) {
            activity.setResult(4);
        }
        activity = host.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
