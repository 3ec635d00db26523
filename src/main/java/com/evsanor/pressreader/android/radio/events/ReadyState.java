/*
 * Stateless ChangeReason singleton; the private constructor keeps instance as the only object.
 */
package com.evsanor.pressreader.android.radio.events;

public final class ReadyState extends ChangeReason {
	public static final ReadyState instance = new ReadyState();

	private ReadyState() {
		super();
	}
}
