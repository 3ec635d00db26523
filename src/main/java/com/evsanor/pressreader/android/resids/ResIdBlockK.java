package com.evsanor.pressreader.android.resids;

/**
 * Compile-time constant: callers inline this value, so a change needs them recompiled.
 */
public final class ResIdBlockK {

    public static final int resourceId = 2131952239;

}
