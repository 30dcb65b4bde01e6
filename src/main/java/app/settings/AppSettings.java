/*
 * Holds display and timing preferences with their defaults, and reads integer preferences that are
 * stored as strings.
 */
package app.settings;

import android.content.SharedPreferences;

import app.global.AppLog;

public class AppSettings {
    public boolean autoPlayTts = false;
    public boolean autoShowDetail = false;

    public int replyTimeoutMs = 0;
    public int nextTriggerTimeoutMs = 0;

    public int questionFontSize = 12;
    public int selectionFontSize = 12;

    public int selectionShowDelayMs = 1000;

    public static int getIntPref(SharedPreferences pref, String key, int defaultValue) {
        // The default is passed as text, so a missing key parses back to defaultValue. A stored
        // value such as "abc" fails to parse, is logged, and defaultValue is returned.
        String value = pref.getString(key, "" + defaultValue);
        int intValue = defaultValue;
        try {
            intValue = Integer.parseInt(value);
        }
        catch (NumberFormatException ex) {
            AppLog.logThrowable(ex);
        }
        return intValue;
    }
}
