/*
 * Hosts TtsSettingsFragment as the whole content view, and offers a static helper that opens the
 * platform's text-to-speech data installer.
 */
package jp.quasatro.pssalpha.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.TtsSettingsFragment;

/**
 * The settings screen. TtsSettingsFragment reads CONFIG_MODE from this activity's intent and
 * finishes it with the result codes the main screen acts on.
 */
public class ConfigActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new TtsSettingsFragment())
                    .commit();
        }
    }

    /**
     * Sends the user to the platform's voice data installer.
     */
    public static void installTtsData(Activity activity) {
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        activity.startActivity(intent);
    }
}
