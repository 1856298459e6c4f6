// Stands in for OkGo 3 (com.lzy.okgo.OkGo, not served by Maven Central): the entry points the app calls, handing the work to OkHttp.
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class OkGo {

    private static OkGo instance;
    private final OkHttpClient client;

    /**
     * The client is built lazily on first use. The real OkGo needs init(Application) called first
     * and sets 60-second timeouts; this client keeps OkHttp's default timeouts.
     */
    private OkGo() {
        // Redirects are not followed: the app handles a 302 itself.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false);
        // System property okgo.redirect = "host1,host2=http://127.0.0.1:PORT": requests to those hosts go to that base,
        // keeping path and query.
        String redirect = System.getProperty("okgo.redirect");
        if (redirect != null && redirect.contains("=")) {
            final List<String> hosts = Arrays.asList(redirect.substring(0, redirect.indexOf('=')).split(","));
            final HttpUrl base = HttpUrl.parse(redirect.substring(redirect.indexOf('=') + 1));
            builder.addInterceptor(chain -> {
                okhttp3.Request request = chain.request();
                if (!hosts.contains(request.url().host())) return chain.proceed(request);
                HttpUrl url = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            });
        }
        client = builder.build();
    }

    public static synchronized OkGo getInstance() {
        if (instance == null) instance = new OkGo();
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    /** Cancels every call; a cancelled call reports to no callback. */
    public void cancelAll() {
        client.dispatcher().cancelAll();
    }
}
