/*
 * Runs b_2 tasks strictly one after another. b(task) registers the queue as the task's listener
 * and enqueues it, starting it only when no task is current. Each finished task clears d and calls
 * a(), which polls the next task or leaves d null when the deque is empty.
 */
package j.c.a.a.a.k.c;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class c implements b_2.a {

    public final ArrayDeque c = new ArrayDeque();
    public b_2 d = null;

    public final BlockingQueue a = new LinkedBlockingQueue();
    /**
     * One core and one maximum thread over an unbounded queue, so work handed to this executor
     * never runs in parallel.
     */
    public final ThreadPoolExecutor b = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, a);

    public void b(b_2 task) {
        task.a_4 = this;
        c.add(task);

        // A non-null d means a task is still running; its completion will call a() and pick this
        // one up.
        if (d == null) {
            a();
        }
    }

    public final void a() {
        d = (b_2) c.poll();

        if (d != null) {
            d.executeOnExecutor(b);
        }
    }
}
