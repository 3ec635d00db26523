/*
 * Holds one int constant, mainView, for other code to refer to.
 */
package com.evsanor.pressreader.android;

public final class FontIds {
    public static final int mainView = 2131296256;
}
