/*
 * Pans and zooms the drawable through a repeating cycle of segments by rewriting the image matrix
 * on every animation frame. setFrame records the view size and sets an initial, slightly zoomed
 * matrix; startPanning builds five segments and animates the first, and each segment's end starts
 * the next while running is true. pausePanning and resumePanning stop and restart the current
 * animator at its saved play time, and a size change during panning rebuilds the cycle.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.animatedimage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.LinkedList;

/**
 * Used to animate image drawable - to visually emulate motion in static view
 */
public class AnimatedImageView extends AppCompatImageView {
    /**
     * Cyclic queue: getNextAnimation moves the head to the tail, so the segments repeat in order.
     */
    private LinkedList<PanSegment> segments = new LinkedList<>();
    /**
     * Animator of the segment in progress; set whenever running is true.
     */
    private ValueAnimator panAnimator;
    private int viewWidth;
    private int viewHeight;
    private float baseScaleX, baseScaleY;
    private boolean running;
    private long pausedPlayTime;

    /**
     * Target of one pan step: offsets are distances the translation moves toward, scales are
     * absolute, and a durationMs of 0 means the 12-second default.
     */
    private class PanSegment {
        private float offsetX;
        private float offsetY;
        private float scaleX;
        private float scaleY;
        private int durationMs;


        private PanSegment(float offsetX, float offsetY, float scaleX, float scaleY, int durationMs) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.durationMs = durationMs;
        }

        private PanSegment(float offsetX, float offsetY, float scaleX, float scaleY) {
            this(offsetX, offsetY, scaleX, scaleY, 0);
        }
    }

    public AnimatedImageView(Context context) {
        super(context);
        // MATRIX scale type is what lets setImageMatrix control how the drawable is drawn.
        setScaleType(ScaleType.MATRIX);
        setColorFilter(ViewUtils.getGrayscaleFilter());
    }

    private void animateSegment(PanSegment segment) {
        // Start values come from the image matrix when the segment begins, so each segment
        // continues from where the previous one stopped.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(segment.durationMs != 0 ? segment.durationMs : 12000);

        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float startScaleX = values[Matrix.MSCALE_X];
        float startScaleY = values[Matrix.MSCALE_Y];
        float startOffsetX = values[Matrix.MTRANS_X];
        float startOffsetY = values[Matrix.MTRANS_Y];

        float deltaScaleX = segment.scaleX - startScaleX;
        float deltaScaleY = segment.scaleY - startScaleY;
        // Offsets are compared by magnitude. Example: start translation -50 and target 100 give
        // delta 50, so the frame translation moves from -50 to -100.
        float deltaOffsetX = segment.offsetX - Math.abs(startOffsetX);
        float deltaOffsetY = segment.offsetY - Math.abs(startOffsetY);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> applyAnimationFrame(startScaleX, deltaScaleX, startScaleY, deltaScaleY, startOffsetX, deltaOffsetX, startOffsetY, deltaOffsetY, animation));
        panAnimator = animator;
        // Android also reports end after cancel, so callers clear running before cancelling to
        // keep this from chaining the next segment.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (running) {
                    animateSegment(getNextAnimation());
                }
            }
        });
        animator.start();
    }

    private void computeBaseScale() {
        Drawable drawable = getDrawable();
        // The scale fits the width; if the height then falls short, the Y scale alone grows to
        // fill it. Example: a 1000x800 view and a 500x300 drawable give X 2 and Y 800/300 ≈ 2.67.
        baseScaleX = baseScaleY = viewWidth * 1f / drawable.getIntrinsicWidth();
        if (drawable.getIntrinsicHeight() * baseScaleX < viewHeight) {
            baseScaleY = viewHeight * 1f / drawable.getIntrinsicHeight();
        }
    }

    private PanSegment getNextAnimation() {
        // With an empty queue this returns null, so buildSegments must run first.
        PanSegment segment = segments.pollFirst();
        segments.add(segment);
        return segment;
    }

    private boolean canAnimate() {
        return getDrawable() != null && getDrawable().getIntrinsicWidth() > 0 && viewWidth > 0 && viewHeight > 0;
    }

    private void applyAnimationFrame(float startScaleX, float deltaScaleX,
                                     float startScaleY, float deltaScaleY,
                                     float startOffsetX, float deltaOffsetX,
                                     float startOffsetY, float deltaOffsetY,
                                     ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        if (canAnimate()) {

            Matrix m = getMatrix();
            if (Build.VERSION.SDK_INT < 21) {
                m = new Matrix();
                m.set(getMatrix());
            }

            // The scale is applied before the translation, so the translation is in view pixels
            // rather than scaled image pixels.
            m.preScale(
                    startScaleX + deltaScaleX * fraction,
                    startScaleY + deltaScaleY * fraction);
            m.postTranslate(
                    startOffsetX - deltaOffsetX * fraction,
                    startOffsetY - deltaOffsetY * fraction);
            setImageMatrix(m);
        }
    }

    public void syncMatrix(final Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        if (canAnimate()) {
            Matrix m = getMatrix();
            if (Build.VERSION.SDK_INT < 21) {
                m = new Matrix();
                m.set(getMatrix());
            }
            m.preScale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
            m.postTranslate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
            setImageMatrix(m);
        }
        invalidate();
    }

    protected void buildSegments() {
        float[] values = new float[9];
        getImageMatrix().getValues(values);

        float imageWidth = getDrawable().getIntrinsicWidth();
        float imageHeight = getDrawable().getIntrinsicHeight();

        float imageScaleX = baseScaleX + .7f * 2;
        float imageScaleY = baseScaleY + .7f * 2;

        segments.clear();
        float oscillationCoefficient = .7f;

        // Target zoom is the base scale plus 1.4 and the pan distance is 1.4 times the intrinsic
        // size; a 500x300 drawable gives offsets 700 and 420.
        float oscillationWidth = imageWidth * oscillationCoefficient * 2;
        float oscillationHeight = imageHeight * oscillationCoefficient * 2;

        segments.add(new PanSegment(0, 0, imageScaleX, imageScaleY));
        segments.add(new PanSegment(oscillationWidth, 0, imageScaleX, imageScaleY));
        segments.add(new PanSegment(0, oscillationHeight, imageScaleX, imageScaleY, 14000));
        segments.add(new PanSegment(oscillationWidth, oscillationHeight, imageScaleX, imageScaleY));
        // The last segment heads back to 20% of the intrinsic size at the scale the image matrix
        // has at build time, closing the loop.
        segments.add(new PanSegment(imageWidth * 0.2f, imageHeight * 0.2f, values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]));
    }

    public void pausePanning() {
        // running is cleared before cancel so the end callback does not start the next segment.
        if (running && panAnimator != null) {
            pausedPlayTime = panAnimator.getCurrentPlayTime();
            running = false;
            panAnimator.cancel();
        }
    }

    public void resumePanning() {
        if (panAnimator != null) {
            running = true;
            // start() begins from zero, so the saved play time is applied after it to continue
            // mid-segment with the start values animateSegment captured.
            panAnimator.start();
            panAnimator.setCurrentPlayTime(pausedPlayTime);
        }
    }

    public void startPanning() {
        if (running)
            return;

        running = true;
        buildSegments();
        animateSegment(getNextAnimation());
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        if (panAnimator != null) {
            panAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // On a size change while panning, the cycle is rebuilt for the new base scale; running is
        // cleared first so cancel does not chain and startPanning does not return early.
        if (running && changed) {
            running = false;
            panAnimator.cancel();
            computeBaseScale();
            buildSegments();
            startPanning();
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable drawable = getDrawable();

        // Size is stored before super.setFrame so that canAnimate and computeBaseScale see the new
        // frame.
        viewWidth = r - l;
        viewHeight = b - t;

        if (canAnimate()) {
            computeBaseScale();

            Matrix matrix = new Matrix();

            // The initial view is zoomed 0.2 above the base scale and shifted by 10% of the
            // intrinsic size; a 500x300 drawable moves by (-50, -30).
            matrix.preScale(baseScaleX + .2f, baseScaleY + .2f);
            matrix.postTranslate(-drawable.getIntrinsicWidth() * .2f / 2, -drawable.getIntrinsicHeight() * .2f / 2);
            setImageMatrix(matrix);
        }

        return super.setFrame(l, t, r, b);
    }
}
