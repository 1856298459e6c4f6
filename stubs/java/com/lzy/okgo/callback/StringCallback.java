// Stands in for OkGo 3's StringCallback (com.lzy.okgo.callback.StringCallback, not served by Maven Central): body as text.
package com.lzy.okgo.callback;

public abstract class StringCallback extends AbsCallback<String> {

    @Override
    public String convertResponse(okhttp3.Response response) throws Exception {
        return response.body().string();
    }
}
