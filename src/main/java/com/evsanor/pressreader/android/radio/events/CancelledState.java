/*
 * Stateless ChangeReason singleton; the private constructor leaves instance as the only object.
 */
package com.evsanor.pressreader.android.radio.events;

public final class CancelledState extends ChangeReason {
	public static final CancelledState instance = new CancelledState();

	private CancelledState() {
		super();
	}
}
