/*
 * A NestedScrollView that tells one optional listener about each vertical scroll change, giving
 * the step since the last change and the new position; the constructors only pass through to the
 * base class.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

public class ParallaxScrollView extends NestedScrollView
{
	public interface ScrollListener
	{
		void onScrolled(int dy, int offset);
	}
	
	private ScrollListener listener;
	
	public ParallaxScrollView(Context context)
	{
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (listener != null) {
			// Scrolling from 200 to 180 reports dy of -20 and offset 180.
			listener.onScrolled(t - oldt, t);
		}
	}

	public void setListener(ScrollListener listener)
	{
		this.listener = listener;
	}
	
	public ParallaxScrollView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ParallaxScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
}
