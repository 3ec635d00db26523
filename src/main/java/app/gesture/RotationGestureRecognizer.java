/*
 * Turns RotationGestureDetector callbacks into recognizer state changes. handleEvent creates a
 * fresh detector when getState() is 0 and forwards every event to it. onRotate sums the angle and
 * activates the recognizer once the sum reaches the threshold.
 */
package app.gesture;

import android.view.MotionEvent;

public class RotationGestureRecognizer extends GestureRecognizer<RotationGestureRecognizer> {

	private RotationGestureDetector mDetector;

	private double mAngularVelocity;
	private double mAngle;

	// 5 degrees
	private static final double RECOGNITION_ANGLE = Math.PI / (180d / 5d);
	
	private RotationGestureDetector.RotationListener mDetectorListener = new RotationGestureDetector.RotationListener() {
		@Override
		public boolean onRotationBegin(RotationGestureDetector detector) {
			return true;
		}

		@Override
		public boolean onRotate(RotationGestureDetector detector) {
			double oldAngle = mAngle;

			mAngle += detector.getDeltaAngle();

			long timeDelta = detector.getTimeDelta();

			if (timeDelta > 0) {
				// Radians per millisecond of event time, since getEventTime is in milliseconds;
				// equal timestamps keep the previous velocity.
				mAngularVelocity = (mAngle - oldAngle) / timeDelta;
			}

			// π/36 is about 0.087 radians; the summed turn in either direction must reach it while
			// getState() is 2.
			if (Math.abs(mAngle) >= RECOGNITION_ANGLE
					&& getState() == 2) {
				activate();
			}
			return true;
		}

		@Override
		public void onRotationEnd(RotationGestureDetector detector) {
			end();
		}
	};

	public RotationGestureRecognizer() {
		setShouldCancelWhenOutside(false);
	}

	@Override
	protected void handleEvent(MotionEvent event) {
		int state = getState();

		if (state == 0) {
			mAngularVelocity = 0;
			mAngle = 0;
			mDetector = new RotationGestureDetector(mDetectorListener);
			begin();
		}
		
		if (mDetector != null) {
			mDetector.onTouchEvent(event);
		}

		// Uses the state read before begin(), so an ACTION_UP ends the gesture only if it was
		// already in state 4, and fails it otherwise.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			if (state == 4) {
				end();
			} else {
				fail();
			}
		}
	}

	@Override
	protected void reset() {
		// Dropping the detector makes the focus getters return NaN until the next gesture starts.
		mDetector = null;
		mAngularVelocity = 0;
		mAngle = 0;
	}

	public float getFocusX() {
		if (mDetector == null) {
			return Float.NaN;
		}
		return mDetector.getFocusX();
	}

	public float getFocusY() {
		if (mDetector == null) {
			return Float.NaN;
		}
		return mDetector.getFocusY();
	}

	public double getAngle() {
		return mAngle;
	}

	public double getAngularVelocity() {
		return mAngularVelocity;
	}
}
