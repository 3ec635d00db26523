/*
 * Recognizes taps, optionally several in a row or with several fingers, and fails on too much
 * movement or too long a wait. handleEvent tracks the position relative to where the touch began
 * and fails when isMoved reports a limit exceeded. Otherwise it drives a Handler timer: a press
 * must lift within mLongPressDelay, and each following tap must start within mTapTimeout, or the
 * posted runnable fails the gesture. tryConfirmTap counts lifts, then activates and ends once the
 * count reaches mMinTaps.
 */
package app.gesture;

import android.os.Handler;
import android.view.MotionEvent;

public class TapGestureRecognizer extends GestureRecognizer<TapGestureRecognizer> {

	private float mDownX;
	private float mDownY;
	private float mX;
	private float mY;

	private float mOffsetX;
	private float mOffsetY;

	private long mTapTimeout;

	private float mMaxOffsetX;
	private float mMaxOffsetY;
	private float mMaxOffsetSq;

	private long mLongPressDelay;

	private Handler mHandler;

	private int mMinTaps, mRequiredPointers, mTapCount;

	private int mMaxPointers;

	/**
	 * Sentinel meaning a movement limit is unset; isMoved skips any limit still equal to it.
	 */
	private static float sEpsilon = Float.MIN_VALUE;

	private final Runnable mLongPressRunnable = new Runnable() {

		@Override
		public void run() {
			fail();
		}
	};

	public TapGestureRecognizer() {
		// All three limits start unset, so by default no movement fails the tap.
		mMaxOffsetX = mMaxOffsetY = mMaxOffsetSq = sEpsilon;
		mTapTimeout = mLongPressDelay = 500;
		mMinTaps = mRequiredPointers = mMaxPointers = 1;
		setShouldCancelWhenOutside(true);
	}

	private void tryConfirmTap() {
		// A Handler built without a Looper binds to the calling thread's looper, so the timers
		// fire on the thread delivering events.
		if (mHandler == null) {
			mHandler = new Handler();
		} else {
			mHandler.removeCallbacksAndMessages(null);
		}

		// mMaxPointers holds the most fingers seen at once since the last reset, so a two-finger
		// tap needs both fingers down together at some point.
		if (++mTapCount == mMinTaps && mMaxPointers >= mRequiredPointers) {
			activate();
			end();
		} else {
			// Not enough taps yet: wait for the next one, and fail if it doesn't start within
			// mTapTimeout.
			mHandler.postDelayed(mLongPressRunnable, mTapTimeout);
		}
	}

	private boolean isMoved() {
		// The banked offset makes movement add up across finger changes instead of restarting from
		// zero.
		float dx = mX - mDownX + mOffsetX;
		if (mMaxOffsetX != sEpsilon && Math.abs(dx) > mMaxOffsetX) {
			return true;
		}

		float dy = mY - mDownY + mOffsetY;
		if (mMaxOffsetY != sEpsilon && Math.abs(dy) > mMaxOffsetY) {
			return true;
		}

		return mMaxOffsetSq != sEpsilon && (dx * dx + dy * dy > mMaxOffsetSq);
	}

	private void startLongPressTimer() {
		if (mHandler == null) {
			mHandler = new Handler();
		} else {
			mHandler.removeCallbacksAndMessages(null);
		}

		mHandler.postDelayed(mLongPressRunnable, mLongPressDelay);
	}

	@Override
	protected void onCancel() {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected void handleEvent(MotionEvent event) {
		int state = getState();
		int action = event.getActionMasked();

		if (state == 0) {
			mOffsetX = mOffsetY = 0;
			mDownX = event.getRawX();
			mDownY = event.getRawY();
		}

		if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN) {
			// Banks the movement so far, then restarts the baseline at the new position, so the
			// jump when a finger lands or lifts isn't counted as movement.
			mOffsetX += mX - mDownX;
			mOffsetY += mY - mDownY;
			mX = GestureUtils.getLastPointerX(event, true);
			mY = GestureUtils.getLastPointerY(event, true);
			mDownX = mX;
			mDownY = mY;
		} else {
			mX = GestureUtils.getLastPointerX(event, true);
			mY = GestureUtils.getLastPointerY(event, true);
		}

		if (mMaxPointers < event.getPointerCount()) {
			mMaxPointers = event.getPointerCount();
		}

		if (isMoved()) {
			fail();
		} else {
			if (state == 0) {
				if (action == MotionEvent.ACTION_DOWN) {
					begin();
				}
				startLongPressTimer();
			} else if (state == 2) {
				if (action == MotionEvent.ACTION_UP) {
					tryConfirmTap();
				} else if (action == MotionEvent.ACTION_DOWN) {
					startLongPressTimer();
				}
			}
		}
	}

	@Override
	protected void reset() {
		mTapCount = mMaxPointers = 0;
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	public TapGestureRecognizer setTapTimeout(long timeout) {
		mTapTimeout = timeout;
		return this;
	}

	public TapGestureRecognizer setMaxOffset(float offset) {
		// Stored squared so it can be compared with dx*dx + dy*dy without a square root. Example:
		// 10 is stored as 100, so dx 6 and dy 9 (117) counts as moved.
		mMaxOffsetSq = offset * offset;
		return this;
	}

	public TapGestureRecognizer setLongPressDelay(long timeout) {
		mLongPressDelay = timeout;
		return this;
	}

	public TapGestureRecognizer setMaxOffsetX(float maxOffsetX) {
		mMaxOffsetX = maxOffsetX;
		return this;
	}

	public TapGestureRecognizer setMaxOffsetY(float maxOffsetY) {
		mMaxOffsetY = maxOffsetY;
		return this;
	}

	public TapGestureRecognizer setRequiredPointers(int requiredPointers) {
		mRequiredPointers = requiredPointers;
		return this;
	}

	public TapGestureRecognizer setMinTaps(int minTaps) {
		mMinTaps = minTaps;
		return this;
	}
}
