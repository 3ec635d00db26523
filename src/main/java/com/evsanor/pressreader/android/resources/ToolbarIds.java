/*
 * Holds one int literal, a compile-time constant inlined wherever it is read.
 */
package com.evsanor.pressreader.android.resources;

public final class ToolbarIds {

  public static final int toolbarId = 2131296261;
}
