/*
 * Two text alignment choices: left-aligned or justified.
 */
package com.evsanor.pressreader.android.core.textalign;

public enum TextAlignment {
    LEFT, JUSTIFY
}
