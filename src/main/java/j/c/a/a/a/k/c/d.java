/*
 * Clears field a of the host, which must be a j.c.a.a.a.k.e, on the worker thread, then releases
 * the queue through the base a(String).
 */
package j.c.a.a.a.k.c;

public class d extends b_2 {

    public d(b_2.b_3 host) {
        super(host);
    }

    @Override
    public Object doInBackground(Object[] objects) {
        ((j.c.a.a.a.k.e) b).a = null;
        return null;
    }
}
