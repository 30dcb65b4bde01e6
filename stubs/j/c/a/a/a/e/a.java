/*
 * Stand-in for the ad measurement SDK's session registry (not served here): the ad sessions that
 * are open.
 */
package j.c.a.a.a.e;

import java.util.ArrayList;
import java.util.Collection;

import j.c.a.a.a.d.i_2;

public class a {
    public static a a = new a();

    private final ArrayList<i_2> sessions = new ArrayList<>();

    public Collection<i_2> a() {
        return sessions;
    }
}
