/*
 * Re-exposes the two slide-out animation resource ids from com.rani.android's R.
 */
package com.evsanor.pressreader.android;

import com.rani.android.R;

public final class AnimIds {
    public static final int slide_out_left = R.anim.slide_out_left;
    public static final int slide_out_right = R.anim.slide_out_right;
}
