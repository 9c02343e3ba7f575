/*
 * Holds one shared Jackson ObjectMapper, configured in the static block, plus a writer and a
 * reader made from it. toJson serializes with that mapper; when serialization fails it logs the
 * error and returns an empty string.
 */
package com.alsavex.common.library;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

public class JsonUtils {
    private static final String TAG = JsonUtils.class.getSimpleName();

    private static ObjectMapper mapper;
    private static ObjectWriter writer;
    private static ObjectReader reader;

    static {
        // Only fields are auto-detected, at any visibility, while getters, setters and creators
        // are ignored; unknown JSON properties are skipped rather than failing the read.
        mapper = new ObjectMapper()
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        writer = mapper.writer();
        reader = mapper.reader();
    }

    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static ObjectWriter getWriter() {
        return writer;
    }

    public static ObjectReader getReader() {
        return reader;
    }

    public static String toJson(Object obj) {
        String data;

        try {
            data = mapper.writeValueAsString(obj);
        } catch (Exception e) {
            Log2.error(TAG, "Error serializing object " + e);
            data = "";
        }

        return data;
    }
}
