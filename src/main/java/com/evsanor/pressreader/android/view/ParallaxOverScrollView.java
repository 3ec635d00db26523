/*
 * Wraps a NestedScrollView in a vertical bounce overscroll and reports scroll, bounce and state
 * events to one optional listener. Ordinary scrolling is reported from onScrollChanged. The bounce
 * decorator's updates feed onBounce, and its state changes feed onScrollStart and onScrollIdle.
 * Every bounce update restarts a 300 ms delayed message. When updates stop for that long, the
 * handler reports onOverScroll with offset 0 and the current scroll position. Each constructor
 * runs initScrollTracking, and detaching drops the pending message and the handler.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollUpdateListener;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

public class ParallaxOverScrollView extends NestedScrollView
{
	public interface ScrollListener
	{
		void onScrolled(int dy, int offset);
		
		void onOverScroll(int offset, int scrollY);

		void onScrollStart();
		
		void onBounce(int offset, float scrollRatio);
		
		void onScrollIdle();
	}
	
	private ScrollListener listener;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			if (msg != null && msg.what == 1) {
				if (listener != null) {
					listener.onOverScroll(0, getScrollY());
				}
			}
		}
	};

	public ParallaxOverScrollView(Context context)
	{
		super(context);
		
		initScrollTracking();
	}
	
	private void initScrollTracking()
	{
		// The library's helper takes a ScrollView only; a NestedScrollView gets the same vertical
		// bounce through an adapter that asks the view whether it can scroll further.
		IOverScrollDecor decor = new VerticalOverScrollBounceEffectDecorator(new IOverScrollDecoratorAdapter() {
			@Override
			public View getView() { return ParallaxOverScrollView.this; }

			@Override
			public boolean isInAbsoluteStart() { return !canScrollVertically(-1); }

			@Override
			public boolean isInAbsoluteEnd() { return !canScrollVertically(1); }
		});
		decor.setOverScrollUpdateListener(new IOverScrollUpdateListener() {
			@Override
			public void onOverScrollUpdate(IOverScrollDecor source, int offset, float scrollRatio)
			{
				// This callback starts the delayed message, or pushes back one that is already
				// pending.
				if (handler != null) {
					// Removing before sending keeps at most one message pending, so a burst of
					// updates 100 ms apart leads to a single report 300 ms after the last one.
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 300);
				}
				
				if (listener != null) {
					listener.onBounce(offset, scrollRatio);
				}
			}

			public void rescheduleOverScrollReport()
			{
				if (handler != null) {
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 300);
				}
			}
		});
		decor.setOverScrollStateListener((source, oldState, newState) -> onStateChanged(source, oldState, newState));
	}
	
	private void onStateChanged(IOverScrollDecor decor, int oldState, int newState)
	{
		// State 4 goes to onScrollIdle and state 5 to onScrollStart; changes to any other state
		// are not reported.
		if (newState == 4) {
			if (listener != null) {
				listener.onScrollIdle();
			}
		}
		else if (newState == 5) {
			if (listener != null) {
				listener.onScrollStart();
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// Removing message 1 stops a late onOverScroll after the view leaves the window; with the
		// handler null, later bounce updates skip the delayed report.
		if (handler != null) {
			handler.removeMessages(1);
			handler = null;
		}
		
		super.onDetachedFromWindow();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (listener != null) {
			// dy is the change since the last call and offset the new position; scrolling from 120
			// to 150 reports (30, 150), and scrolling back up gives a negative dy.
			listener.onScrolled(t - oldt, t);
		}
	}

	public void setListener(ScrollListener listener)
	{
		this.listener = listener;
	}
	
	public ParallaxOverScrollView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		
		initScrollTracking();
	}
	
	public ParallaxOverScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		initScrollTracking();
	}
}
