package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * With scale type MATRIX the image fills the view's width and hangs from its top, so a cover
 * taller than the view is cut at the bottom. When it must fill vertically as well, the larger of
 * the two scales is taken.
 */
public class PRImageView extends AppCompatImageView {

    private boolean needFillVertically = true;

    public PRImageView(Context context) {
        this(context, null);
    }

    public PRImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeedFillVertically(boolean needFillVertically) {
        this.needFillVertically = needFillVertically;
        updateMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        updateMatrix();
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        if (getScaleType() != ScaleType.MATRIX || drawable == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        if (width <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        float scale = (float) width / imageWidth;
        if (needFillVertically && height > 0) {
            scale = Math.max(scale, (float) height / imageHeight);
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - imageWidth * scale) / 2f, 0);
        setImageMatrix(matrix);
    }
}
