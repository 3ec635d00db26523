package com.evsanor.pressreader.android.registration;

/**
 * The payment card was rejected as not valid.
 */
public class NotValidCCException extends RuntimeException {

    public NotValidCCException(String message) {
        super(message);
    }
}
