/*
 * Builds an RxJava error consumer that logs each throwable it receives with a fixed message, for
 * use as an onError callback.
 */
package com.evsanor.pressreader.android.core.utils;

import com.evsanor.pressreader.android.core.log.Logger;

import io.reactivex.functions.Consumer;

public class ErrorLogger {
	public static Consumer<Throwable> logErrorFor(String message) {
		return throwable -> Logger.logError(message, throwable);
	}
}
