package com.evsanor.pressreader.android.core.net.exception;

/**
 * The server replied, but without the elements the request needs (for example an activation
 * without activation-number or service-url).
 */
public class InvalidResponseException extends Exception {
}
