/*
 * Places children left to right and wraps to a new row when the next child, with its margins and
 * the right padding, would exceed the width. onMeasure lets RelativeLayout measure the children,
 * then replays the wrap to total the row heights. onLayout repeats the same walk to position the
 * children, so the two loops must keep the same wrapping rule. GONE children are skipped, and
 * margins are read only from MarginLayoutParams.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class HorizontalFlowLayout extends RelativeLayout {

    public HorizontalFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorizontalFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalFlowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent pass gives every child its measured size; only those sizes are used below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int height = getPaddingTop();

        int currentWidth = getPaddingLeft();
        // Height of the current row: its tallest child plus that child's vertical margins.
        int currentHeight = 0;

        boolean breakLine = false;

        final int count = this.getChildCount();
        for (int j = 0; j < count; j++) {
            View child = this.getChildAt(j);

            if (child.getVisibility() == View.GONE)
                continue;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            int leftMargin = 0, rightMargin = 0;
            int topMargin = 0,  bottomMargin = 0;
            if (child.getLayoutParams() != null && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            	leftMargin = params.leftMargin;
            	rightMargin = params.rightMargin;
            	topMargin = params.topMargin;
            	bottomMargin = params.bottomMargin;
            }
            
            // With width 300, right padding 10, 200 used and an 80-wide child with 5 margins:
            // 200+5+80+5+10 = 300, which is not greater, so the child fits; a width of 81 would
            // wrap.
            breakLine = currentWidth + leftMargin + childWidth + rightMargin + getPaddingRight() > widthSize;

            // Wrapping adds the finished row's height and starts a new row with this child. If the
            // first child already overflows, an empty row of height 0 is added before it.
            if (breakLine) {
                currentWidth = getPaddingLeft();
                height += currentHeight;
                currentHeight = topMargin + childHeight + bottomMargin;
            } else {
                currentHeight = Math.max(currentHeight, topMargin + childHeight + bottomMargin);
            }
            currentWidth += leftMargin + childWidth + rightMargin;
        }
        // The last row is never closed inside the loop, so its height is added here along with the
        // bottom padding.
        height += currentHeight + getPaddingBottom();

        // && binds before ||. The natural height is used when the mode is UNSPECIFIED, or AT_MOST
        // with a smaller need; otherwise the spec size is used, so EXACTLY and oversized AT_MOST
        // give heightSize.
        setMeasuredDimension(widthSize, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST && height < heightSize ? height : heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();

        int currentX = paddingLeft;
        int currentY = paddingTop;
        int currentHeight = 0;

        boolean breakLine = false;

        final int count = this.getChildCount();
        for (int j = 0; j < count; j++) {
            View child = this.getChildAt(j);

            if (child.getVisibility() == View.GONE)
                continue;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            int leftMargin = 0, rightMargin = 0;
            int topMargin = 0,  bottomMargin = 0;
            if (child.getLayoutParams() != null && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            	leftMargin = params.leftMargin;
            	rightMargin = params.rightMargin;
            	topMargin = params.topMargin;
            	bottomMargin = params.bottomMargin;
            }

            // r - l is the width given to this layout and plays the role of widthSize in
            // onMeasure.
            breakLine = currentX + leftMargin + childWidth + rightMargin + paddingRight > r - l;

            if (breakLine) {
                currentX = paddingLeft;
                currentY += currentHeight;
                currentHeight = topMargin + childHeight + bottomMargin;
            } else {
                currentHeight = Math.max(currentHeight, topMargin + childHeight + bottomMargin);
            }

            // Children are top-aligned in their row and offset only by their own top margin;
            // shorter children are not centered.
            child.layout(currentX + leftMargin, topMargin + currentY, currentX + leftMargin + childWidth, topMargin + currentY + childHeight);
            currentX += leftMargin + childWidth + rightMargin;
        }
    }
}
