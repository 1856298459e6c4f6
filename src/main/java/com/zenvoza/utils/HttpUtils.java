package com.zenvoza.utils;

import android.util.ArrayMap;

import java.util.Map;

/**
 * HTTP请求工具类
 * <p>
 * 用于简化网络请求的发送，支持普通请求和API请求
 * 提供统一的响应回调接口
 *
 */
public class HttpUtils {
    /**
     * 网络请求响应回调接口
     */
    public interface ResponseCallback {
        /**
         * 请求成功回调
         * @param response 响应内容字符串
         */
        void onSuccess(String response);

        /**
         * 请求失败回调
         * @param errorCode 错误码
         */
        void onError(int errorCode);
    }

    /**
     * 发送普通HTTP请求
     * <p>
     * 用于发送不需要API前缀的普通请求
     *
     * @param url 请求地址（完整URL）
     * @param parameters 请求参数，可为null
     * @param callback 响应回调接口
     */
    public static void sendRequest(String url, Map<String, String> parameters, ResponseCallback callback) {
        // With null parameters the request carries none. sendApiRequest differs by prefixing
        // application.apiUrl and calling OkGo.post.
        com.lzy.okgo.model.HttpParams httpParams = new com.lzy.okgo.model.HttpParams();

        // 添加请求参数
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                httpParams.put(entry.getKey(), entry.getValue(), new boolean[0]);
            }
        }

        com.lzy.okgo.OkGo.<String>get(url)
                .params(httpParams)
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        if (callback != null) {
                            // response.body() is passed on as a string. With a null callback, the
                            // result is dropped.
                            callback.onSuccess(response.body().toString());
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        if (callback != null) {
                            // response.code() is passed on as the error code, and ExchangeDialog
                            // shows it to the user.
                            callback.onError(response.code());
                        }
                    }
                });
    }

    /**
     * 发送API请求
     * <p>
     * 用于发送需要API前缀的请求
     *
     * @param path API路径（相对于apiUrl）
     * @param parameters 请求参数，可为null
     * @param callback 响应回调接口
     */
    public static void sendApiRequest(String path, Map<String, String> parameters, ResponseCallback callback) {
        // The path is appended to application.apiUrl; for example, ExchangeDialog passes
        // "myuser.php". Null parameters become an empty map, so the loop always runs.
        com.lzy.okgo.model.HttpParams httpParams = new com.lzy.okgo.model.HttpParams();

        // 处理空参数
        if (parameters == null) {
            parameters = new ArrayMap<>();
        }

        // 添加请求参数
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            httpParams.put(entry.getKey(), entry.getValue(), new boolean[0]);
        }

        com.lzy.okgo.OkGo.<String>post(application.apiUrl + path)
                .params(httpParams)
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        if (callback != null) {
                            callback.onSuccess(response.body().toString());
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        if (callback != null) {
                            callback.onError(response.code());
                        }
                    }
                });
    }
}
