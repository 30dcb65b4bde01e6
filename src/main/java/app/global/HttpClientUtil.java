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

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpClientUtil {
    public static OkHttpClient client;

    /**
     * Built on the first call and cached in the static field; later calls return the same client
     * with the settings below.
     */
    public static final OkHttpClient getClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException {
        if (client != null) {
            Intrinsics.checkNotNull(client);
            return client;
        } else {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Only HTTP/1.1 is offered. The checks below reject lists that lack both
            // h2_prior_knowledge and HTTP/1.1, mix h2_prior_knowledge with other protocols, or
            // contain HTTP/1.0 or null.
            ArrayList fromString = new ArrayList<>();
            fromString.add(Protocol.HTTP_1_1);
            Intrinsics.checkNotNullParameter(fromString, "protocols");
            List protocols = CollectionsKt.toMutableList((java.util.Collection) fromString);
            List list = protocols;
            Protocol h2PriorKnowledge = Protocol.H2_PRIOR_KNOWLEDGE;
            if (list.contains(h2PriorKnowledge) || protocols.contains(Protocol.HTTP_1_1)) {
                if (list.contains(h2PriorKnowledge) && protocols.size() > 1) {
                    String stringBuilder = "protocols containing h2_prior_knowledge cannot use other protocols: " + protocols;
                    throw new IllegalArgumentException(stringBuilder.toString());
                } else if (!protocols.contains(Protocol.HTTP_1_0)) {
                    if (!protocols.contains(null)) {
                        protocols.remove(Protocol.SPDY_3);
                        builder.protocols(Collections.unmodifiableList(protocols));

                        ConnectionPool pool = new ConnectionPool(5, 300, TimeUnit.MILLISECONDS);
                        Intrinsics.checkNotNullParameter(pool, "connectionPool");
                        builder.connectionPool(pool);

                        builder.followSslRedirects(true);

                        // Connect-phase timeout of 20000 ms, which is 20 s.
                        long connMs = 20000;
                        Intrinsics.checkNotNullParameter(TimeUnit.MILLISECONDS, "unit");
                        builder.connectTimeout(connMs, TimeUnit.MILLISECONDS);

                        // Read timeout of 120000 ms, which is 2 minutes.
                        long readMs = 120000;
                        Intrinsics.checkNotNullParameter(TimeUnit.MILLISECONDS, "unit");
                        builder.readTimeout(readMs, TimeUnit.MILLISECONDS);

                        client = builder.build();
                        Intrinsics.checkNotNull(client);
                        return client;
                    } else {
                        throw new IllegalArgumentException("protocols must not contain null".toString());
                    }
                } else {
                    String stringBuilder2 = "protocols must not contain http/1.0: " + protocols;
                    throw new IllegalArgumentException(stringBuilder2.toString());
                }
            } else {
                String stringBuilder3 = "protocols must contain h2_prior_knowledge or http/1.1: " + protocols;
                throw new IllegalArgumentException(stringBuilder3.toString());
            }
        }
    }

    public static final Response getResponse(OkHttpClient client, String url) throws IOException {
        long startTime = System.currentTimeMillis();
        Request.Builder requestBuilder = new Request.Builder();
        Intrinsics.checkNotNull(url);
        Intrinsics.checkNotNullParameter(url, "url");
        // ws: and wss: are requested as http: and https:
        String httpUrl = url;
        if (StringsKt.startsWith(url, "ws:", true)) {
            httpUrl = "http:" + url.substring(3);
        } else if (StringsKt.startsWith(url, "wss:", true)) {
            httpUrl = "https:" + url.substring(4);
        }

        requestBuilder.url(HttpUrl.get(httpUrl));
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();
        Intrinsics.checkNotNullParameter(request, "request");
        // A call object runs only once; the dispatcher tracks it while it executes.
        {
            Response response = client.newCall(request).execute();

            // "{elapsed}" stays a placeholder until the emulator branch fills in the milliseconds
            // since startTime.
            String sb = "OkHttp3Util.getResponse : responseCode[" + response.code() + "], contentType[" + response.header("content-type") + "], url[" + url + "] [{elapsed}ms] pool[" + client.connectionPool().connectionCount() + "]";
            String msg = sb;

            // Same one-time emulator detection as AppLog.debug; off the emulator the message is
            // never finished or logged.
            if (!TextFetcher.initialized) {
                TextFetcher.emulator = false;
                if (Intrinsics.areEqual(Build.DEVICE, "generic") && Intrinsics.areEqual(Build.BRAND, "generic")) {
                    TextFetcher.emulator = true;
                }
                TextFetcher.initialized = true;
            }
            if (TextFetcher.emulator) {
                msg = StringsKt.replace(msg, "{elapsed}", String.valueOf(System.currentTimeMillis() - startTime), false);
                AppLog.debug(msg);
            }
            return response;
        }
    }

    public static final InputStream openStream(OkHttpClient client, String url) throws IOException {
        Intrinsics.checkNotNullParameter(client, "client");
        Intrinsics.checkNotNullParameter(client, "client");
        Response result = null;
        // With both flags set, the single response is returned as is and the redirect loop is
        // skipped.
        if (client.followRedirects() && client.followSslRedirects()) {
            result = getResponse(client, url);
        } else {
            // Up to 5 redirects are followed here; after that there is no response
            redirects:
            for (int i = 0; i < 5; i++) {
                Response response = getResponse(client, url);
                // Only these codes are followed; 304 and every other code end the loop with that
                // response.
                switch (response.code()) {
                    case 300:
                    case 301:
                    case 302:
                    case 303:
                    case 307:
                    case 308:
                        // The Location value is requested as given on the next pass; relative
                        // targets are not resolved here.
                        url = response.header("Location");
                        break;
                    default:
                        result = response;
                        break redirects;
                }

            }
        }

        // result stays null when all five passes were redirects.
        if (result != null) {
            ResponseBody body = result.body();
            Intrinsics.checkNotNull(body);
            // The caller gets the open body stream and is responsible for closing it.
            return body.byteStream();
        } else {
            return null;
        }
    }
}
