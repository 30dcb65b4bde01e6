/*
 * Publishes a weak reference to the Application in AppLog.contextRef at startup, so AppLog can
 * reach a Context without keeping the Application alive.
 */
package jp.quasatro.pssalpha;

import android.app.Application;

import app.global.AppLog;

import java.lang.ref.WeakReference;

public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        AppLog.contextRef = new WeakReference<>(this);
    }
}
