// Stand-in for the Digits SDK's DigitsException (not served): a failed phone sign-in.
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {
    public DigitsException(String message) {
        super(message);
    }
}
