/*
 * Joins underscore-separated parts, each with its first letter upper-cased and the rest
 * lower-cased, so "MY_VALUE" becomes "MyValue".
 */
package com.alsavex.common.library.utils;

public class CamelCaseUtils {

    public static String toCamelCase(String str) {
        if (!str.isEmpty()) {
            // Empty parts, such as the one inside "a__b", pass through capitalize unchanged and
            // add nothing.
            String[] parts = str.split("_");
            str = "";
            for (String part : parts) {
                str += capitalize(part);
            }
        }
        return str;
    }

    public static String capitalize(String text) {
        if (!text.isEmpty()) {
            return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
        }
        return text;
    }

}
