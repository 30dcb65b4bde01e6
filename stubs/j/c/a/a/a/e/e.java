/*
 * Stand-in for the ad measurement SDK's JavaScript bridge (not served here): calls a method of the
 * ad's script inside its WebView.
 */
package j.c.a.a.a.e;

import android.webkit.WebView;

import org.json.JSONObject;

public class e {
    public static final e a = new e();

    public void b(WebView webView, String method, Object... args) {
        if (webView == null) return;
        StringBuilder script = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) script.append(',');
            script.append(JSONObject.quote(String.valueOf(args[i])));
        }
        webView.evaluateJavascript(script.append(')').toString(), null);
    }
}
