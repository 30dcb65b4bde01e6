package app.settings;

import android.app.Activity;
import android.os.Bundle;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import i.g.b.d;
import i.l.f;

/**
 * Subclasses add their preferences in buildPreferences, which runs before the new screen is
 * installed.
 */
public abstract class SettingsFragment extends f {
    public abstract void buildPreferences(Activity activity, PreferenceScreen preferenceScreen);

    @Override
    public void K(Bundle bundle) {
        super.K(bundle);
        d activity = i0();
        PreferenceScreen screen = X.a(activity);
        buildPreferences(activity, screen);
        // install the new screen, detaching the previous one
        PreferenceGroup current = X.e;
        // When the built screen is already the current one, nothing else runs.
        if (screen == current) return;
        if (current != null) {
            current.v();
        }
        X.e = screen;
        Z = true;
        // Message 1 is posted only when none is pending, so repeated installs queue at most one.
        if (a0 && !c0.hasMessages(1)) {
            c0.obtainMessage(1).sendToTarget();
        }
    }
}
