/*
 * Stand-in for the ad measurement SDK's JSON helpers (not served here).
 */
package j.c.a.a.a.h;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class a {
    /**
     * Whether two JSON values hold the same content, whatever the order of their keys.
     */
    public static boolean d(Object x, Object y) {
        if (x instanceof JSONObject && y instanceof JSONObject) {
            JSONObject ox = (JSONObject) x;
            JSONObject oy = (JSONObject) y;
            if (ox.length() != oy.length()) return false;
            for (Iterator<String> keys = ox.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!oy.has(key) || !d(ox.opt(key), oy.opt(key))) return false;
            }
            return true;
        }
        if (x instanceof JSONArray && y instanceof JSONArray) {
            JSONArray ax = (JSONArray) x;
            JSONArray ay = (JSONArray) y;
            if (ax.length() != ay.length()) return false;
            for (int i = 0; i < ax.length(); i++) {
                if (!d(ax.opt(i), ay.opt(i))) return false;
            }
            return true;
        }
        return Objects.equals(x, y);
    }
}
