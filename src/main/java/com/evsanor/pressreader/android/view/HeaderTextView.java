/*
 * Draws a text view with a horizontal rule on each side of its centered text, at half the view
 * height. All three constructors create the anti-aliased paint, coloured from a colour resource.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.evsanor.pressreader.android.ColorIds;

public class HeaderTextView extends AppCompatTextView {
	private Paint paint;
    public HeaderTextView(Context context) {
        super(context);
        initPaint();
    }

    public HeaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public HeaderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(ColorIds.headerLine));

    }

    // Draws a horizontal line on each side of the centered text
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int drawablePadding = getCompoundDrawablePadding();
        // Only the first text line's width is used to size the gap.
        int textWidth = (int) getLayout().getLineMax(0);
        int middleHeight = getHeight() / 2;
        // Each line stops half the text width plus the compound drawable padding from the center.
        // For example, width 300, text 100 and padding 8 give a left line ending at 92 and a right
        // line starting at 208.
        canvas.drawLine(getPaddingLeft(), middleHeight, getWidth() / 2 - textWidth / 2 - drawablePadding, middleHeight, paint);
        canvas.drawLine(getWidth() / 2 + textWidth / 2 + drawablePadding, middleHeight,getWidth() - getPaddingRight(),  middleHeight, paint);
        canvas.save();

    }
}
