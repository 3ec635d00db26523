/*
 * A clickable text span that draws its text in the default color of a color state list it is
 * given. updateDrawState lets the base span style the paint first, then replaces only the color
 * with that stored value.
 */
package com.evsanor.pressreader.android.view;

import android.content.res.ColorStateList;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class LinkColorSpan extends ClickableSpan {
    /**
     * Holds 0, which draws as fully transparent text, until a non-null list is set. Passing null
     * afterwards clears the list but keeps the last color.
     */
    private int linkColor;
    private ColorStateList linkColors;

    public void setLinkColors(ColorStateList linkColors) {
        // An equal list changes nothing, so the stored color is not read again.
        if (linkColors != null && linkColors.equals(this.linkColors)) {
            return;
        }
        this.linkColors = linkColors;
        if (this.linkColors != null) {
            linkColor = this.linkColors.getDefaultColor();
        }
    }


    @Override
    public void updateDrawState(TextPaint textPaint) {
        // The base call applies the standard link styling, such as the underline, before the color
        // is replaced.
        super.updateDrawState(textPaint);
        textPaint.setColor(linkColor);
    }
}
