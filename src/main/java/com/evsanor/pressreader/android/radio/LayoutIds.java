package com.evsanor.pressreader.android.radio;

/**
 * Compile-time constants; callers keep the old values until they are recompiled.
 */
public final class LayoutIds {
    public static final int footerLayout = 2131558681;
    public static final int emptyLayout = 2131558684;
    public static final int headerLayout = 2131558867;
    public static final int itemLayout = 2131558869;
}
