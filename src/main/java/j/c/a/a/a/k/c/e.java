/*
 * Serializes the JSONObject on the worker thread, then on the main thread marks each matching
 * entry AD_STATE_HIDDEN and passes the string to j.c.a.a.a.e.e.a.b under the name
 * setNativeViewHierarchy, and finally releases the queue c.
 */
package j.c.a.a.a.k.c;

import j.c.a.a.a.d.i_2;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

public class e extends j.c.a.a.a.k.c.a {

    public e(b_2.b_3 host, HashSet ids, JSONObject params, double threshold) {
        super(host, ids, params, threshold);
    }

    @Override
    public Object doInBackground(Object[] objects) {
        return d.toString();
    }

    @Override
    public void onPostExecute(Object result) {
        a((String) result);
    }

    @Override
    public final void a(String result) {
        j.c.a.a.a.e.a instance = j.c.a.a.a.e.a.a;
        // When j.c.a.a.a.e.a.a is null nothing is marked, but the queue is still released below.
        if (instance != null) {
            for (i_2 session : (Collection<i_2>) instance.a()) {
                if (c.contains(session.h)) {
                    j.c.a.a.a.j.a viewState = session.e_2;
                    // An entry changes only when this task's threshold exceeds its stored e_2,
                    // e.g. threshold 5.0 against 3.0; an entry already hidden is skipped, so it is
                    // not sent again.
                    if (this.e_2 > viewState.e_2 && viewState.d != j.c.a.a.a.j.a.a_2.AD_STATE_HIDDEN) {
                        viewState.d = j.c.a.a.a.j.a.a_2.AD_STATE_HIDDEN;
                        j.c.a.a.a.e.e.a.b(viewState.d(), "setNativeViewHierarchy", result);
                    }
                }
            }
        }

        // This override replaces the base a(String), so it must release the queue itself or the
        // next task would never start.
        if (a_4 != null) {
            c q = (c) a_4;
            q.d = null;
            q.a();
        }
    }
}
