/*
 * Adds a leading "g" to object keys and checks whether a key starts with one.
 */
package com.alsavex.messenger.utils;

public class GPrefixUtils {
    public static boolean hasGPrefix(String objectKeyWithPrefix) {
        return objectKeyWithPrefix.startsWith("g");
    }

    public static String addGPrefix(String objectKey) {
        return "g" + objectKey;
    }
}
