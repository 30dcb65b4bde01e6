/*
 * Writes app messages to the Android log under the tag "pssalpha". Info, warn, error and throwable
 * messages are written on every device, and debug messages only when the device reports itself as
 * a generic emulator. The emulator check runs lazily and stores its result in TextFetcher's static
 * flags. HttpClientUtil.getResponse fills those flags by the same test, so whichever runs first
 * decides the result for both.
 */
package app.global;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class AppLog {
    public static final AppLog lock = new AppLog();
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd\tHH:mm:ss.SSS", Locale.US);
    public static WeakReference<Context> contextRef = null;

    /**
     * Takes the stack frame at index 4 of the current thread, so the name it returns depends on
     * how many calls sit between this method and the code being named. The package is cut at the
     * last dot, so "a.b.Foo" with method "run" gives "Foo.run", and a class with no dot is kept
     * whole.
     */
    public final String getCallerName() {
        Thread thisThread = Thread.currentThread();
        StackTraceElement ste = thisThread.getStackTrace()[4];
        String className = ste.getClassName();
        int lastDotIndex = className.lastIndexOf('.');
        if (lastDotIndex != -1) {
            className = className.substring(lastDotIndex + 1);
        }
        return className + "." + ste.getMethodName();
    }


    public static final void debug(String msg) {
        // Emulator detection runs once; debug output is written only on the emulator
        if (!TextFetcher.initialized) {
            TextFetcher.emulator = false;
            // Both Build.DEVICE and Build.BRAND must equal "generic"; a device matching only one
            // counts as not an emulator.
            if ("generic".equals(Build.DEVICE) && "generic".equals(Build.BRAND)) {
                TextFetcher.emulator = true;
            }
            TextFetcher.initialized = true;
        }
        if (TextFetcher.emulator) {
            Log.d("pssalpha", msg == null ? "" : msg);
        }

        synchronized (lock) {

        }
    }

    public static final void silent(String msg) {

    }

    public static final void info(String msg) {
        // Log.i is given an empty string for a null message, so null input logs a blank line
        // rather than failing.
        Log.i("pssalpha", msg == null ? "" : msg);
        synchronized (lock) {

        }
    }

    public static final void warn(String msg) {
        Log.w("pssalpha", msg == null ? "" : msg);
        synchronized (lock) {

        }
    }

    public static final void error(String msg) {
        Log.e("pssalpha", msg == null ? "" : msg);
        synchronized (lock) {

        }
    }

    public static final void logThrowable(Throwable th) {
        Intrinsics.checkNotNullParameter(th, "th");
        // Passing the throwable lets Log.e append its stack trace after the message, which may
        // itself be null.
        Log.e("pssalpha", th.getMessage(), th);
        Log.getStackTraceString(th);
        synchronized (lock) {

        }
    }

    /**
     * Builds the same "Class.method" prefix as getCallerName, but inline, so index 4 is counted
     * from this method's own frame. The prefix is joined with " : " and the message, then logged
     * at info level, for example "Foo.run : started".
     */
    public static final void logWithCaller(String msg) {
        StringBuilder sb = new StringBuilder();
        Thread thisThread = Thread.currentThread();
        StackTraceElement ste = thisThread.getStackTrace()[4];
        String className = ste.getClassName();
        int lastDotIndex = className.lastIndexOf('.');
        if (lastDotIndex != -1) {
            className = className.substring(lastDotIndex + 1);
        }
        info(sb.append(className + "." + ste.getMethodName()).append(" : ").append(msg).toString());
    }
}
