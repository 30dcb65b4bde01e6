/*
 * Runs plain GET requests through one shared OkHttp client and returns a response body as a
 * stream. getClient builds the client on its first call and caches it for later calls. getResponse
 * turns a URL into a request, runs it, and logs status, content type and elapsed time when on an
 * emulator. openStream either lets OkHttp follow redirects or follows them itself up to five
 * times, then returns the body stream, which the caller must close.
 */
package app.global;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpClientUtil {
    public static OkHttpClient client;

    public static final OkHttpClient getClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException {
        // Once built, the cached client is returned on every later call, so the settings below
        // apply only the first time.
        if (client != null) {
            return client;
        } else {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            List<Protocol> protocols = new ArrayList<>();
            protocols.add(Protocol.HTTP_1_1);
            Protocol h2PriorKnowledge = Protocol.H2_PRIOR_KNOWLEDGE;
            // The list holds only HTTP/1.1, so every check passes and none of the exceptions in
            // this chain is thrown with the current list; they guard edits to it.
            if (protocols.contains(h2PriorKnowledge) || protocols.contains(Protocol.HTTP_1_1)) {
                if (protocols.contains(h2PriorKnowledge) && protocols.size() > 1) {
                    throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: " + protocols);
                } else if (!protocols.contains(Protocol.HTTP_1_0)) {
                    if (!protocols.contains(null)) {
                        protocols.remove(Protocol.SPDY_3);
                        builder.protocols(Collections.unmodifiableList(protocols));

                        // The pool keeps at most 5 idle connections, each for 300 milliseconds.
                        ConnectionPool pool = new ConnectionPool(5, 300, TimeUnit.MILLISECONDS);
                        builder.connectionPool(pool);

                        builder.followSslRedirects(true);

                        // Connecting may take up to 20 seconds, and each read may wait up to 120
                        // seconds.
                        long connMs = 20000;
                        builder.connectTimeout(connMs, TimeUnit.MILLISECONDS);

                        long readMs = 120000;
                        builder.readTimeout(readMs, TimeUnit.MILLISECONDS);

                        client = builder.build();
                        return client;
                    } else {
                        throw new IllegalArgumentException("protocols must not contain null");
                    }
                } else {
                    throw new IllegalArgumentException("protocols must not contain http/1.0: " + protocols);
                }
            } else {
                throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: " + protocols);
            }
        }
    }

    public static final Response getResponse(OkHttpClient client, String url) throws IOException {
        long startTime = System.currentTimeMillis();
        Request.Builder requestBuilder = new Request.Builder();
        Intrinsics.checkNotNullParameter(url, "url");
        // ws: and wss: are requested as http: and https:
        String httpUrl = url;
        if (url.regionMatches(true, 0, "ws:", 0, 3)) {
            httpUrl = "http:" + url.substring(3);
        } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
            httpUrl = "https:" + url.substring(4);
        }

        requestBuilder.url(HttpUrl.get(httpUrl));
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();
        // A call object runs only once; the dispatcher tracks it while it executes.
        {
            Response response = client.newCall(request).execute();

            // "{elapsed}" is a placeholder that is filled in only in the emulator branch below,
            // since the message is logged only there.
            String msg = "OkHttp3Util.getResponse : responseCode[" + response.code() + "], contentType[" + response.header("content-type") + "], url[" + url + "] [{elapsed}ms] pool[" + client.connectionPool().connectionCount() + "]";

            if (!TextFetcher.initialized) {
                TextFetcher.emulator = false;
                if ("generic".equals(Build.DEVICE) && "generic".equals(Build.BRAND)) {
                    TextFetcher.emulator = true;
                }
                TextFetcher.initialized = true;
            }
            if (TextFetcher.emulator) {
                msg = msg.replace("{elapsed}", String.valueOf(System.currentTimeMillis() - startTime));
                AppLog.debug(msg);
            }
            return response;
        }
    }

    public static final InputStream openStream(OkHttpClient client, String url) throws IOException {
        Intrinsics.checkNotNullParameter(client, "client");
        Response result = null;
        // OkHttp follows redirects by default and getClient enables SSL redirects, so the client
        // from getClient takes this single-request branch.
        if (client.followRedirects() && client.followSslRedirects()) {
            result = getResponse(client, url);
        } else {
            // Up to 5 redirects are followed here; after that there is no response
            redirects:
            for (int i = 0; i < 5; i++) {
                Response response = getResponse(client, url);
                // Only 300, 301, 302, 303, 307 and 308 are treated as redirects; any other code,
                // including 304, ends the loop with that response.
                switch (response.code()) {
                    case 300:
                    case 301:
                    case 302:
                    case 303:
                    case 307:
                    case 308:
                        // The Location header becomes the next URL; if it is missing, the next
                        // getResponse call fails its null check on the URL.
                        url = response.header("Location");
                        break;
                    default:
                        result = response;
                        break redirects;
                }

            }
        }

        // A null result means five redirect responses in a row, and the caller receives null
        // instead of a stream.
        if (result != null) {
            ResponseBody body = result.body();
            Intrinsics.checkNotNull(body);
            return body.byteStream();
        } else {
            return null;
        }
    }
}
