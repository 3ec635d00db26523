package com.evsanor.pressreader.android.core.net.exception;

/**
 * Keeps the HTTP-style status and message in its own fields. The superclass detail message stays
 * null. Unchecked: HttpRequestHelper throws it from its request calls without declaring it.
 */
public class ResponseException extends RuntimeException {

    private static final long serialVersionUID = -8076145540163767885L;
    private final int statusCode;
    private final String message;

    public ResponseException(int statusCode, String message){
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
