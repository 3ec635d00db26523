package com.evsanor.pressreader.android.core.net.exception;

/**
 * The server refused the issue because it has to be bought (or a subscription is required) first.
 */
public class IssueBuyingRequiredException extends Exception {
}
