/*
 * Stateless ChangeReason singleton; because the constructor is private, instance is the only
 * object.
 */
package com.evsanor.pressreader.android.radio.events;

public final class CompletedState extends ChangeReason {
	public static final CompletedState instance = new CompletedState();

	private CompletedState() {
		super();
	}
}
