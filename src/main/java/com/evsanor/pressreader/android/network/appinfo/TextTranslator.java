/*
 * Turns a token into text and reports running and ready state.
 */
package com.evsanor.pressreader.android.network.appinfo;

public interface TextTranslator {
	boolean isRunning();
	boolean isReady();
	String translate(String token);
}
