/*
 * Clips whatever a view draws to a rounded rectangle inside its padding, and can draw a stroke
 * around that shape. drawClipped runs the caller's drawing action, then masks the result in an
 * offscreen layer with either four rounded corners or only the top two. Radius, stroke and corner
 * style come from readAttributes or the setters, and each draw reads them again. A radius is
 * either in pixels or a fraction of the padded width or height. A radius that truncates to zero on
 * either axis skips the masking.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.evsanor.pressreader.android.StyleAttrs;

@SuppressWarnings({"unused", "WeakerAccess"})
public class RoundedClipHelper {
    // A null mode, the initial value, is handled like ABSOLUTE because only RELATIVE is tested.
    private SizeMode radiusMode;
    private float cornerRadius;
    private CornerStyle cornerStyle = CornerStyle.RoundAllCorners;
    private int strokeColor;
    private int strokeWidth;
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;

    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Built from fillPaint's flags, so it is also anti-aliased. It is used only as the layer paint
    // that applies the mask.
    private Paint clearPaint = new Paint(fillPaint);


    // The stroke is drawn after the clip, so the mask never cuts it. It is skipped when width or
    // color is 0.
    private void drawStroke(Canvas canvas, int w, int h) {
        if (strokeWidth > 0 && strokeColor != 0) {
            int cornerRadiusX = (int) resolveRadiusX(w - paddingLeft - paddingRight);
            int cornerRadiusY = (int) resolveRadiusY(h - paddingTop - paddingBottom);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(strokeWidth);
            fillPaint.setColor(strokeColor);
            // The outline is widened by half the stroke less one pixel on each side. For example,
            // a stroke of 4 moves each edge out by 1. A stroke of 1 gives -1, which moves the
            // edges in by 1.
            int halfStroke = strokeWidth / 2 - 1;
            canvas.drawRoundRect(new RectF(paddingLeft - halfStroke, paddingTop - halfStroke, w - paddingRight + halfStroke, h - paddingBottom + halfStroke), cornerRadiusX, cornerRadiusY, fillPaint);
        }
    }

    // Builds a closed outline with rounded top corners and square bottom corners. Each radius is
    // first clamped to the range 0 to half the rect's size.
    private Path buildTopRoundedPath(RectF rc, float radX, float radY) {
        Path path = new Path();

        // Radii must be zero or larger
        if (radX < 0)
            radX = 0;
        if (radY < 0)
            radY = 0;

        float right = rc.right;
        float left = rc.left;
        float top = rc.top;
        float bottom = rc.bottom;
        float halfWidth = (right - left) / 2;
        float halfHeight = (bottom - top) / 2;
        // Example: a 100 x 60 rect with radii 40 and 40 keeps radX at 40, clamps radY to 30, and
        // leaves straight runs of width 20 and height 0.
        if (radX > halfWidth)     // radX must not exceed half the width
            radX = halfWidth;
        if (radY > halfHeight)     // radY must not exceed half the height
            radY = halfHeight;
        
        float width = (right-left)-2*radX;
        float height = (bottom-top)-2*radY;

        // Top Right corner
        path.moveTo(right, top + radY);
        path.rQuadTo(0, -radY, -radX, -radY);

        // Top Left corner
        path.rLineTo(-width, 0);
        path.rQuadTo(-radX, 0, -radX, radY);
        
        // Left side
        path.rLineTo(0, height);
        
        // Square bottom corners and right side
        path.rLineTo(0, radY);
        path.rLineTo(width + 2 * radX, 0);
        path.rLineTo(0, -radY);
        path.rLineTo(0, -height);
        
        path.close();
        return path;

    }

    // Both radii are truncated to ints before the test. For example, an absolute radius of 0.5, or
    // a relative one that yields less than 1 pixel, draws without clipping.
    public void drawClipped(Canvas canvas, int contentWidth, int contentHeight, Runnable drawingAction) {
        int cornerRadiusX = (int) resolveRadiusX(contentWidth - paddingLeft - paddingRight);
        int cornerRadiusY = (int) resolveRadiusY(contentHeight - paddingTop - paddingBottom);

        if (cornerRadiusX > 0 && cornerRadiusY > 0) {
            RectF rect = new RectF(paddingLeft, paddingTop, contentWidth - paddingRight, contentHeight - paddingBottom);
            // The content is drawn first, directly to the canvas. The mask is applied on top of
            // it.
            drawingAction.run();

            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.BLACK);
            clearPaint.setColor(Color.BLACK);
            // The layer is composited back with DST_IN, so on restore the content keeps its alpha
            // only where the black shape drawn into the layer is opaque.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            int saveCount = canvas.saveLayer(new RectF(0, 0, contentWidth, contentHeight), clearPaint, Canvas.ALL_SAVE_FLAG);
            canvas.drawColor(Color.TRANSPARENT);
            // Only two styles exist. The first draws a full rounded rect and the second draws the
            // top-rounded path.
            if (cornerStyle == CornerStyle.RoundAllCorners) {
                canvas.drawRoundRect(rect, cornerRadiusX, cornerRadiusY, fillPaint);
            } else if (cornerStyle == CornerStyle.RoundTopCorners) {
                Path roundedPath = buildTopRoundedPath(rect, cornerRadiusX, cornerRadiusY);
                canvas.drawPath(roundedPath, fillPaint);
            }
            canvas.restoreToCount(saveCount);
        } else {
            drawingAction.run();
        }

        drawStroke(canvas, contentWidth, contentHeight);
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    // In RELATIVE mode the radius is a fraction capped at 1 and multiplied by the size. For
    // example, 0.1 on a width of 200 gives 20, and 1.5 on the same width gives 200. In ABSOLUTE
    // mode it is returned as stored.
    public float resolveRadiusX(int width) {
        float radius = getCornerRadius();
        if (radiusMode == SizeMode.RELATIVE) {
            radius = width * Math.min(1.0f, radius);
        }
        return radius;
    }

    public float resolveRadiusY(int height) {
        float radius = getCornerRadius();
        if (radiusMode == SizeMode.RELATIVE) {
            radius = height * Math.min(1.0f, radius);
        }
        return radius;
    }

    public CornerStyle getCornerStyle() {
        return cornerStyle;
    }

    // A dimension value sets a pixel radius and a plain float sets a relative one. Any other value
    // type, or a missing attribute, leaves the current radius and mode unchanged.
    public void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.RoundedClip);
        TypedValue value = new TypedValue();
        if (a.getValue(StyleAttrs.RoundedClip_cornerRadius, value)) {
            if (value.type == TypedValue.TYPE_DIMENSION) {
                setRadius(a.getDimension(StyleAttrs.RoundedClip_cornerRadius, 0), RoundedClipHelper.SizeMode.ABSOLUTE);
            } else if (value.type == TypedValue.TYPE_FLOAT) {
                setRadius(a.getFloat(StyleAttrs.RoundedClip_cornerRadius, 0), RoundedClipHelper.SizeMode.RELATIVE);
            }
        }

        // The stroke width is truncated to whole pixels. A missing width or color stays 0, which
        // turns the stroke off.
        strokeWidth = (int) a.getDimension(StyleAttrs.RoundedClip_strokeWidth, 0);
        strokeColor = a.getColor(StyleAttrs.RoundedClip_strokeColor, 0);

        // The top-only style is used only when roundTopCorners is true. Otherwise it is reset to
        // all corners.
        cornerStyle = a.getBoolean(StyleAttrs.RoundedClip_roundTopCorners, false) ? RoundedClipHelper.CornerStyle.RoundTopCorners : RoundedClipHelper.CornerStyle.RoundAllCorners;

        // The typed array is recycled last, after every value has been read from it.
        a.recycle();
    }

    // A width or color of 0 turns the stroke off in drawStroke.
    public void setStroke(int strokeWidth, int strokeColor) {
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    public void setRadius(float cornerRadius, SizeMode sizeMode) {
        this.cornerRadius = cornerRadius;
        radiusMode = sizeMode;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public enum SizeMode {
        ABSOLUTE,
        RELATIVE;
    }

    public enum CornerStyle {
        RoundAllCorners,
        RoundTopCorners
    }
}
