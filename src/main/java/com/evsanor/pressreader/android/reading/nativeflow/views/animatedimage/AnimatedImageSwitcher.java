/*
 * Cross-fades between images while keeping the panning of AnimatedImageView going. Two
 * AnimatedImageViews fill the frame, the background added first so the foreground draws over it.
 * setDrawableAnimated copies the foreground's image and matrix to the background, fades that out,
 * fades the new image in on the foreground, and resumes panning once the fade-in ends. Detaching
 * cancels both fades and drops both images.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.animatedimage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AnimatedImageSwitcher extends FrameLayout {
    private AnimatedImageView foregroundView;
    private AnimatedImageView backgroundView;
    private ObjectAnimator backgroundAnimator;
    private ObjectAnimator foregroundAnimator;

    public AnimatedImageSwitcher(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        foregroundView = new AnimatedImageView(getContext());
        backgroundView = new AnimatedImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(backgroundView, params);
        addView(foregroundView, params);
    }

    private void runPanning() {
        foregroundView.startPanning();
    }

    public void startPanning() {
        // Deferred through the view's message queue instead of run at once; a drawable must be set
        // by then, since building pan segments reads its intrinsic size.
        post(this::runPanning);
    }

    public ImageView getBackgroundImage() {
        return backgroundView;
    }

    public ImageView getForegroundImage() {
        return foregroundView;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (backgroundAnimator != null) {
            backgroundAnimator.cancel();
        }

        if (foregroundAnimator != null) {
            foregroundAnimator.cancel();
        }
        // Images are dropped on detach, so a re-attached switcher shows nothing until a drawable
        // is set again.
        foregroundView.setImageBitmap(null);
        backgroundView.setImageBitmap(null);
        super.onDetachedFromWindow();
    }

    /**
     * Sets both layers at once with no fade; the panning state is left as it is.
     */
    public void setDrawable(Drawable drawable) {
        backgroundView.setImageDrawable(drawable);
        foregroundView.setImageDrawable(drawable);
    }

    public void setDrawableAnimated(Drawable drawable) {
        foregroundView.pausePanning();

        backgroundView.setImageDrawable(foregroundView.getDrawable());
        // Gives the outgoing copy the foreground's current scale and translation before it starts
        // to fade.
        backgroundView.syncMatrix(foregroundView.getImageMatrix());

        // The old image fades out in 500 ms, half the 1000 ms fade-in of the new one.
        backgroundAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha", 1.f, 0.f).setDuration(500);
        backgroundAnimator.start();

        foregroundView.setImageDrawable(drawable);

        foregroundAnimator = ObjectAnimator.ofFloat(foregroundView, "alpha", 0.f, 1.f).setDuration(1000);
        foregroundAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                foregroundView.resumePanning();
            }
        });
        foregroundAnimator.start();
    }

    public AnimatedImageSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AnimatedImageSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

}
