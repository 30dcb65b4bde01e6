/*
 * Stand-in for the ad measurement SDK's view-hierarchy publisher (not served here): the host of
 * the publishing tasks, holding the last view-hierarchy JSON they published.
 */
package j.c.a.a.a.k;

import org.json.JSONObject;

import j.c.a.a.a.k.c.b_2;

public class e implements b_2.b_3 {
    public JSONObject a = null;
}
