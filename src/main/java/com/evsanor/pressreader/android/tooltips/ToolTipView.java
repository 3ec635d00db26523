/*
 * Tool tip bubble with text and four arrow images that places itself beside a target rectangle
 * without overlapping rectangles already taken. placeWithOrder tries the caller's placements first
 * and then the rest. Each try sets the arrows and re-measures the view, so the candidate uses its
 * current size. A candidate must lie inside the visible area and touch no blocked rectangle. The
 * chosen rectangle is added to blocked so later tips avoid it, and it becomes this view's left and
 * top margins; if nothing fits, the view is hidden.
 */
package com.evsanor.pressreader.android.tooltips;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToolTipView extends RelativeLayout {

	public enum Placement {
		TopStart, TopEnd, BottomStart, BottomEnd, Left, Right
	}

	public ImageView bottomArrow;
	public ImageView topArrow;
	public ImageView rightArrow;
	public ImageView leftArrow;
	private TextView textView;
	/**
	 * All four arrows in a fixed order, so they can be reset and scanned in loops.
	 */
	private final ImageView[] arrows;

	public ToolTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(ResIdsMain.tool_tip_view, this);
		final ToolTipView viewChild = this;
		bottomArrow = viewChild.findViewById(ViewIds.tool_tip_arrow_bottom);
		topArrow = viewChild.findViewById(ViewIds.tool_tip_arrow_top);
		rightArrow = viewChild.findViewById(ViewIds.tool_tip_arrow_right);
		leftArrow = viewChild.findViewById(ViewIds.tool_tip_arrow_left);
		textView = viewChild.findViewById(ViewIds.tool_tip_text);

		this.arrows = new ImageView[] { bottomArrow, topArrow, rightArrow, leftArrow };

		// The arrows are tinted with the bubble background colour and start hidden.
		final int color = getContext().getResources().getColor(ColorIds.tool_tip_background);
		for (ImageView arrow : arrows) {
			arrow.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			arrow.setVisibility(View.GONE);
		}
	}

	/**
	 * Blocked if the candidate is not entirely inside the visible area or overlaps any blocked
	 * rectangle; Rect.intersects needs a real overlap, so rectangles that only share an edge do
	 * not block.
	 */
	private boolean isBlocked(List<Rect> blocked, Rect checked, Rect visibleArea) {
		if (!visibleArea.contains(checked)) {
			return true;
		}
		for (Rect r : blocked) {
			if (Rect.intersects(r, checked)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example with target (100,300,200,340) and a measured size of 150×60: TopStart gives
	 * (100,240,250,300) and TopEnd gives (50,240,200,300), both ending at the target's top edge.
	 */
	private Rect findPlacement(List<Rect> blocked, Rect targetRect, Rect visibleArea, Placement[] order) {
		Rect viewRect = null;
		for (Placement placement : order) {
			viewRect = null;
			if (Placement.TopStart.equals(placement)) {
				setArrowVisibility(false, false, false, true);
				viewRect = new Rect(targetRect.left, targetRect.top - getMeasuredHeight(), targetRect.left + getMeasuredWidth(), targetRect.top);
			} else if (Placement.TopEnd.equals(placement)) {
				setArrowVisibility(false, false, false, true, Gravity.RIGHT);
				viewRect = new Rect(targetRect.right - getMeasuredWidth(), targetRect.top - getMeasuredHeight(), targetRect.right, targetRect.top);
			} else if (Placement.BottomStart.equals(placement)) {
				setArrowVisibility(false, true, false, false);
				viewRect = new Rect(targetRect.left, targetRect.bottom, targetRect.left + getMeasuredWidth(), targetRect.bottom + getMeasuredHeight());
			} else if (Placement.BottomEnd.equals(placement)) {
				setArrowVisibility(false, true, false, false, Gravity.RIGHT);
				viewRect = new Rect(targetRect.right - getMeasuredWidth(), targetRect.bottom, targetRect.right, targetRect.bottom + getMeasuredHeight());
			} else if (Placement.Left.equals(placement)) {
				setArrowVisibility(false, false, true, false);
				viewRect = new Rect(targetRect.left - getMeasuredWidth(), targetRect.top, targetRect.left, targetRect.top + getMeasuredHeight());
			} else if (Placement.Right.equals(placement)) {
				setArrowVisibility(true, false, false, false);
				viewRect = new Rect(targetRect.right, targetRect.top, targetRect.right + getMeasuredWidth(), targetRect.top + getMeasuredHeight());
			}

			if (!isBlocked(blocked, viewRect, visibleArea)) {
				return viewRect;
			}
		}

		// Nothing fits: slide the bottom-end placement down until it is free
		setArrowVisibility(false, true, false, false, Gravity.RIGHT);
		viewRect = new Rect(targetRect.right - getMeasuredWidth(), targetRect.bottom, targetRect.right, targetRect.bottom + getMeasuredHeight());
		// Moves one pixel per step and gives up once the rectangle leaves the visible area,
		// returning null, so the loop ends after at most the distance to the area's bottom.
		while (visibleArea.contains(viewRect)) {
			viewRect.top++;
			viewRect.bottom++;
			if (!isBlocked(blocked, viewRect, visibleArea)) {
				return viewRect;
			}
		}

		return null;
	}

	public void placeAuto(List<Rect> blocked, Rect target, Rect screen) {
		placeWithOrder(blocked, target, screen, Placement.values());
	}

	public void placeWithOrder(List<Rect> blocked, Rect target, Rect screen, Placement[] order) {
		// A hidden tip or a missing target is skipped, and blocked is left unchanged.
		if (getVisibility() != View.VISIBLE || target == null) {
			return;
		}

		// An order of {Right} becomes Right, TopStart, TopEnd, BottomStart, BottomEnd, Left;
		// duplicates in the given order are kept and are only checked again.
		List<Placement> orderList = new ArrayList<Placement>();
		Collections.addAll(orderList, order);
		for (Placement placement : Placement.values()) {
			if (!orderList.contains(placement)) {
				orderList.add(placement);
			}
		}

		Rect viewRect = findPlacement(blocked, target, screen, orderList.toArray(new Placement[orderList.size()]));
		if (viewRect != null) {
			// The caller's list is modified here, so later tips placed with the same list avoid
			// this one.
			blocked.add(viewRect);
			((LayoutParams) getLayoutParams()).leftMargin = viewRect.left;
			((LayoutParams) getLayoutParams()).topMargin = viewRect.top;
		} else {
			setVisibility(View.GONE);
		}
	}

	public TextView getTextView() {
		return textView;
	}

	/**
	 * Gravity 0 means no gravity is set on the shown arrow.
	 */
	public void setArrowVisibility(boolean right, boolean bottom, boolean left, boolean top) {
		setArrowVisibility(right, bottom, left, top, 0);
	}

	/**
	 * Parameters run right, bottom, left, top. At most one arrow is shown, with priority bottom,
	 * then top, right, left, and only that arrow gets the gravity. The final measure updates the
	 * measured size that findPlacement uses for its candidates.
	 */
	public void setArrowVisibility(boolean right, boolean bottom, boolean left, boolean top, int gravity) {
		for (View view : arrows) {
			view.setVisibility(View.GONE);
			((LinearLayout.LayoutParams) view.getLayoutParams()).gravity = 0;
		}

		if (bottom) {
			bottomArrow.setVisibility(View.VISIBLE);
		} else if (top) {
			topArrow.setVisibility(View.VISIBLE);
		} else if (right) {
			rightArrow.setVisibility(View.VISIBLE);
		} else if (left) {
			leftArrow.setVisibility(View.VISIBLE);
		}

		for (View view : arrows) {
			if (view.getVisibility() == View.VISIBLE) {
				((LinearLayout.LayoutParams) view.getLayoutParams()).gravity = gravity;
			}
		}

		measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	}
}
