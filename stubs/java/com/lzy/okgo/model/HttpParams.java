// Stands in for OkGo 3's HttpParams (com.lzy.okgo.model.HttpParams, not served by Maven Central): request parameters.
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

public class HttpParams {

    public final LinkedHashMap<String, String> urlParamsMap = new LinkedHashMap<>();

    /** A key put twice keeps the last value (isReplace is accepted, the app always replaces); a null value is not sent. */
    public void put(String key, String value, boolean... isReplace) {
        if (value != null) urlParamsMap.put(key, value);
    }
}
