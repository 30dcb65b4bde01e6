/*
 * Base class for preference screens built in code. onCreate creates an empty screen for the host
 * activity, lets the subclass fill it through buildPreferences, and then installs it.
 */
package app.settings;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

public abstract class SettingsFragment extends PreferenceFragmentCompat {
    public abstract void buildPreferences(Activity activity, PreferenceScreen preferenceScreen);

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // requireActivity throws IllegalStateException when the fragment is not attached, so
        // buildPreferences always receives a non-null activity.
        FragmentActivity activity = requireActivity();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(activity);
        buildPreferences(activity, screen);
        // install the new screen, detaching the previous one; the same screen again changes nothing
        setPreferenceScreen(screen);
    }
}
