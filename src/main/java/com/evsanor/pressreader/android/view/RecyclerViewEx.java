/*
 * A RecyclerView that logs and swallows two kinds of exception from layout, and can draw its
 * children in reverse order. It also offers a layout-change listener base that ignores changes
 * keeping the same size or leaving empty bounds.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewEx extends RecyclerView
{
	private final Rect clipRect = new Rect();
	
	public RecyclerViewEx(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	private int horizontalPadding;
	public int getItemHorizontalPadding()
	{
		return horizontalPadding;
	}
	
	private boolean galleryMode;
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// An IndexOutOfBoundsException or NullPointerException thrown by the base layout is
		// printed instead of propagated, so that layout pass ends early without crashing the app.
		try {
			super.onLayout(changed, l, t, r, b);
		}
		catch (IndexOutOfBoundsException | NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * horizontalPadding is only stored here and returned by getItemHorizontalPadding; this class
	 * does not use it itself.
	 */
	public void setGalleryMode(boolean enabled, int horizontalPadding)
	{
		this.galleryMode = enabled;
		this.horizontalPadding = horizontalPadding;
		setChildrenDrawingOrderEnabled(enabled);
	}
	
	// In gallery mode children are drawn in reverse order
	@Override
	protected int getChildDrawingOrder(int childCount, int i)
	{
		if (galleryMode && i >= 0) {
			// With 5 children, draw step 0 returns index 4 and step 4 returns 0, so the first
			// child is drawn last and appears on top.
			return childCount-i-1;
		}
		
		return super.getChildDrawingOrder(childCount, i);
	}

	public static abstract class LayoutChangeHandler implements View.OnLayoutChangeListener
	{
		protected abstract void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom);
		
		@Override
		public final void onLayoutChange(View view, int l, int t, int r, int b, int ol, int ot, int or, int ob)
		{
			// Forwards only when width or height changed and the new bounds are non-empty; a shift
			// of 10px at the same size, or a collapse to zero width, is dropped.
			if ((t-b != ot-ob || l-r != ol-or) && r-l > 0 && b-t > 0) {
				onLayoutChanged(view, l, t, r, b, ol, ot, or, ob);
			}
		}
	}
}
