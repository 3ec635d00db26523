/*
 * setAvatar builds an InitialsDrawable from the name. Without a url it shows that drawable at
 * once. With a url it hands the address to Glide, using the drawable as both placeholder and error
 * image, so the letter circle stays in place until the photo arrives and whenever loading fails.
 * clear cancels the view's Glide request so that a late result cannot overwrite what is shown.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * Round avatar of a user: the photo at url, or the first letter of the name on a colored circle
 * while the photo loads or when there is none.
 */
public class AvatarView extends AppCompatImageView {

    /**
     * Indexed by the name's hash, so the same name always gets the same color.
     */
    private static final int[] COLORS = {0xFF4A90E2, 0xFF50B86C, 0xFFE2A04A, 0xFFD0584B, 0xFF8E6BC7, 0xFF3FA7A3};

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setAvatar(String name, String url) {
        Drawable initials = new InitialsDrawable(name);
        if (TextUtils.isEmpty(url)) {
            // Cancelling an earlier url load stops it from replacing the initials when it
            // finishes.
            clear();
            setImageDrawable(initials);
            return;
        }
        Glide.with(this).load(url).circleCrop().placeholder(initials).error(initials).into(this);
    }

    /** Cancels a pending load and empties the view. */
    public void clear() {
        Glide.with(this).clear(this);
        setImageDrawable(null);
    }

    private static final class InitialsDrawable extends Drawable {
        private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String letter;

        InitialsDrawable(String name) {
            String trimmed = name == null ? "" : name.trim();
            letter = trimmed.isEmpty() ? "" : trimmed.substring(0, 1).toUpperCase();
            // hashCode can be negative, so the remainder lies in -5..5 and abs maps it into 0..5.
            // For example, a hash of -7 gives -7 % 6 = -1, which is index 1. A null or empty name
            // hashes to 0 and gets the first color.
            circle.setColor(COLORS[Math.abs(trimmed.hashCode() % COLORS.length)]);
            text.setColor(0xFFFFFFFF);
            text.setTextAlign(Paint.Align.CENTER);
            text.setFakeBoldText(true);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The radius is half the smaller side. The text size equals the radius, so the letter
            // is about half the circle's height.
            float radius = Math.min(b.width(), b.height()) / 2f;
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, circle);
            text.setTextSize(radius);
            // ascent is negative, so subtracting half of descent plus ascent centres the glyph
            // vertically on the middle.
            canvas.drawText(letter, b.exactCenterX(), b.exactCenterY() - (text.descent() + text.ascent()) / 2, text);
        }

        @Override
        public void setAlpha(int alpha) {
            circle.setAlpha(alpha);
            text.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Only the circle takes the filter, and the letter stays white.
            circle.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
