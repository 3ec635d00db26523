/*
 * Each frame applies the base offset animation and then clears all four edge flags on the owning
 * render view.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.view.animation.Transformation;

class FlagResetAnimation extends BaseRenderView.OffsetAnimation {

    final BaseRenderView owner;

    FlagResetAnimation(BaseRenderView sender, float ftr, float ttr) {
        // OffsetAnimation is an inner class of BaseRenderView, so its constructor must be called
        // on an enclosing instance; the sender serves as that instance and as the owner.
        sender.super(ftr, ttr);
        owner = sender;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        // clear the owner's edge flags on every animation step
        owner.edgeTop = false;
        owner.edgeRight = false;
        owner.edgeBottom = false;
        owner.edgeLeft = false;
    }
}
