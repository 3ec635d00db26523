/*
 * Single-method callback that receives the Animator an animation event came from.
 */
package com.evsanor.pressreader.android.onboarding.animation;

import android.animation.Animator;

public interface AnimationCallback {
    void onAnimationEvent(Animator animation);
}
