/*
 * Stand-in for the ad measurement SDK's ad session (not served here): its id and its state.
 */
package j.c.a.a.a.d;

import j.c.a.a.a.j.a;

public class i_2 {
    public final String h;
    public final a e_2;

    public i_2(String id, a state) {
        this.h = id;
        this.e_2 = state;
    }
}
