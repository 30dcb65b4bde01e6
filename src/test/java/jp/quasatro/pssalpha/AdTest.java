/*
 * Three Robolectric tests. The first covers the banner the main screen adds after a finished
 * session: its layout, its lifecycle and its failed-load handling. The second checks queued tasks
 * only through the scripts they make recording web views run. The third reads a count store back
 * through a fresh instance, and fills a bitmap cache measured in kilobytes.
 */
package jp.quasatro.pssalpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.ads.AdBanner;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

    @Test
    public void bannerJoinsTheMainScreenAfterASessionAndFollowsItsLifecycle() {
        ActivityController<PssAlphaActivity> controller = AppRunner.launch();
        PssAlphaActivity main = controller.get();
        LearningActivity learning = AppRunner.startSession(main);
        AppRunner.answerAllRight(learning);
        // Request code 1 with RESULT_OK and no data reaches the main screen as a finished
        // session's return, and the banner is checked after it.
        main.onActivityResult(1, android.app.Activity.RESULT_OK, null);

        RelativeLayout adArea = main.findViewById(R.id.adArea);
        assertEquals(1, adArea.getChildCount());
        ADG ad = (ADG) adArea.getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ad.getLayoutParams();
        // The banner is expected fixed at 50 high, as wide as its content, centred and pinned to
        // the top of adArea.
        assertEquals(50, params.height);
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, params.width);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertSame(ad, ((AdBanner) main.getAdView()).adView);

        // Pausing and stopping the activity should stop the ad, and restarting and resuming should
        // start it again.
        controller.pause().stop();
        assertFalse(ad.started);
        controller.restart().resume();
        assertTrue(ad.started);
        AppRunner.idle(10);

        // no ad came: no retry for codes 3 to 5, a retry for any other
        controller.pause().stop();
        ad.adListener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NO_AD);
        assertFalse(ad.started);
        ad.adListener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NETWORK_ERROR);
        assertTrue(ad.started);
    }

    /**
     * Records how many scripts were evaluated and keeps the last one without running it, so the
     * tests can count the sends to each view.
     */
    static final class CountingWebView extends WebView {
        int calls;
        String last;

        CountingWebView(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            calls++;
            last = script;
        }
    }

    @Test
    public void queuedTasksPublishHideAndForgetTheViewHierarchyInOrder() throws Exception {
        Context context = AppRunner.context();
        CountingWebView held = new CountingWebView(context);
        CountingWebView other = new CountingWebView(context);
        CountingWebView newer = new CountingWebView(context);
        j.c.a.a.a.d.i_2 heldSession = new j.c.a.a.a.d.i_2("one", new j.c.a.a.a.j.a(held, 1.0));
        j.c.a.a.a.e.a.a.a().addAll(Arrays.asList(heldSession,
                new j.c.a.a.a.d.i_2("two", new j.c.a.a.a.j.a(other, 1.0)),
                new j.c.a.a.a.d.i_2("three", new j.c.a.a.a.j.a(newer, 5.0))));
        // The id "two" is not in the set, and the view for "three" was built with 5.0, above the
        // tasks' 2.0; the test expects neither of those views to be called.
        HashSet<String> ids = new HashSet<>(Arrays.asList("one", "three"));
        j.c.a.a.a.k.e host = new j.c.a.a.a.k.e();
        j.c.a.a.a.k.c.c queue = new j.c.a.a.a.k.c.c();

        queue.b(new j.c.a.a.a.k.c.f(host, ids, new JSONObject("{\"a\":1,\"b\":[2]}"), 2.0));
        // Same keys and values in a different key order: the test expects this second task to
        // bring no second call on held.
        queue.b(new j.c.a.a.a.k.c.f(host, ids, new JSONObject("{\"b\":[2],\"a\":1}"), 2.0));
        // The test waits until queue.d is null, which it treats as the queue having drained.
        AppRunner.waitFor(() -> queue.d == null);
        assertEquals("an equal hierarchy is not sent again", 1, held.calls);
        assertEquals("setNativeViewHierarchy(\"{\\\"a\\\":1,\\\"b\\\":[2]}\")", held.last);
        assertEquals(0, other.calls + newer.calls);
        assertEquals(j.c.a.a.a.j.a.a_2.AD_STATE_VISIBLE, heldSession.e_2.d);

        queue.b(new j.c.a.a.a.k.c.e(host, ids, new JSONObject("{}"), 3.0));
        // Two hide tasks are queued, yet held is expected to see only one more call, for two in
        // all.
        queue.b(new j.c.a.a.a.k.c.e(host, ids, new JSONObject("{}"), 3.0));
        queue.b(new j.c.a.a.a.k.c.d(host));
        AppRunner.waitFor(() -> queue.d == null && queue.c.isEmpty());
        assertEquals(j.c.a.a.a.j.a.a_2.AD_STATE_HIDDEN, heldSession.e_2.d);
        assertEquals("hidden once", 2, held.calls);
        assertNull(host.a);
    }

    @Test
    public void showCountsReloadAndTheBitmapCacheCountsKilobytes() {
        j.d.a.a.a.a store = new j.d.a.a.a.a(AppRunner.context());
        store.b("ad", 3, 1, false);
        store.b("ad", 9, 2, true);
        store.d();
        j.d.a.a.a.a reloaded = new j.d.a.a.a.a(AppRunner.context());
        // The second write's 9 is expected not to replace 3, while its 2 and true do replace 1 and
        // false.
        assertEquals(3, reloaded.a("ad").a);
        assertEquals(2, reloaded.a("ad").b);
        assertTrue(reloaded.a("ad").c);

        j.d.a.a.c.a.a cache = new j.d.a.a.c.a.a(100);
        cache.put("one", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        cache.put("two", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // 78 is 39 twice: 100 × 100 × 4 bytes is 40000, or 39 whole kilobytes each. The third
        // bitmap would bring the total to 117, past the 100 the cache was built with, so the
        // oldest entry is expected gone.
        assertEquals(78, cache.size());
        cache.put("three", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("one"));
    }
}
