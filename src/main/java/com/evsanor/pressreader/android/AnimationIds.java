/*
 * Re-exposes four slide animation ids from com.rani.android's R: an in and an out pair, each for
 * next and previous.
 */
package com.evsanor.pressreader.android;

import com.rani.android.R;

public final class AnimationIds {
    public static final int slide_in_next = R.anim.slide_in_next;
    public static final int slide_in_previous = R.anim.slide_in_previous;
    public static final int slide_out_next = R.anim.slide_out_next;
    public static final int slide_out_previous = R.anim.slide_out_previous;
}
