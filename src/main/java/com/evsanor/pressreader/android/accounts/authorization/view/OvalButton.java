/*
 * Draws a round, tappable image button: a translucent progress ring, a filled circle with an
 * optional drop shadow, and a thin border, with the image drawn on top. Sizes come from
 * onSizeChanged, colors from setColor and setBorderColor, and the press state from setPressed.
 * setPressed swaps the fill to a brighter shade and runs an ObjectAnimator that grows or shrinks
 * the ring through setAnimationProgress. init must run before any of these, since it creates the
 * three paints and the animator they share.
 */
package com.evsanor.pressreader.android.accounts.authorization.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import com.evsanor.pressreader.android.resids.AuthConstants;
import com.evsanor.pressreader.android.resids.Styleable;

public class OvalButton extends AppCompatImageView {
    private Paint fillPaint;
    private Paint borderPaint;
    private Paint progressPaint;
    private int color = Color.BLACK;
    /**
     * Fill color used while pressed; setColor derives it from color with brighten.
     */
    private int highlightColor;

    private int centerX;
    private int centerY;

    // The outer radius is the radius that sizes the actual control itself.
    private int outerRadius;

    // Radius of the progress ring before the animation progress is added.
    private int ringRadius;
    /**
     * Width of the progress ring's stroke in pixels, 4dp by default; it also sets how far the
     * filled circle is inset and how far the ring can grow.
     */
    private int strokeWidth;

    /**
     * Extra radius added to the ring, from 0 up to strokeWidth, written only through
     * setAnimationProgress.
     */
    private float animationProgress;
    private ObjectAnimator animator;

    public OvalButton(Context context) {
        super(context);
        init(context, null);
    }

    public OvalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OvalButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Adds amount to red, green and blue, capping each at 255, and keeps alpha; for example (255,
     * 250, 100, 0) plus 10 gives (255, 255, 110, 10).
     */
    private int brighten(int color, int amount) {
        return Color.argb(
          Math.min(255, Color.alpha(color)),
          Math.min(255, Color.red(color) + amount),
          Math.min(255, Color.green(color) + amount),
          Math.min(255, Color.blue(color) + amount)
        );
    }

    private void animateOut() {
        // Shrinks from the current progress to 0, like animateIn, which also starts from the
        // current progress.
        animator.setFloatValues(animationProgress, 0f);
        animator.start();
    }

    private void init(Context context, AttributeSet attrs) {
        setFocusable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);

        float shadowRadius = 0;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        if (attrs != null) {
            TypedArray styles = context.obtainStyledAttributes(attrs, Styleable.OvalButtonAttrs);
            shadowRadius = (int) styles.getDimension(Styleable.shadowRadius, 0);
            styles.recycle();
        }

        // The shadow is offset downward by half its radius; a radius of 0, the value when no
        // attribute is given, removes the shadow layer.
        fillPaint.setShadowLayer(shadowRadius, 0f, shadowRadius / 2, getResources().getColor(AuthConstants.shadowColor));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        float strokeLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        borderPaint.setStrokeWidth(strokeLineWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);

        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());

        if (attrs != null) {
            TypedArray styles = context.obtainStyledAttributes(attrs, Styleable.OvalButtonAttrs);
            // A styled strokeWidth attribute, when present, overrides the 4dp default.
            strokeWidth = (int) styles.getDimension(Styleable.strokeWidth, strokeWidth);
            styles.recycle();
        }

        // Runs only after all three paints exist, because setColor writes to each of them.
        setColor(Color.BLACK);
        progressPaint.setStrokeWidth(strokeWidth);

        int animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The animator finds the property by name and reaches setAnimationProgress by reflection;
        // its 0 to 0 values are replaced by animateIn or animateOut before each start.
        animator = ObjectAnimator.ofFloat(this, "animationProgress", 0, 0);
        animator.setDuration(animationTime);
    }

    private void animateIn() {
        animator.setFloatValues(animationProgress, strokeWidth);
        animator.start();
    }

    @SuppressWarnings("unused")
    public float getAnimationProgress() {
        return animationProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn first so the fill covers its inner half. Example: a 200x120 view with strokeWidth
        // 12 gives center (100, 60), outerRadius 60, ringRadius 42 and a fill radius of 48. The
        // ring's centerline moves from 42 to 54, so at rest it hides under the fill, and when
        // pressed its 12-pixel stroke spans 48 to 60, out to the view's edge.
        canvas.drawCircle(centerX, centerY, ringRadius + animationProgress, progressPaint);
        canvas.drawCircle(centerX, centerY, outerRadius - strokeWidth, fillPaint);
        canvas.drawCircle(centerX, centerY, outerRadius - strokeWidth, borderPaint);
        // The image is drawn last, over the circles.
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        centerX = width / 2;
        centerY = height / 2;
        // Uses the smaller side so the circle fits inside a non-square view.
        outerRadius = Math.min(width, height) / 2;

        // The center of the progress ring should be between the outer edge of the button and the inner
        // edge of the button's background. The outer edge of the button and the inner edge are at
        // strokeWidth and strokeWidth * 2, respectively. So move to the center and subtract 1.5 * strokeWidth
        ringRadius = outerRadius - strokeWidth - (strokeWidth / 2);
    }

    @SuppressWarnings("unused")
    public void setAnimationProgress(float value) {
        animationProgress = value;
        invalidate();
    }

    /**
     * setColor also writes borderPaint and progressPaint, so a later setColor replaces the color
     * set here.
     */
    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        progressPaint.setColor(color);
        // Paint.setColor takes the color's own alpha, so the alpha of 75 out of 255 has to be set
        // after the color to keep the ring translucent.
        progressPaint.setAlpha(75);
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        this.highlightColor = brighten(color, 10);
        fillPaint.setColor(this.color);
        borderPaint.setColor(this.color);
        progressPaint.setColor(this.color);
        progressPaint.setAlpha(75);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // fillPaint is null until init has run, so the check covers a call made before then.
        if (fillPaint != null) {
            fillPaint.setColor(pressed ? highlightColor : color);
        }
        // Both directions start from the current animationProgress, so a quick release reverses a
        // half-finished grow without a jump.
        if (pressed) {
            animateIn();
        } else {
            animateOut();
        }
    }
}
