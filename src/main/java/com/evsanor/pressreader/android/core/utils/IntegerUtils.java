/*
 * Compares two nullable Integers; if either is null the result is false.
 */
package com.evsanor.pressreader.android.core.utils;

public final class IntegerUtils {

    public static boolean isGreater(Integer a, Integer b) {
        return (a != null && b != null && a > b);
    }
}
