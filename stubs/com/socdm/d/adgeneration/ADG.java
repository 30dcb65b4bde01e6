/*
 * Stand-in for the banner ad SDK's ad view, which is not served here. It loads no ad: each start
 * tells the listener that no ad came, with a code that the app's listener does not retry.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class ADG extends FrameLayout {

    public enum AdFrameSize { SP }

    public String locationId;
    public AdFrameSize adFrameSize;
    public ADGListener adListener;
    public boolean started = false;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdFrameSize(AdFrameSize adFrameSize) {
        this.adFrameSize = adFrameSize;
    }

    public void setAdListener(ADGListener adListener) {
        this.adListener = adListener;
    }

    public void start() {
        started = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (started && adListener != null) {
                    adListener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NO_AD);
                }
            }
        });
    }

    public void pause() {
        started = false;
    }

    public void stop() {
        started = false;
    }
}
