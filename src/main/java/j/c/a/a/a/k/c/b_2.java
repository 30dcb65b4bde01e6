/*
 * Base AsyncTask for the tasks in this package; after doInBackground, onPostExecute passes the
 * result to a(String), which by default only makes the listener queue c start its next task.
 */
package j.c.a.a.a.k.c;

import android.os.AsyncTask;

public abstract class b_2 extends AsyncTask {

    public interface b_3 {}

    public interface a {}

    public final b_3 b;
    public a a_4;

    public b_2(b_3 host) {
        this.b = host;
    }

    public void a(String result) {
        if (a_4 != null) {
            // Clearing d before a() marks the queue idle, so a() can poll and start the next task.
            c q = (c) a_4;
            q.d = null;
            q.a();
        }
    }

    @Override
    public void onPostExecute(Object result) {
        a((String) result);
    }
}
