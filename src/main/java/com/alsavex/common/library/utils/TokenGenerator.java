package com.alsavex.common.library.utils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class TokenGenerator {
    private static Random random = new SecureRandom();

    public static String generateToken() {
        // 130 random bits in base 32 give at most 26 characters. The token is shorter when the
        // high bits are zero.
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Digits only, so that it can follow the "g" prefix of a group id.
     */
    public static String generateNumericToken() {
        return new BigInteger(64, random).toString();
    }
}
