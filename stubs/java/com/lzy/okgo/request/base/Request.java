// Stands in for OkGo 3's request base (com.lzy.okgo.request.base.Request, not served by Maven Central): params, headers and execute.
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.utils.HttpUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {

    protected final String url;
    protected final HttpParams params = new HttpParams();
    protected final HttpHeaders headers = new HttpHeaders();

    public Request(String url) {
        this.url = url;
    }

    public R params(String key, String value, boolean... isReplace) {
        params.put(key, value, isReplace);
        return (R) this;
    }

    public R params(String key, int value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(HttpParams httpParams) {
        params.urlParamsMap.putAll(httpParams.urlParamsMap);
        return (R) this;
    }

    public R headers(HttpHeaders httpHeaders) {
        headers.headersMap.putAll(httpHeaders.headersMap);
        return (R) this;
    }

    /** The OkHttp request without headers: url, method and body. */
    protected abstract okhttp3.Request.Builder build();

    /**
     * Sends the request asynchronously. Any HTTP answer (any status) reaches onSuccess, a failed call reaches
     * onError with code -1; both on the main thread.
     */
    public void execute(AbsCallback<?> callback) {
        enqueue(callback);
    }

    private <B> void enqueue(final AbsCallback<B> callback) {
        okhttp3.Request.Builder builder = build();
        for (Map.Entry<String, String> header : headers.headersMap.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        OkGo.getInstance().getOkHttpClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(call, e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                try {
                    // Any status, 404 and 5xx included, is converted and goes to onSuccess, while
                    // OkGo 3 reports a 404 or 5xx answer through onError.
                    final Response<B> response = new Response<>(raw.code(), callback.convertResponse(raw), null, raw.headers());
                    if (!call.isCanceled()) HttpUtils.runOnUiThread(() -> callback.onSuccess(response));
                } catch (Exception e) {
                    fail(call, e);
                } finally {
                    raw.close();
                }
            }

            private void fail(Call call, Throwable e) {
                final Response<B> response = new Response<>(-1, null, e, null);
                if (!call.isCanceled()) HttpUtils.runOnUiThread(() -> callback.onError(response));
            }
        });
    }
}
