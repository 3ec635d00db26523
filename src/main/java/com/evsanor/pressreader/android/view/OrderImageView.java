/*
 * An image view that stays invisible until an image is set, then reports the update to a listener
 * and, 100ms later, reveals an overlay view. Overlay views passed to setOverlayViews are kept
 * aligned to the image's horizontal position and width on each layout change. A solid placeholder
 * bitmap in the window background colour can stand in for a missing image, and isEmptyImage tells
 * it apart from real content. In MATRIX scale type the image is scaled evenly to the frame width.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.evsanor.pressreader.android.StyleAttrs;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

public class OrderImageView extends AppCompatImageView {

    /**
     * The last placeholder made by createEmptyBitmap; isEmptyImage compares against this exact
     * instance.
     */
    private Bitmap emptyBitmap;
    private ImageLoadListener listener;
    private View primaryView;
    private View secondaryView;

    public OrderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);

        TypedArray ta = context.obtainStyledAttributes(attrs, StyleAttrs.OrderImageView);
        if (ta.getBoolean(StyleAttrs.OrderImageView_emptyImage, false)) {
            // Calls the superclass directly, so the placeholder does not make the view visible or
            // notify a listener.
            super.setImageBitmap(createEmptyBitmap(200, 200));
        }
        ta.recycle();
    }

    /**
     * Also sets the view background to the theme's windowBackground resource; that resource must
     * resolve to a colour for getColor to work.
     */
    private Bitmap createEmptyBitmap(int width, int height) {
        emptyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        Canvas c = new Canvas(emptyBitmap);
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        setBackgroundResource(value.resourceId);
        c.drawColor(getContext().getResources().getColor(value.resourceId));
        return emptyBitmap;
    }

    private void onImageReady() {
        // findActivity must return an Activity here; nothing else is done once it is finishing.
        if (ScreenNavigator.findActivity(getContext()).isFinishing()) {
            return;
        }

        requestLayout();

        if (primaryView != null) {
            // Only the primary overlay is revealed; the secondary one keeps whatever visibility
            // other code gives it.
            primaryView.setVisibility(View.VISIBLE);
        }

        if (listener != null) {
            listener.onImageUpdated(this);
        }
    }

    /**
     * The listener is told at once and again from onImageReady 100ms later, so each image set
     * triggers two callbacks.
     */
    private void scheduleImageReady() {
        if (listener != null) {
            listener.onImageUpdated(this);
        }

        postDelayed(new Runnable() {
            @Override
            public void run() {
                onImageReady();
            }
        }, 100);
    }

    /**
     * Both overlays are hidden at once and the primary one returns only after the next image is
     * ready.
     */
    public void setOverlayViews(View primary, View secondary) {
        primaryView = primary;
        if (primaryView != null) {
            primaryView.setVisibility(View.INVISIBLE);
        }
        secondaryView = secondary;
        if (secondaryView != null) {
            secondaryView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * No drawable, or a BitmapDrawable with no bitmap, counts as empty, as does the placeholder
     * bitmap; any other drawable type counts as not empty.
     */
    public boolean isEmptyImage() {
        if (getDrawable() == null) {
            return true;
        }

        if (getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bDrawable = (BitmapDrawable)getDrawable();
            if (bDrawable.getBitmap() == null) {
                return true;
            }

            return emptyBitmap != null && bDrawable.getBitmap() == emptyBitmap;
        }

        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared so delayed onImageReady calls after detach do not reach the listener.
        listener = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Both overlays must have RelativeLayout.LayoutParams; for left 16 and right 336 each gets
        // leftMargin 16 and width 320.
        if (changed) {
            int width = right - left;
            if (width > 0) {
                if (primaryView != null) {
                    ((RelativeLayout.LayoutParams)primaryView.getLayoutParams()).leftMargin = left;
                    ((RelativeLayout.LayoutParams)primaryView.getLayoutParams()).width = width;
                    primaryView.requestLayout();
                }

                if (secondaryView != null) {
                    ((RelativeLayout.LayoutParams)secondaryView.getLayoutParams()).leftMargin = left;
                    ((RelativeLayout.LayoutParams)secondaryView.getLayoutParams()).width = width;
                    secondaryView.requestLayout();
                }
            }
        }
    }

    /**
     * Unlike the constructor's placeholder, this goes through setImageBitmap, so it shows the view
     * and schedules the ready callbacks.
     */
    public void setEmptyImage(int width, int height) {
        setImageBitmap(createEmptyBitmap(width, height));
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Done before the frame is applied so the matrix matches the new width; for example a
        // 320px frame with a 640px-wide image gives scale 0.5, anchored at the top-left corner.
        if (getScaleType() == ScaleType.MATRIX && getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
            Matrix imageMatrix = getImageMatrix();

            // Scale the image to fit the frame width
            float scale = ((float)(r - l)) / getDrawable().getIntrinsicWidth();
            imageMatrix.setScale(scale, scale, 0, 0);
            setImageMatrix(imageMatrix);
        }

        return super.setFrame(l, t, r, b);
    }

    /**
     * Both overrides show the view before setting the image and then start the ready sequence.
     */
    @Override
    public void setImageResource(int resId) {
        setVisibility(VISIBLE);
        super.setImageResource(resId);
        scheduleImageReady();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setVisibility(VISIBLE);
        super.setImageBitmap(bm);
        scheduleImageReady();
    }

    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    public interface ImageLoadListener {

        void onImageUpdated(OrderImageView imageView);
    }
}
