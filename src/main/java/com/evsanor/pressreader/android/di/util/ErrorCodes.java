/*
 * Treats -1 and -2 as error codes; every other value, including 0, is not one.
 */
package com.evsanor.pressreader.android.di.util;

public final class ErrorCodes {
	public static final boolean isErrorCode(int code) {
		boolean b = false;
		if (code == -1 || code == -2) {
			b = true;
		}
		return b;
	}
}
