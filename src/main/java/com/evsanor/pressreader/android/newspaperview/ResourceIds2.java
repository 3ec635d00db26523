package com.evsanor.pressreader.android.newspaperview;

public final class ResourceIds2 {
    /**
     * This is set once during class initialization from an integer literal.
     */
    public static final int resourceId;

    static {
        resourceId = 2131034132;
    }
}
