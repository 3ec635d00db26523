/*
 * Turns raw touch events into single-tap, double-tap, horizontal swipe and two-finger span
 * callbacks that subclasses override. Each event goes first to PinchTracker, and only when it does
 * not report a completed pinch is it passed to the GestureDetector. The detector's listener
 * forwards taps and flings to this object's methods. onTouch always returns false, so the view
 * still handles every event itself.
 */
package com.evsanor.pressreader.android.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());
    private final PinchTracker pinchTracker = new PinchTracker();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A move that completes a pinch is withheld from the detector, so it cannot also count
        // toward a fling or tap.
        if (!pinchTracker.handle(event))
            gestureDetector.onTouchEvent(event);

        return false;
    }

    public void onSingleTap(MotionEvent event) {
        throw null;
    }

    /**
     * Double tap and both swipes do nothing by default; subclasses override the ones they need.
     */
    public void onDoubleTap2() {

    }

    public void onSwipeRight() {

    }

    public void onSwipeLeft() {

    }

    public void onPinchOut() {
        throw null;
    }

    /**
     * Tracks the distance between the first two pointers from the moment a second finger lands
     * until the gesture ends.
     */
    private final class PinchTracker {
        private int pointerCount;
        private boolean pinching;
        private int startSpan;

        /**
         * Euclidean distance truncated to whole pixels; offsets of 60 and 80 give 100. Needs at
         * least two pointers in the event.
         */
        private int spanOf(MotionEvent event) {
            float xSpan = event.getX(0) - event.getX(1);
            float ySpan = event.getY(0) - event.getY(1);

            return (int) Math.sqrt(xSpan * xSpan + ySpan * ySpan);
        }

        /**
         * -1 marks no starting span, which blocks the move check until a second finger lands
         * again.
         */
        private void reset() {
            pinching = false;
            startSpan = -1;
        }

        public boolean handle(MotionEvent event) {

            pointerCount = event.getPointerCount();

            if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
                if (pointerCount > 1) {
                    pinching = true;
                    startSpan = spanOf(event);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The last finger lifting ends tracking. A second finger lifting alone leaves
                // pinching set, but the pointerCount check then skips moves until another finger
                // lands.
                reset();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE
                    && pinching
                    && pointerCount > 1
                    && startSpan != -1) {
                int currentSpan = spanOf(event);
                // A change of more than 100px in either direction counts, so spreading or closing
                // the fingers both fire: 200 to 320 and 200 to 80 both do. Resetting first makes
                // one gesture fire only once.
                if (Math.abs(startSpan - currentSpan) > 100) {
                    reset();
                    onPinchOut();
                    return true;
                }
            }

            return false;
        }
    }


    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTap2();
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            onSingleTap(event);
            return super.onSingleTapUp(event);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only mostly horizontal flings count, and both distance and velocity must exceed
                // 100 (pixels, and pixels per second). A positive dx means a swipe right.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            GestureTouchListener.this.onSwipeRight();
                        } else {
                            GestureTouchListener.this.onSwipeLeft();
                        }

                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return false;
        }
    }


}
