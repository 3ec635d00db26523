/*
 * Shows a centered horizontal row of dot views and marks one as selected through the view selected
 * state. rebuildDots replaces all children each time. Type 0 sizes dots from dimension resources
 * with 2dp side margins; any other type uses 8dp dots with 4dp margins, which is what setDotCount
 * uses.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

import java.util.ArrayList;

public class DotPager extends LinearLayout {

	private ArrayList<View> dots;

	public DotPager(Context context) {
		super(context);
	}

	public DotPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDotCount(int count, int currentDot) {
		rebuildDots(count, currentDot,1);
	}
	
	public void rebuildDots(int count, int currentDot, int type) {
		this.removeAllViews();
		dots = new ArrayList<View>();
		// A count of 0 leaves the pager empty and skips gravity, orientation and selection.
		if (count == 0) {
			return;
		}
		for (int i = 0; i < count; i++) {
			View view;
			LayoutParams params;
			if(type == 0){
				params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.width = getResources().getDimensionPixelOffset(DimenIds.dotWidth);
				params.height = getResources()
						.getDimensionPixelOffset(DimenIds.dotHeight);
				params.leftMargin = DisplayUtils.dpToPx(2);
				params.rightMargin = DisplayUtils.dpToPx(2);
			} else  {
				params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.width = DisplayUtils.dpToPx(8);
				params.height = DisplayUtils.dpToPx(8);
				params.leftMargin = DisplayUtils.dpToPx(4);
				params.rightMargin = DisplayUtils.dpToPx(4);
			}
			view = new View(getContext());
			view.setLayoutParams(params);
			view.setBackgroundResource(DrawableIds.dotDrawable);
			dots.add(view);
			addView(view);
		}

		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.HORIZONTAL);
		setCurrentItem(currentDot);
		requestLayout();
	}

	/**
	 * Marks only the dot at the given index as selected.
	 */
	public void setCurrentItem(int item) {
		int count = getChildCount();

		// An index above the child count returns with nothing changed. An index equal to the
		// count, or a negative one, matches no child, so the loop clears every dot; with 3 dots,
		// item 3 leaves all unselected.
		if (count == 0 || count < item) {
			return;
		}

		for (int i = 0; i < count; i++) {
			getChildAt(i).setSelected(i == item);
		}
	}

}
