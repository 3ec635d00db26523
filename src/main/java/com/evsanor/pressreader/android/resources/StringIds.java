/*
 * Three int literals, compile-time constants inlined into any code compiled against them.
 */
package com.evsanor.pressreader.android.resources;

public final class StringIds {

  public static final int stringIdA = 2131820545;

  public static final int stringIdB = 2131820548;

  public static final int stringIdC = 2131821056;
}
