/*
 * Keeps per-key records of two counts and a flag in memory, loaded from the private
 * SharedPreferences file adg_adshowcounts_prefs and written back by d(). Each stored value is the
 * string "a,b,c", e.g. "3,1,false", which the constructor splits and passes to b(...).
 */
package j.d.a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class a {

    public a(Context context) {
        a = context.getSharedPreferences("adg_adshowcounts_prefs", Context.MODE_PRIVATE);
        // Field initializers run before the constructor body, so b already exists here even though
        // it is declared at the end.
        b.clear();

        HashMap<String, ?> hashMap = (HashMap<String, ?>) a.getAll();

        for (String key : hashMap.keySet()) {
            // Each value is cast to String, so a preference stored as another type fails the cast
            // here.
            String values[] = ((String) hashMap.get(key)).split(",");

            // Entries not splitting into exactly three parts are skipped; a non-numeric count
            // throws NumberFormatException, and Boolean.valueOf yields true only for "true" in any
            // case.
            if (values.length == 3) {
                b(key, Integer.valueOf(values[0]), Integer.valueOf(values[1]),
                        Boolean.valueOf(values[2]));
            }
        }
    }

    public class a_2 {
        public int a = 0;
        public int b = 0;
        public boolean c;

        public a_2(int shows, int clicks, boolean dismissed) {
            this.a = shows;
            this.b = clicks;
            this.c = dismissed;
        }
    }

    public void b(String key, int shows, int clicks, boolean dismissed) {
        // For an existing key only b and c are replaced; a keeps its stored value.
        a_2 record = a(key);

        if (record == null) {
            c(key, new a_2(shows, clicks, dismissed));
        } else {
            record.b = clicks;
            record.c = dismissed;
            c(key, record);
        }
    }

    public void d() {
        SharedPreferences.Editor editor = a.edit();

        for (String key : b.keySet()) {
            a_2 record = a(key);
            // Written in the same "a,b,c" form that the constructor parses.
            editor.putString(key, record.a + "," + record.b + "," + record.c);
        }

        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public final a_2 a(String key) {
        return (b.containsKey(key)) ? (a_2) b.get(key) : null;
    }

    public void c(String key, a_2 record) {
        // Null or empty keys are dropped, so b(...) with such a key changes nothing.
        if (key == null || key.length() <= 0) return;
        b.put(key, record);
    }

    public SharedPreferences a = null;
    public Map<String, a_2> b = new HashMap<>();
}
