// Stands in for OkGo 3's BitmapCallback (com.lzy.okgo.callback.BitmapCallback, not served by Maven Central): body as a Bitmap.
package com.lzy.okgo.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class BitmapCallback extends AbsCallback<Bitmap> {

    /** Null when the body is not an image. */
    @Override
    public Bitmap convertResponse(okhttp3.Response response) throws Exception {
        return BitmapFactory.decodeStream(response.body().byteStream());
    }
}
