// Stands in for OkGo 3's Response (com.lzy.okgo.model.Response, not served by Maven Central): what a callback receives.
package com.lzy.okgo.model;

import okhttp3.Headers;

public class Response<T> {

    private final int code;
    private final T body;
    private final Throwable exception;
    private final Headers headers;

    public Response(int code, T body, Throwable exception, Headers headers) {
        this.code = code;
        this.body = body;
        this.exception = exception;
        this.headers = headers;
    }

    /** HTTP status, or -1 when the call failed. */
    public int code() {
        return code;
    }

    public T body() {
        return body;
    }

    /** Why the call failed; null for an HTTP answer. */
    public Throwable getException() {
        return exception;
    }

    /** Response headers; null when the call failed. */
    public Headers headers() {
        return headers;
    }
}
