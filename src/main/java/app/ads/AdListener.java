/*
 * Handles ADG load callbacks for one AdBanner. A failed load is logged with a caller prefix and
 * then retried by restarting the banner's adView, unless the error code's ordinal is 3, 4 or 5.
 */
package app.ads;

import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import app.global.AppLog;

public final class AdListener extends ADGListener {
    public final AdBanner banner;
    public AdListener(AdBanner banner) {
        this.banner = banner;
    }

    @Override
    public void onClickAd() {
    }

    @Override
    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
        String message = "ADG: Failed to receive an ad. [" + code + "]";
        // prefix the message with the calling method and its simple class name
        StackTraceElement element = Thread.currentThread().getStackTrace()[4];
        String className = element.getClassName();
        int lastDot = className.lastIndexOf('.');
        if (lastDot != -1) {
            className = className.substring(lastDot + 1);
        }
        AppLog.warn(className + "." + element.getMethodName() + " : " + message);
        // A null code skips the ordinal check, so the load is retried whenever adView exists.
        if (code != null) {
             switch (code.ordinal()) {
                 case 3:
                 case 4:
                 case 5:
                     return;
             }
        }
        // No retry happens before attachAd has created adView.
        if (banner.adView !=null) {
            AppLog.logWithCaller("ADG: retry");
            banner.adView.start();
        }
    }

    @Override
    public void onReceiveAd() {
    }
}
