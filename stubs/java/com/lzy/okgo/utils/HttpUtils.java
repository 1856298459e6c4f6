// Stands in for OkGo 3's HttpUtils (com.lzy.okgo.utils.HttpUtils, not served by Maven Central): main-thread posting.
package com.lzy.okgo.utils;

import android.os.Handler;
import android.os.Looper;

public class HttpUtils {

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
