/*
 * Base for presenters that collect Rx subscriptions in one CompositeDisposable. dispose clears
 * them but keeps the container usable, and onViewReady is an empty hook.
 */
package com.evsanor.pressreader.android.view.avatar;

import io.reactivex.disposables.CompositeDisposable;

public class BasePresenter implements Disposable {

	protected CompositeDisposable disposables = new CompositeDisposable();

	protected BasePresenter() {
	}

	@Override
	public void dispose() {
		if (disposables != null) {
			disposables.clear();
		}
	}

	public void onViewReady() {
	}
}
