/*
 * Stateless ChangeReason singleton; instance is the only object the private constructor allows.
 */
package com.evsanor.pressreader.android.radio.events;

public final class FailedState extends ChangeReason {
	public static final FailedState instance = new FailedState();

	private FailedState() {
		super();
	}
}
