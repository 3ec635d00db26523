/*
 * Exposes one integer resource id as a compile-time constant.
 */
package com.evsanor.pressreader.android.analytics;

public final class ResourceIds {
  public static final int resourceId = 2131886643;
}
