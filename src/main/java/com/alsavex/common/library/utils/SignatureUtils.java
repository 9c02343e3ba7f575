/*
 * Signs text with HMAC-SHA1 under a string key and returns the digest Base64-encoded on one line.
 * signParams joins a list of values in order with no separator before signing.
 */
package com.alsavex.common.library.utils;

import android.util.Base64;

import com.alsavex.common.library.Log2;

import java.security.SignatureException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureUtils {

    public static String computeHmacSha1(String value, String key) throws SignatureException {
        String type = "HmacSHA1";
        String result;
        try {
            // getBytes uses the platform default charset for both the key and the value.
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), type);
            Mac mac = Mac.getInstance(type);
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(value.getBytes());
            result = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as an unavailable algorithm or an unusable key, is rethrown as
            // SignatureException that carries only the message text.
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
        return result;
    }


    public static String signParams(String key, List<String> params) {
        StringBuilder data = new StringBuilder();

        // Because there is no separator, ["ab","c"] and ["a","bc"] both sign the same string
        // "abc".
        for (String param : params) {
            data.append(param);
        }
        // On failure the error is logged and an empty string is returned instead of throwing.
        String hash = "";
        try {
            hash = SignatureUtils.computeHmacSha1(data.toString(), key);
        } catch (SignatureException e) {
            Log2.error("SecurityUtils", "Can't connect signature: " + e.getMessage());
        }
        return hash;
    }

}
