package com.evsanor.pressreader.android.view.avatar;

import g.b.e0.a;

/**
 * Subclasses add their subscriptions to disposables so that dispose releases them together.
 */
public class BasePresenter implements Disposable {

	protected a disposables = new a();

	protected BasePresenter() {
	}

	@Override
	public void dispose() {
		if (disposables != null) {
			disposables.e();
		}
	}

	/**
	 * Empty hook for subclasses to override.
	 */
	public void onViewReady() {
	}
}
