/*
 * Abstract base for the tasks e and f: it keeps a private copy of the id set they match against,
 * the JSONObject they send and the threshold they compare with.
 */
package j.c.a.a.a.k.c;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class a extends b_2 {

    public final HashSet c;
    public final JSONObject d;
    public final double e_2;

    public a(b_2.b_3 host, HashSet ids, JSONObject params, double threshold) {
        super(host);
        this.c = new HashSet(ids);
        this.d = params;
        this.e_2 = threshold;
    }
}
