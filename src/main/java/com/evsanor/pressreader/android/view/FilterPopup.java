/*
 * Provides a panel with a title and a vertical recycler list that slides in from the bottom of the
 * screen and back out. It is inflated hidden. setShowPopup animates translationY between the
 * display height and 0 over 300 ms with an accelerate-decelerate curve. When hiding, visibility
 * becomes GONE only when the slide-out ends, and the close button starts that hide.
 */
package com.evsanor.pressreader.android.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;

public class FilterPopup extends RelativeLayout {

	private TextView titleView;
	private ListLayoutRecyclerView list;

	private ObjectAnimator slideAnimator;
	private boolean showing;

	public FilterPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(ResIdsMain.filterPopup, this);
		setVisibility(View.GONE);

		titleView = findViewById(ViewIds.filterTitle);
		list = findViewById(ViewIds.filterList);
		// The list wrapper's inner recycler gets a vertical linear layout manager, so rows stack
		// top to bottom.
		list.getCurrentList().setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		findViewById(ViewIds.filterClose).setOnClickListener(this::onCloseClicked);
		// The empty click listener makes the panel clickable, so taps on its background are
		// consumed and do not reach views underneath.
		setOnClickListener(view -> {
        });
	}

	private void onCloseClicked(View view) {
		setShowPopup(false);
	}

	public ListLayoutRecyclerView getList() {
		return list;
	}

	public void setShowPopup(boolean show) {
		// Any running slide is cancelled first so that two animators never drive translationY at
		// the same time.
		if (slideAnimator != null) {
			slideAnimator.cancel();
			slideAnimator = null;
		}
		showing = show;
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		if (show) {
			setVisibility(View.VISIBLE);
			// Showing always starts a full display height below, even if a hide was half done.
			// Hiding starts from the current translation, so a half-shown panel slides out from
			// where it is.
			slideAnimator = ObjectAnimator.ofFloat(this, "translationY", displayMetrics.heightPixels, 0);
		} else {
			slideAnimator = ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), displayMetrics.heightPixels);
			slideAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					// GONE is set only when the slide ends, so the panel stays visible while it
					// moves off screen.
					setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}
			});
		}
		slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		slideAnimator.setDuration(300);
		slideAnimator.start();
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}
}
