/*
 * Stateless ChangeReason singleton; the private constructor means callers use instance.
 */
package com.evsanor.pressreader.android.radio.events;

public final class EmptyState extends ChangeReason {
	public static final EmptyState instance = new EmptyState();

	private EmptyState() {
		super();
	}
}
