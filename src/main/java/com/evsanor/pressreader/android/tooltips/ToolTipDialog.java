/*
 * Shows tool tips in a translucent dialog whose content is the anchor view itself. refresh drives
 * it: subclasses gather tip ids in collectItems and draw them in fillContent, and the dialog is
 * then shown, kept or dismissed depending on whether any ids were gathered and whether canShow
 * allows it. A dismiss while the listener is attached marks the gathered ids dismissed for the
 * user. A positive delay queues a later refresh(0) on the main thread, which cancelPending
 * removes.
 */
package com.evsanor.pressreader.android.tooltips;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import com.evsanor.pressreader.android.BooleanCondition;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.di.AppContainer;

import java.util.ArrayList;
import java.util.List;

public abstract class ToolTipDialog {

	private Dialog dialog;
	private final Activity activity;
	private View anchorView;
	private final List<String> shownIds = new ArrayList<>();

	protected abstract void fillContent(View anchor, List<String> result);

	protected abstract void collectItems(List<String> result);

	public ToolTipDialog(Activity activity, View anchor) {
		this.dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.activity = activity;
		this.anchorView = anchor;
		this.dialog.setContentView(anchor);
		this.dialog.setCancelable(true);
		this.dialog.setCanceledOnTouchOutside(true);
		this.dialog.setOwnerActivity(activity);
		// Clearing this flag keeps the status bar visible even with the fullscreen theme.
		this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A tap on the tip dismisses it with the listener attached, so the tips are recorded as
		// dismissed.
		anchor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissFromClick();
			}
		});
	}

	public boolean canShow() {
		if (activity.isFinishing()) {
			return false;
		}

		// An activity that implements BooleanCondition can veto showing the tips.
		if (activity instanceof BooleanCondition) {
			return ((BooleanCondition) activity).check();
		}

		return true;
	}

	@Deprecated
	public boolean isOutsideCancelable() {
		return false;
	}

	public void cancelPending() {
		MainThreadHandler.getMainHandler().removeCallbacks(refreshRunnable);
	}

	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refresh(0);
		}
	};

	/**
	 * With false, the listener is detached first, so the dismiss does not record the tips as
	 * dismissed.
	 */
	public void dismiss(boolean listenerActive) {
		if (!listenerActive) {
			dialog.setOnDismissListener(null);
		}
		dialog.dismiss();
	}

	protected void dismissFromClick() {
		dialog.dismiss();
	}

	public View getAnchorView() {
		return anchorView;
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void refresh(long delay) {
		// Any queued refresh is removed first, so at most one is pending.
		MainThreadHandler.getMainHandler().removeCallbacks(refreshRunnable);

		if (activity.isFinishing()) {
			return;
		}

		// The same list is reused, and the dismiss listener reads it when the dismiss happens, so
		// it records the ids from the latest refresh.
		shownIds.clear();
		collectItems(shownIds);
		if (!shownIds.isEmpty()) {
			fillContent(anchorView, shownIds);
			anchorView.requestLayout();
		}

		if (!canShow()) {
			dialog.setOnDismissListener(null);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			return;
		}

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				AppContainer.peekInstance().getUserProvider().setTipsDismissed(shownIds, true);
			}
		});

		// With a delay the dialog is not shown now. For example, refresh(500) fills the content
		// and queues a call, and 500 ms later refresh(0) gathers the ids again and shows the
		// dialog.
		if (delay > 0) {
			MainThreadHandler.getMainHandler().postDelayed(refreshRunnable, delay);
		}

		if (!shownIds.isEmpty()) {
			if (!dialog.isShowing() && delay == 0) {
				dialog.show();
			}
		} else if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
