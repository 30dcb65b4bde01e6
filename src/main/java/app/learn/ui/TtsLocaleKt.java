package app.learn.ui;

import android.speech.tts.TextToSpeech;

import app.global.AppLog;

import java.util.Locale;

public final class TtsLocaleKt {
    /**
     * A null engine is ignored. Later matches override earlier ones, so UK wins over US, and US
     * over English.
     */
    public static final void applyLocales(TextToSpeech tts) {
        if (tts == null) {
            return;
        }
        Locale locale = Locale.ENGLISH;
        int isLanguageAvailable2 = tts.isLanguageAvailable(locale);
        // Accepts 0 (language available) and 1 (country too), but not 2, which also matches the
        // variant.
        if (isLanguageAvailable2 == 0 || isLanguageAvailable2 == 1) {
            AppLog.info("set locale : English");
            tts.setLanguage(locale);
        }
        Locale locale2 = Locale.US;
        int isLanguageAvailable3 = tts.isLanguageAvailable(locale2);
        if (isLanguageAvailable3 == 0 || isLanguageAvailable3 == 1) {
            AppLog.info("set locale : US");
            tts.setLanguage(locale2);
        }
        Locale locale3 = Locale.UK;
        int isLanguageAvailable4 = tts.isLanguageAvailable(locale3);
        if (isLanguageAvailable4 == 0 || isLanguageAvailable4 == 1) {
            AppLog.info("set locale : UK");
            tts.setLanguage(locale3);
        }
    }
}
