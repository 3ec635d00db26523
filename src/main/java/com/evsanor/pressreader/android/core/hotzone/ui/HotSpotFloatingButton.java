/*
 * Floating action button that shows the current hot zone's icon and hides when there is no zone to
 * show. On attach it renders the provider's current state, subscribes hotZoneListener for updates
 * and registers activity lifecycle callbacks. On detach it disposes the subscription and
 * unregisters the callbacks. While the view is attached, the callbacks dispose the subscription
 * when the hosting activity pauses and resubscribe when it resumes, so updates arrive only while
 * that activity is in the foreground.
 */
package com.evsanor.pressreader.android.core.hotzone.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;
import com.evsanor.pressreader.android.core.hotzone.model.HotZone;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

public class HotSpotFloatingButton extends FloatingActionButton {

	/**
	 * Null until the first attach. It is disposed on pause or detach, and a disposed value is what
	 * tells onActivityResumed to resubscribe.
	 */
	private io.reactivex.disposables.Disposable hotZoneSubscription;
	private HotZoneManager.HotZoneObserver hotZoneListener;
	private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

	public HotSpotFloatingButton(Context context) {
		super(context);
		init(context, null);
	}

	public HotSpotFloatingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public HotSpotFloatingButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * Builds the listener and callbacks once per view and registers the callbacks immediately.
	 * onAttachedToWindow re-registers them without duplicating.
	 */
	private void init(Context context, AttributeSet attrs) {

		setOnClickListener(this::onButtonClick);

		hotZoneListener = this::onHotZoneChanged;
		lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPaused(Activity activity) {
				// These callbacks fire for every activity in the application, so only the activity
				// hosting this view is acted on.
				if (activity == ScreenNavigator.findActivity(getContext())) {
					if(hotZoneSubscription != null && !hotZoneSubscription.isDisposed()) {
						hotZoneSubscription.dispose();
						AppContainer.peekInstance().getNetworkProvider().disposeSubscriptions();
					}
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
				if (activity == ScreenNavigator.findActivity(getContext())) {
					// Resubscribes only after a pause has disposed the subscription. A null
					// subscription means the view was never attached, so nothing is subscribed.
					if(hotZoneSubscription != null && hotZoneSubscription.isDisposed()) {
						hotZoneSubscription = AppContainer.peekInstance().getNetworkProvider().subscribe(hotZoneListener);
					}
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}

			@Override
			public void onActivityStarted(Activity activity) {

			}

			@Override
			public void onActivityStopped(Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}
		};
		((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	/**
	 * Hot zones stay hidden in SDK mode and smart-edition mode.
	 */
	private boolean canShowHotZone() {
		AppConfig.AppMode appMode = AppContainer.peekInstance().getCoreServices().getAppMode();
		return !appMode.isSdkMode() && !appMode.isSmartEdition();
	}

	private void onButtonClick(View view) {
		Logger.log("HotSpotFloatingButton", "show popup");

		BaseActivity activity = (BaseActivity) ScreenNavigator.findActivity(getContext());

		if (activity instanceof HotZoneProvider) {
			HotZoneMarker mapMarker = ((HotZoneProvider) activity).getMarker();
			if (mapMarker != null) {
				AppContainer.peekInstance().getNetworkProvider().getState();
				throw null;
			}
		}
	}

	public void onHotZoneChanged(Pair<HotZone, Boolean> changedHotZoneInfo) {
		// Any one failing check hides the button: a blocked app mode, a null pair, sponsorship 0,
		// or no network connection.
		if (!canShowHotZone() ||
				changedHotZoneInfo == null ||
				changedHotZoneInfo.first.sponsorship == 0 ||
				!NetworkMonitor.isNetworkConnected()) {
			hide();
		} else {

			// The provider picks the icon from the zone itself, so the icon is refreshed on every
			// change that shows the button.
			Drawable drawable = AppContainer.peekInstance().
					getNetworkProvider().getNotificationIcon(changedHotZoneInfo.first);
			setImageDrawable(drawable);

			show();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		HotZone hotZone = AppContainer.peekInstance().getNetworkProvider().getState();

		// Renders the current state at once instead of waiting for the first emission.
		onHotZoneChanged(new Pair<>(hotZone, false));

		// Keeps a live subscription rather than adding a second listener.
		if (hotZoneSubscription == null || hotZoneSubscription.isDisposed()) {
			hotZoneSubscription = AppContainer.peekInstance().getNetworkProvider().subscribe(hotZoneListener);
		}

		Application application = (Application) getContext().getApplicationContext();
		// Unregistering first leaves exactly one registration, since init has already registered
		// once and attach can happen more than once.
		application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops updates and clears the provider's subscriptions before the view leaves the window.
		hotZoneSubscription.dispose();
		AppContainer.peekInstance().getNetworkProvider().disposeSubscriptions();
		((Application) getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);

		super.onDetachedFromWindow();
	}
}
