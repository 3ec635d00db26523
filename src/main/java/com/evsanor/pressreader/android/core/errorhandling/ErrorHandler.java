/*
 * Single-method sink for throwables; each implementation decides where they are reported.
 */
package com.evsanor.pressreader.android.core.errorhandling;

public interface ErrorHandler {
    void handle(Throwable throwable);
}
