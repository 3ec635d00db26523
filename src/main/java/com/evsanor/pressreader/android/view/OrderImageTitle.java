/*
 * Draws a single wrapped title line set on a 44dp band with a fill colour along the bottom edge of
 * the view, and draws nothing while no title is set. The two paints are static, so every instance
 * shares one text size, background colour and text colour.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;

public class OrderImageTitle extends View {

    private static final Paint backgroundPaint = new Paint();
    /**
     * Shared by every instance; each constructor overwrites its colour, so the colour from the
     * last created view applies to all of them.
     */
    private static final TextPaint textPaint;
    private StaticLayout titleLayout;

    public OrderImageTitle(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedValue value = new TypedValue();

        TypedArray tintArray = context
            .getTheme()
            .obtainStyledAttributes(value.data, new int[] {
                android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary
            });

        // Falls back to opaque white when the theme has no primary text colour.
        int primaryColor = tintArray.getColor(0, 0xFFFFFFFF);
        tintArray.getColor(1, 0xFFFFFFFF);

        tintArray.recycle();

        textPaint.setColor(primaryColor);
        setBackgroundColor(Color.TRANSPARENT);
    }

    static {
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(AppContainer
            .peekInstance()
            .getAppContext()
            .getResources()
            .getColor(ColorIds.order_image_title_background));
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor("#000000"));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.isTablet() ? 13 : 10,
            AppContainer.peekInstance().getAppContext().getResources().getDisplayMetrics()));
    }

    private float getTitleHeight() {
        return DisplayUtils.dpToPx(44);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (titleLayout != null) {
            // Uses the full canvas size as the drawing area, not the actual clip.
            Rect clipBounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

            canvas.drawRect(0, (clipBounds.height()) - getTitleHeight(), clipBounds.width(), clipBounds.height(),
                backgroundPaint);

            int countBefore = canvas.save();
            // Text starts 7dp from the left and is centred vertically in the band: with a 200px
            // view, density 2 (band 88px) and a 30px text layout, y = 200 - 88 + (88 - 30) / 2 =
            // 141.
            canvas.translate(7 * DisplayUtils.density, (clipBounds.height()) - getTitleHeight()
                + ((getTitleHeight() - titleLayout.getHeight()) / 2f));
            titleLayout.draw(canvas);
            canvas.restoreToCount(countBefore);
        }
    }

    /**
     * A null or empty title clears the layout so onDraw draws neither band nor text; otherwise
     * text wraps at 320dp.
     */
    public void setTitle(String title) {
        titleLayout = null;

        if (!TextUtils.isEmpty(title)) {
            titleLayout = new StaticLayout(title, textPaint, DisplayUtils.dpToPx(320), Layout.Alignment.ALIGN_NORMAL, 1, 1,
                false);
        }
        this.invalidate();
    }
}
