// Stands in for OkGo 3's HttpHeaders (com.lzy.okgo.model.HttpHeaders, not served by Maven Central): request headers.
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

public class HttpHeaders {

    public final LinkedHashMap<String, String> headersMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        headersMap.put(key, value);
    }

    public void remove(String key) {
        headersMap.remove(key);
    }
}
