/*
 * Places an ADG banner ad at the top center of a given RelativeLayout and passes activity
 * lifecycle calls on to it. attachAd must run first because it creates adView; pause, resume and
 * stop act only on a non-null adView, so before attachAd they do nothing. The AdListener built
 * here keeps this banner so it can restart the same adView after a failed load.
 */
package app.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGSettings;

public final class AdBanner implements AdLifecycle {
    public ADG adView;

    public AdBanner() {
    }

    @Override
    public void attachAd(Activity activity, RelativeLayout adArea) {
        adView = new ADG(activity);
        adView.setLocationId("YOUR_ADG_LOCATION_ID");
        ADGSettings.setIsSSL(true);
        adView.setAdFrameSize(ADG.AdFrameSize.SP);
        adView.setAdListener(new AdListener(this));
        // 50dp banner height converted to pixels
        float heightDp = 50;
        Resources resources = activity.getResources();
        // Converts 50dp to pixels by screen density, truncating the result: a density of 2.75
        // gives 137 px. With no Resources, the raw 50 is used as pixels.
        int height = (int) (resources != null ? heightDp * resources.getDisplayMetrics().density : heightDp);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adArea.addView(adView, layoutParams);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onCreate() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {}

    @Override
    public void pause() {
        if (adView !=null) {
            adView.pause();
        }
    }

    @Override
    public void resume(Activity activity, RelativeLayout adArea) {
        if (adView !=null) {
            adView.start();
        }
    }

    @Override
    public void stop() {
        if (adView !=null) {
            adView.stop();
        }
    }
}
