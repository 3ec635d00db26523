/*
 * Tracks how the line joining the first two fingers turns and reports it to a RotationListener.
 * onTouchEvent records the first pointer on ACTION_DOWN and starts the gesture when a second
 * pointer lands. On each later move, updateRotation refreshes the midpoint, the angle change since
 * the previous event and the event times. Listeners read those values through the getters during
 * their callbacks. Lifting either tracked pointer, or the last finger, ends the gesture once.
 */
package app.gesture;

import android.view.MotionEvent;

public class RotationGestureDetector {
	private static final double PI = Math.PI;

	private int[] mPointerIds = new int[2];

	private float mFocusX, mFocusY;

	private double mPrevAngle;
	private double mDeltaAngle;

	private long mPrevTime;
	private long mCurrTime;

	private boolean mInProgress;

	private RotationListener mListener;

	public RotationGestureDetector(RotationListener listener) {
		mListener = listener;
	}

	private void endGesture() {
		if (mInProgress) {
			mInProgress = false;
			if (mListener  != null) {
				mListener.onRotationEnd(this);
			}
		}
	}

	/**
	 * Needs both tracked pointers in the event, so it is only called while a gesture is in
	 * progress.
	 */
	private void updateRotation(MotionEvent event) {
		mPrevTime = mCurrTime;
		mCurrTime = event.getEventTime();

		final int index0 = event.findPointerIndex(mPointerIds[0]);
		final int index1 = event.findPointerIndex(mPointerIds[1]);

		final float x0 = event.getX(index0);
		final float y0 = event.getY(index0);
		final float x1 = event.getX(index1);
		final float y1 = event.getY(index1);

		mFocusX = (x0 + x1) * 0.5f;
		mFocusY = (y0 + y1) * 0.5f;

		// The angle is negated because screen y grows downward. Since the delta is previous minus
		// current, a clockwise turn on screen gives a positive delta.
		final double angle = -Math.atan2(y1 - y0, x1 - x0);
		if (Double.isNaN(mPrevAngle)) {
			mDeltaAngle = 0.0;
		} else {
			mDeltaAngle = mPrevAngle - angle;
		}
		mPrevAngle = angle;

		// Folds the delta into [-π/2, π/2]. Example: the angle jumps from 3.0 to -3.0 across the
		// atan2 seam, giving 6.0; minus π is 2.858, and minus π again is -0.283, the small real
		// turn.
		if (mDeltaAngle > PI) {
			mDeltaAngle -= PI;
		} else if (mDeltaAngle < -PI) {
			mDeltaAngle += PI;
		}

		if (mDeltaAngle > PI * 0.5) {
			mDeltaAngle -= PI;
		} else if (mDeltaAngle < -PI * 0.5) {
			mDeltaAngle += PI;
		}
	}

	public float getFocusX() {
		return mFocusX;
	}

	public float getFocusY() {
		return mFocusY;
	}

	public double getDeltaAngle() {
		return mDeltaAngle;
	}

	public long getTimeDelta() {
		return mCurrTime - mPrevTime;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInProgress = false;
				mPointerIds[0] = event.getPointerId(event.getActionIndex());
				mPointerIds[1] = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mInProgress) {
					updateRotation(event);
					if (mListener != null) {
						mListener.onRotate(this);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				endGesture();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (!mInProgress) {
					mPointerIds[1] = event.getPointerId(event.getActionIndex());
					mInProgress = true;
					mPrevTime = event.getEventTime();
					// NaN makes the first update report a zero delta rather than a turn measured
					// against the previous gesture's angle.
					mPrevAngle = Double.NaN;
					updateRotation(event);
					if (mListener != null) {
						mListener.onRotationBegin(this);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (mInProgress) {
					final int pId = event.getPointerId(event.getActionIndex());
					// A third finger lifting leaves the gesture running.
					if (pId == mPointerIds[0] || pId == mPointerIds[1]) {
						endGesture();
					}
				}
				break;
		}
		return true;
	}

	public interface RotationListener {

		void onRotationEnd(RotationGestureDetector detector);

		boolean onRotate(RotationGestureDetector detector);

		boolean onRotationBegin(RotationGestureDetector detector);
	}
}
