/*
 * Common contract for uploaders: adjust merges form parameters, and squeeze uploads a file.
 */
package com.nordatra.network.triggers;

import java.util.Map;

import okhttp3.OkHttpClient;

public interface Trigger {

    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * client.
     */
    OkHttpClient client = new OkHttpClient();

    void squeeze(String fileName);

    void adjust(Map<String, Object> params);

}
