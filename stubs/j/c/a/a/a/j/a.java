/*
 * Stand-in for the ad measurement SDK's session state (not served here): when the session began,
 * whether its ad shows, and the WebView its script runs in.
 */
package j.c.a.a.a.j;

import android.webkit.WebView;

public class a {
    public enum a_2 { AD_STATE_VISIBLE, AD_STATE_HIDDEN }

    public final double e_2;
    public a_2 d = a_2.AD_STATE_VISIBLE;
    private final WebView webView;

    public a(WebView webView, double timeStamp) {
        this.webView = webView;
        this.e_2 = timeStamp;
    }

    public WebView d() {
        return webView;
    }
}
