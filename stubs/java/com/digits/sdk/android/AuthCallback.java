// Stand-in for the Digits SDK's AuthCallback (not served): the result of Digits.authenticate.
package com.digits.sdk.android;

public abstract class AuthCallback {
    public abstract void success(DigitsSession session, String phoneNumber);

    public abstract void failure(DigitsException exception);
}
