// Stands in for OkGo 3's callback base (com.lzy.okgo.callback.AbsCallback, not served by Maven Central).
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> {

    /** Turns the OkHttp response into the body; runs on OkHttp's thread. */
    public abstract T convertResponse(okhttp3.Response response) throws Exception;

    public abstract void onSuccess(Response<T> response);

    /**
     * Does nothing here, while OkGo's own AbsCallback prints the exception.
     */
    public void onError(Response<T> response) {
    }
}
