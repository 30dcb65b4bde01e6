package app.ads;

import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.text.SimpleDateFormat;

import app.global.AppLog;
import kotlin.text.StringsKt;

/**
 * Logs failed ad loads and restarts the owning banner's view while it still exists.
 */
public final class AdListener extends ADGListener {
    public final AdBanner banner;
    public AdListener(AdBanner banner) {
        this.banner = banner;
    }

    @Override
    public void onClickAd() {
        SimpleDateFormat dateFormat = AppLog.dateFormat;
    }

    @Override
    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
        String message = "ADG: Failed to receive an ad. [" + code + "]";
        SimpleDateFormat dateFormat = AppLog.dateFormat;
        // prefix the message with the calling method and its simple class name
        StackTraceElement element = Thread.currentThread().getStackTrace()[4];
        String className = element.getClassName();
        int lastDot = StringsKt.lastIndexOf(className, '.', className.length() - 1, false);
        if (lastDot != -1) {
            className = className.substring(lastDot + 1);
        }
        AppLog.warn(className + "." + element.getMethodName() + " : " + message);
        // Ordinals 3 to 5 return without a retry; any other code, or a null code, restarts the
        // view. The check depends on the enum's declaration order.
        if (code != null) {
             switch (code.ordinal()) {
                 case 3:
                 case 4:
                 case 5:
                     return;
             }
        }
        if (banner.adView !=null) {
            AppLog.logWithCaller("ADG: retry");
            if (banner.adView !=null) banner.adView.start();
        }
    }

    @Override
    public void onReceiveAd() {
        SimpleDateFormat dateFormat = AppLog.dateFormat;
    }
}
