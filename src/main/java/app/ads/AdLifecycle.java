/*
 * Lifecycle hooks an ad implementation receives from its host activity; attachAd puts the ad into
 * a layout, and resume receives the same activity and layout.
 */
package app.ads;

import android.app.Activity;
import android.content.Intent;
import android.widget.RelativeLayout;

public interface AdLifecycle {
    void attachAd(Activity activity, RelativeLayout adArea);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onCreate();
    void onDestroy();
    void onWindowFocusChanged(boolean hasFocus);
    void pause();
    void resume(Activity activity, RelativeLayout adArea);
    void stop();
}
