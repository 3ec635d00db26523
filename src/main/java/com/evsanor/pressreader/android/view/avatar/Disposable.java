/*
 * One-method contract for objects that release their subscriptions or resources on dispose.
 */
package com.evsanor.pressreader.android.view.avatar;

public interface Disposable {
	public abstract void dispose();
}
