/*
 * Sends the JSONObject only when it differs, per j.c.a.a.a.h.a.d, from the payload last stored on
 * the host, then marks matching entries AD_STATE_VISIBLE. Because c runs tasks one at a time, the
 * host's field a is read and written by one task at a time; a d task resets it to null, so the
 * next f compares its payload with null.
 */
package j.c.a.a.a.k.c;

import android.text.TextUtils;

import j.c.a.a.a.d.i_2;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

public class f extends j.c.a.a.a.k.c.a {

    public f(b_2.b_3 host, HashSet ids, JSONObject params, double threshold) {
        super(host, ids, params, threshold);
    }

    @Override
    public Object doInBackground(Object[] objects) {
        // When the check reports true, null is returned and a(String) below sends nothing.
        if (j.c.a.a.a.h.a.d(this.d, ((j.c.a.a.a.k.e) b).a)) {
            return null;
        }
        ((j.c.a.a.a.k.e) b).a = d;
        return d.toString();
    }

    @Override
    public void onPostExecute(Object result) {
        a((String) result);
    }

    @Override
    public final void a(String result) {
        // TextUtils.isEmpty covers both null and "", so a skipped payload marks nothing but still
        // releases the queue.
        if (!TextUtils.isEmpty(result)) {
            j.c.a.a.a.e.a instance = j.c.a.a.a.e.a.a;
            if (instance != null) {
                for (i_2 session : (Collection<i_2>) instance.a()) {
                    if (c.contains(session.h)) {
                        j.c.a.a.a.j.a viewState = session.e_2;
                        // Unlike e, the current state is not checked, so every matching entry
                        // under the threshold is set visible and sent again.
                        if (this.e_2 > viewState.e_2) {
                            viewState.d = j.c.a.a.a.j.a.a_2.AD_STATE_VISIBLE;
                            j.c.a.a.a.e.e.a.b(viewState.d(), "setNativeViewHierarchy", result);
                        }
                    }
                }
            }
        }

        if (a_4 != null) {
            c q = (c) a_4;
            q.d = null;
            q.a();
        }
    }
}
