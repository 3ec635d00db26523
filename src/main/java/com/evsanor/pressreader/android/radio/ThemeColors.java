/*
 * Holds one int constant, accentColor, for the radio screens.
 */
package com.evsanor.pressreader.android.radio;

public final class ThemeColors {
    public static final int accentColor = 2131100039;
}
