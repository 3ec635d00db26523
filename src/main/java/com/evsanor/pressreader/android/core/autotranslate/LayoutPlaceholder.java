/*
 * Declares an empty final class with no fields, methods or state.
 */
package com.evsanor.pressreader.android.core.autotranslate;

public final class LayoutPlaceholder {
}
