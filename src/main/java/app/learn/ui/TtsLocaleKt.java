/*
 * Chooses the text-to-speech language by checking English, then US, then UK, and setting each one
 * the engine reports as available. Later checks override earlier ones, so the last available
 * locale of the three is the one left in effect.
 */
package app.learn.ui;

import android.speech.tts.TextToSpeech;

import app.global.AppLog;

import java.util.Locale;

public final class TtsLocaleKt {
    public static final void applyLocales(TextToSpeech tts) {
        // With no engine there is nothing to configure, so the method returns quietly.
        if (tts == null) {
            return;
        }
        int english = tts.isLanguageAvailable(Locale.ENGLISH);
        // Accepts LANG_AVAILABLE and LANG_COUNTRY_AVAILABLE, but not LANG_COUNTRY_VAR_AVAILABLE,
        // which also matches the variant.
        if (english == TextToSpeech.LANG_AVAILABLE || english == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
            AppLog.info("set locale : English");
            tts.setLanguage(Locale.ENGLISH);
        }
        // For example, if English and US are available but UK is not, US is the locale that
        // remains set.
        int us = tts.isLanguageAvailable(Locale.US);
        if (us == TextToSpeech.LANG_AVAILABLE || us == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
            AppLog.info("set locale : US");
            tts.setLanguage(Locale.US);
        }
        int uk = tts.isLanguageAvailable(Locale.UK);
        if (uk == TextToSpeech.LANG_AVAILABLE || uk == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
            AppLog.info("set locale : UK");
            tts.setLanguage(Locale.UK);
        }
    }
}
