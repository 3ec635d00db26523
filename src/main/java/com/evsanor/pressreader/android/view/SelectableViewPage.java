/*
 * Draws extra marks over an image bottom-aligned by FIT_END: a stroked frame when checked, and the
 * page position plus one, centred near the top edge.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.widget.AppCompatImageView;

import com.evsanor.pressreader.android.core.config.DisplayUtils;

/**
 * A page thumbnail that can be checked: a checked page gets a frame. The page number (a 0-based
 * position) is shown 1-based under the image.
 */
public class SelectableViewPage extends AppCompatImageView {

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private boolean checked;
    /**
     * -1 means no number is drawn.
     */
    private int pageNumber = -1;

    public SelectableViewPage(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_END);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(DisplayUtils.dpToPx(3));
        framePaint.setColor(0xFF1E88E5);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTextSize(DisplayUtils.dpToPx(12));
        numberPaint.setColor(0xFF757575);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Mirroring the check in the selected state lets state-list drawables follow it.
        setSelected(checked);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setPageNumber(int pageNumber) {
        // The number shows on the view's next draw.
        this.pageNumber = pageNumber;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (checked) {
            // A stroke is centred on its path, so insetting it by half its width keeps the whole
            // 3dp frame inside the view.
            float inset = framePaint.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, framePaint);
        }
        if (pageNumber >= 0) {
            String label = String.valueOf(pageNumber + 1);
            numberPaint.getTextBounds(label, 0, label.length(), bounds);
            // Placing the baseline one text height below the top padding puts the top of the
            // number at the padding edge. For example, position 4 draws "5".
            canvas.drawText(label, getWidth() / 2f, bounds.height() + getPaddingTop(), numberPaint);
        }
    }
}
