package com.zenvoza.utils;

import android.content.Context;

/**
 * JNI工具类，通过native方法获取字符串
 *
 */
public class funna {
    /**
     * 由native代码返回字符串
     *
     * @param context 上下文对象
     * @return native返回的字符串
     */
    public native String getPurt(Context context);

    /**
     * 由native代码返回用于请求校验票据的字符串
     *
     * @param context 上下文对象
     * @return native返回的字符串
     */
    public native String getUser(Context context);

    /**
     * 由native代码返回字符串
     *
     * @param context 上下文对象
     * @return native返回的字符串
     */
    public native String getShop(Context context);

    /**
     * 静态初始化块，加载native库
     * <p>
     * 加载包含JNI方法的共享库librefuse.so
     */
    static {
        // This runs once when funna is first initialized, before any native method is called. If
        // loading fails, initialization throws UnsatisfiedLinkError.
        System.loadLibrary("refuse");
    }
}
