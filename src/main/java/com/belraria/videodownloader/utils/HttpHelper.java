package com.belraria.videodownloader.utils;

import android.util.Base64;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Request parameters queued per client name, safe to use from several threads. initArrayParams
 * starts a client's set afresh.
 */
public class HttpHelper {
    private static final Map<String, JSONObject> mapParams = new HashMap<>();

    /**
     * Mirror of BaseViewModel.decrypt: URL-safe Base64 without wrapping, then each byte XOR 13.
     */
    public static String encrypt(String data) {
        byte[] bytes = Base64.encode(data.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= 13;
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static synchronized void initArrayParams(String clientName) {
        mapParams.put(clientName, new JSONObject());
    }

    /**
     * The suffix would complete the server address, which the app does not have.
     */
    public static void initArrayParams(String clientName, String urlSuffix) {
        initArrayParams(clientName);
    }

    public static synchronized void addParams(String clientName, String paramName, Object value) {
        if (!mapParams.containsKey(clientName)) {
            initArrayParams(clientName);
        }
        try {
            mapParams.get(clientName).put(paramName, value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds every public instance field of entity under its own name.
     */
    public static <T> void addParamsEntity(String clientName, T entity) {
        for (Field field : entity.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    addParams(clientName, field.getName(), field.get(entity));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The app names no server for these clients, so there is nowhere to post: this always
     * throws, and the callers report the failure.
     */
    public static String sendPostRequest(String clientName, String params) throws IOException {
        throw new IOException("No server address for " + clientName);
    }
}
