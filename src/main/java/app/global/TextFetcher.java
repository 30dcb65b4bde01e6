package app.global;

import i.l.l_2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;

public final class TextFetcher {

    /**
     * Read emulator only after initialized is true; both are set together by the first emulator
     * check in AppLog or HttpClientUtil.
     */
    public static boolean emulator;
    public static boolean initialized;

    public static final String fetchText(String url) {
        InputStream response;
        try {
            // Any exception from building the client or sending the request is logged and becomes
            // null.
            response = HttpClientUtil.openStream(HttpClientUtil.getClient(), url);
        } catch (Throwable th) {
            AppLog.logThrowable(th);
            return null;
        }

        String text;
        try {
            if (response == null) {
                AppLog.error("response is null");
                text = null;
            } else {
                Charset charset = k.t.a.a;
                Reader reader = new InputStreamReader(response, charset);
                BufferedReader bufferedReader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader, 8192);
                try {
                    StringWriter writer = new StringWriter();
                    // Reads 8192-char chunks until read returns a negative count; the whole body
                    // is held in memory.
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
                    l_2.E(bufferedReader, th);
                    throw th;
                }
                l_2.E(bufferedReader, null);
            }
        } catch (Throwable th) {
            // Read errors also end in a logged null, so callers only need to check for null.
            try {
                l_2.E(response, th);
                throw th;
            } catch (Throwable th2) {
                AppLog.logThrowable(th2);
                return null;
            }
        }

        try {
            // If this step throws, the text already read is discarded and null is returned.
            l_2.E(response, null);
        } catch (Throwable th) {
            AppLog.logThrowable(th);
            return null;
        }
        return text;

    }

}
