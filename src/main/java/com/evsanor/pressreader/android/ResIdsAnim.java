/*
 * Re-exposes one animation id, avatar_animation, from com.rani.android's R.
 */
package com.evsanor.pressreader.android;

import com.rani.android.R;

public final class ResIdsAnim {
    public static final int avatar_animation = R.anim.avatar_animation;
}
