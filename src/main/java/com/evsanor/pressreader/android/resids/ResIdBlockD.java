/*
 * Holds three fixed int constants that callers read by name, and nothing else.
 */
package com.evsanor.pressreader.android.resids;

public final class ResIdBlockD {

    public static final int resourceIdFirst = 2131165426;

    public static final int resourceIdSecond = 2131165427;

    public static final int resourceIdThird = 2131165814;
}
