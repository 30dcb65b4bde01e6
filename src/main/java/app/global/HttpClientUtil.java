package app.global;

import android.os.Build;

import java.io.EOFException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import k.l.e;
import k.p.c.h_2;

import l.c0;
import l.d0;
import l.e0;
import l.g0;
import l.i0;
import l.l_2;
import l.s;
import l.z;

public final class HttpClientUtil {
    public static c0 client;

    /**
     * Built on the first call and cached in the static field; later calls return the same client
     * with the settings below.
     */
    public static final c0 getClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException {
        if (client != null) {
            h_2.c(client);
            return client;
        } else {
            c0.a builder = new c0.a();
            // Only HTTP/1.1 is offered. The checks below reject lists that lack both
            // h2_prior_knowledge and HTTP/1.1, mix h2_prior_knowledge with other protocols, or
            // contain HTTP/1.0 or null.
            ArrayList fromString = new ArrayList<>();
            fromString.add(d0.HTTP_1_1);
            h_2.e(fromString, "protocols");
            List protocols = e.n(fromString);
            List list = protocols;
            d0 h2PriorKnowledge = d0.H2_PRIOR_KNOWLEDGE;
            if (list.contains(h2PriorKnowledge) || protocols.contains(d0.HTTP_1_1)) {
                if (list.contains(h2PriorKnowledge) && protocols.size() > 1) {
                    String stringBuilder = "protocols containing h2_prior_knowledge cannot use other protocols: " + protocols;
                    throw new IllegalArgumentException(stringBuilder.toString());
                } else if (!protocols.contains(d0.HTTP_1_0)) {
                    if (!protocols.contains(null)) {
                        protocols.remove(d0.SPDY_3);
                        h_2.a(protocols, builder.o);
                        builder.o = Collections.unmodifiableList(protocols);

                        l_2 pool = new l_2(5, 300, TimeUnit.MILLISECONDS);
                        h_2.e(pool, "connectionPool");
                        builder.b = pool;

                        builder.i = true;

                        // Connect-phase timeout of 20000 ms, which is 20 s.
                        long connMs = 20000;
                        h_2.e(TimeUnit.MILLISECONDS, "unit");
                        builder.r_2 = l.l0.c.b("timeout", connMs, TimeUnit.MILLISECONDS);

                        // Read timeout of 120000 ms, which is 2 minutes.
                        long readMs = 120000;
                        h_2.e(TimeUnit.MILLISECONDS, "unit");
                        builder.s = l.l0.c.b("timeout", readMs, TimeUnit.MILLISECONDS);

                        client = new c0(builder);
                        h_2.c(client);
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

    public static final g0 getResponse(c0 client, String url) throws EOFException {
        long startTime = System.currentTimeMillis();
        e0.a requestBuilder = new e0.a();
        h_2.c(url);
        h_2.e(url, "url");
        // ws: and wss: are requested as http: and https:
        String httpUrl = url;
        if (k.t.e.u(url, "ws:", true)) {
            httpUrl = "http:" + url.substring(3);
        } else if (k.t.e.u(url, "wss:", true)) {
            httpUrl = "https:" + url.substring(4);
        }

        z.a urlBuilder = new z.a();
        urlBuilder.d(null, httpUrl);
        requestBuilder.e(urlBuilder.a());
        requestBuilder.c("GET", null);
        e0 request = requestBuilder.a();
        h_2.e(request, "request");
        l.l0.g.e call = new l.l0.g.e(client, request, false);
        // A call object runs only once; a second attempt throws "Already Executed".
        if (call.d.compareAndSet(false, true)) {
            call.c_3.h();
            call.e = l.l0.k.h_2.a_4.g("response.body().close()");
            Objects.requireNonNull(call.b);
            h_2.e(call, "call");
            g0 response;
            try {
                s dispatcher = call.p.d_3;
                // The call is added to the dispatcher's list under the dispatcher's lock; the
                // finally block hands it back to the dispatcher even when call.e() throws.
                synchronized (dispatcher) {
                    h_2.e(call, "call");
                    dispatcher.d.add(call);
                }
                response = call.e();
            } finally {
                s finishDispatcher = call.p.d_3;
                Objects.requireNonNull(finishDispatcher);
                h_2.e(call, "call");
                finishDispatcher.a(finishDispatcher.d, call);
            }

            // "{elapsed}" stays a placeholder until the emulator branch fills in the milliseconds
            // since startTime.
            String sb = "OkHttp3Util.getResponse : responseCode[" + response.d + "], contentType[" + g0.a(response, "content-type", null, 2) + "], url[" + url + "] [{elapsed}ms] pool[" + client.e.a.d.size() + "]";
            String msg = sb;

            // Same one-time emulator detection as AppLog.debug; off the emulator the message is
            // never finished or logged.
            if (!TextFetcher.initialized) {
                TextFetcher.emulator = false;
                if (h_2.a(Build.DEVICE, "generic") && h_2.a(Build.BRAND, "generic")) {
                    TextFetcher.emulator = true;
                }
                TextFetcher.initialized = true;
            }
            if (TextFetcher.emulator) {
                msg = k.t.e.r(msg, "{elapsed}", String.valueOf(System.currentTimeMillis() - startTime), false, 4);
                AppLog.debug(msg);
            }
            return response;
        } else {
            throw new IllegalStateException("Already Executed".toString());
        }
    }

    public static final InputStream openStream(c0 client, String url) throws EOFException {
        h_2.e(client, "client");
        h_2.e(client, "client");
        g0 result = null;
        // With both flags set, the single response is returned as is and the redirect loop is
        // skipped.
        if (client.k_3 && client.l_3) {
            result = getResponse(client, url);
        } else {
            // Up to 5 redirects are followed here; after that there is no response
            redirects:
            for (int i = 0; i < 5; i++) {
                g0 response = getResponse(client, url);
                // Only these codes are followed; 304 and every other code end the loop with that
                // response.
                switch (response.d) {
                    case 300:
                    case 301:
                    case 302:
                    case 303:
                    case 307:
                    case 308:
                        // The Location value is requested as given on the next pass; relative
                        // targets are not resolved here.
                        url = g0.a(response, "Location", null, 2);
                        break;
                    default:
                        result = response;
                        break redirects;
                }

            }
        }

        // result stays null when all five passes were redirects.
        if (result != null) {
            i0 body = result.g;
            h_2.c(body);
            // The caller gets the open body stream and is responsible for closing it.
            return body.b().H();
        } else {
            return null;
        }
    }
}
