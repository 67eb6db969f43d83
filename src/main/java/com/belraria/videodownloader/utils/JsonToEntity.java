package com.belraria.videodownloader.utils;

import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * Fills a new instance of a model from a JSON object: each public String field takes the value of
 * the key with the same name. Absent or null keys leave the field null.
 */
public class JsonToEntity {

    public static <T> T jsonToEntity(JSONObject json, Class<T> cls) throws Exception {
        T entity = cls.getDeclaredConstructor().newInstance();
        for (Field field : cls.getFields()) {
            if (field.getType() == String.class && !json.isNull(field.getName())) {
                field.set(entity, json.getString(field.getName()));
            }
        }
        return entity;
    }
}
