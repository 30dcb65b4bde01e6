/*
 * Downloads a URL's body as UTF-8 text and holds the shared emulator flags that AppLog and
 * HttpClientUtil set.
 */
package app.global;

import kotlin.io.CloseableKt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public final class TextFetcher {

    public static boolean emulator;
    public static boolean initialized;

    /**
     * Builds or reuses the shared client, opens the stream, and reads it fully in 8192-character
     * chunks. Any failure while connecting, reading or closing is logged and turns into a null
     * result.
     */
    public static final String fetchText(String url) {
        InputStream response;
        try {
            response = HttpClientUtil.openStream(HttpClientUtil.getClient(), url);
        } catch (Throwable th) {
            AppLog.logThrowable(th);
            return null;
        }

        String text;
        try {
            // A null stream comes from openStream giving up after five redirects, and is logged as
            // an error.
            if (response == null) {
                AppLog.error("response is null");
                text = null;
            } else {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response, StandardCharsets.UTF_8), 8192);
                try {
                    StringWriter writer = new StringWriter();
                    char[] buffer = new char[8192];
                    while (true) {
                        int read = bufferedReader.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        writer.write(buffer, 0, read);
                    }
                    text = writer.toString();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(bufferedReader, th);
                    throw th;
                }
                // Closing the reader also closes the response stream; the second close below is a
                // repeat close of that stream.
                CloseableKt.closeFinally(bufferedReader, null);
            }
        } catch (Throwable th) {
            // closeFinally closes the stream and keeps the first error, and the rethrow sends it
            // to the inner catch, which logs it and returns null.
            try {
                CloseableKt.closeFinally(response, th);
                throw th;
            } catch (Throwable th2) {
                AppLog.logThrowable(th2);
                return null;
            }
        }

        try {
            CloseableKt.closeFinally(response, null);
        } catch (Throwable th) {
            AppLog.logThrowable(th);
            return null;
        }
        return text;

    }

}
