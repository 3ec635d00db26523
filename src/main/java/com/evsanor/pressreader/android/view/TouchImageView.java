/*
 * Every change ends in updateMatrix: a pinch, a drag, a double tap, setZoom, a new drawable or a
 * new size. It rebuilds the image matrix from scratch in three steps: a centre fit of the image
 * into the view, then the zoom about the view's centre, then the pan. The pan is clamped against
 * the zoomed image's bounds before it is applied, so the stored panX and panY stay in range.
 * onTouchEvent feeds each event to both detectors.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that fits the view at zoom 1 and can be zoomed by pinch or double tap and dragged
 * while zoomed. The listener given to setOnDoubleTapListener hears the taps first.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Zoom is a factor on top of the fit, so 1 shows the whole image and 4 shows it four times
     * larger; each path into zoom clamps to this range.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Offsets in view pixels, applied after the zoom; 0 and 0 leave the zoomed image centred.
     */
    private float zoom = 1f;
    private float panX;
    private float panY;
    private GestureDetector.OnDoubleTapListener doubleTapListener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Under MATRIX the view draws with the matrix given to setImageMatrix; other scale types
        // would ignore it.
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector go on to report scrolls and
                // taps for the gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom <= MIN_ZOOM) {
                    return false;
                }
                // The distances are the old position minus the new one, so subtracting them moves
                // the image with the finger.
                panX -= distanceX;
                panY -= distanceY;
                updateMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapListener != null && doubleTapListener.onDoubleTap(e)) {
                    return true;
                }
                // Reached when no listener took the tap: any zoom above 1 returns to the fit, and
                // the fit goes to 2.5 (1.2 gives 1, 1 gives 2.5).
                setZoom(zoom > MIN_ZOOM ? MIN_ZOOM : DOUBLE_TAP_ZOOM);
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Factors compound on the current zoom and are clamped: 3 × 1.5 = 4.5 becomes 4.
                // The pinch's focus is not used; updateMatrix scales about the view's centre.
                zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                updateMatrix();
                return true;
            }
        });
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    /** Zoom 1 shows the whole image centred. */
    public void setZoom(float scale) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
        panX = 0;
        panY = 0;
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // updateMatrix does nothing while width or height is 0, so the first layout is where the
        // matrix is first set.
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Only a zoomed image keeps the drag from the parent (a pager, say).
        getParent().requestDisallowInterceptTouchEvent(zoom > MIN_ZOOM);
        // Returning true keeps the rest of each gesture coming to this view, even when no detector
        // used the event.
        return true;
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Without a drawable, a laid-out size or an intrinsic size, the previous matrix is left in
        // place.
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        baseMatrix.setRectToRect(image, new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        drawMatrix.set(baseMatrix);
        drawMatrix.postScale(zoom, zoom, viewWidth / 2f, viewHeight / 2f);

        // Keeps the zoomed image over the view: no empty margin where it is larger than the view.
        RectF shown = new RectF(image);
        drawMatrix.mapRect(shown);
        // Example: a view 1000 wide with the image fitted to 1000 and zoom 2 gives shown left -500
        // and right 1500, so the pan is held in -500..500.
        panX = clampPan(panX, shown.left, shown.right, viewWidth);
        panY = clampPan(panY, shown.top, shown.bottom, viewHeight);
        drawMatrix.postTranslate(panX, panY);
        setImageMatrix(drawMatrix);
    }

    private static float clampPan(float pan, float start, float end, int size) {
        // An image no larger than the view stays centred, so the pan is reset to 0 on that axis.
        if (end - start <= size) {
            return 0;
        }
        return Math.max(size - end, Math.min(-start, pan));
    }
}
