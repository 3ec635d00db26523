/*
 * Groups four int resource identifiers; the last is set in a static block, so it is not a
 * compile-time constant.
 */
package com.evsanor.pressreader.android.newspaperview;

public final class ResourceIds {

    public static final int resourceIdFirst = 2131951878;
    public static final int resourceIdSecond = 2131952228;
    public static final int resourceIdThird = 2131952240;

    public static final int resourceId;

    static {
        resourceId = 2131034132;
    }
}
