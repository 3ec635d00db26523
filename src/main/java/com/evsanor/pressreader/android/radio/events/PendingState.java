/*
 * Stateless ChangeReason singleton; the private constructor makes instance the sole object.
 */
package com.evsanor.pressreader.android.radio.events;

public final class PendingState extends ChangeReason {
	public static final PendingState instance = new PendingState();

	private PendingState() {
		super();
	}
}
