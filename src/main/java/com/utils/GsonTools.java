package com.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson conversion between JSON text and objects.
 */
public class GsonTools {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }
}
