/*
 * Text view that draws its text rotated a quarter turn and swaps its width and height in measuring
 * and in the frame to match. Bottom gravity selects clockwise rotation and is swapped for top
 * gravity; any other gravity draws it counterclockwise.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.evsanor.pressreader.android.core.config.DisplayUtils;

public class VerticalTextView extends AppCompatTextView {
    /**
     * True for clockwise rotation; set only by applyGravity.
     */
    private boolean vertical;

    public VerticalTextView(Context context) {
        super(context);
        applyGravity();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure with swapped specs and swap the result back, as the text is drawn rotated
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public void draw(Canvas canvas) {
        if (vertical) {
            // Clockwise: moving right by the view's height first keeps the rotated text inside the
            // view.
            canvas.translate(getHeight(), 0);
            canvas.rotate(90);
        } else {
            // Counterclockwise: moving down by the view's width keeps the rotated text inside the
            // view.
            canvas.translate(0, getWidth());
            canvas.rotate(-90);
        }
        
        // Clipping uses the unrotated size, which after the turn covers the on-screen area.
        canvas.clipRect(0, 0, getWidth(), getHeight());
        super.draw(canvas);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // The parent's frame is stored with width and height swapped: a 40 by 120 slot on screen
        // becomes a 120 by 40 text area that draw then turns upright.
        return super.setFrame(l, t, b - t + l, r - l + t);
    }

    public void applyGravity() {
        int gravity = getGravity();
        
        // Bottom gravity means clockwise; it becomes top while the horizontal part of the gravity
        // is kept.
        if (Gravity.isVertical(gravity) && (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity&Gravity.HORIZONTAL_GRAVITY_MASK)|Gravity.TOP);
            vertical = true;
        } else {
            vertical = false;
        }
        
        // Caps the length of a text line at 200 dp, which after rotation is the on-screen height.
        setMaxWidth(DisplayUtils.dpToPx(200)); 
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyGravity();
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyGravity();
    }

}
