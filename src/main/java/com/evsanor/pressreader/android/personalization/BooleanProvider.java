/*
 * Declares a one-method source of a boolean value, read on demand.
 */
package com.evsanor.pressreader.android.personalization;

public interface BooleanProvider {
    boolean getValue();
}
