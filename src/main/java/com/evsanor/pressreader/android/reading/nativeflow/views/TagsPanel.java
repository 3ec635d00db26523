/*
 * Shows a list of tag names as a flowing run of TextViews that wraps onto at most lineCount rows,
 * with an optional cap on how many tags are shown. setTags and the style setters only store state
 * and request a layout. onMeasure does the real work: it reuses existing children in order, takes
 * more views from a recycle pool or creates them, sets each text, measures it, fixes its
 * LayoutParams to the measured size and recycles views that do not fit or are left over. onLayout
 * then places the children from those LayoutParams. When the panel is clickable, each tag's text
 * carries a ClickableTagSpan that forwards clicks to the TagClickListener.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.StyleAttrs;
import com.evsanor.pressreader.android.core.article.Tag;
import com.evsanor.pressreader.android.view.LinkColorSpan;

import java.util.ArrayList;
import java.util.List;

public class TagsPanel extends ViewGroup {
    public interface TagClickListener {
        void onTagClick(Tag tag);
    }

    private List<Tag> tags;
    /**
     * Pool of TextViews removed from the panel; getUnusedTextView takes from its front before
     * creating new views.
     */
    private List<TextView> recycledViews = new ArrayList<>();
    private Drawable tagBackground;

    private float explicitTextSize;
    private Typeface fontStyle;
    private ColorStateList explicitTextColor;
    /**
     * Most rows of tags to show; a tag that would start a further row is dropped, together with
     * every tag after it.
     */
    private int lineCount = 1;
    /**
     * Zero means no cap on the number of tags.
     */
    private int maxTagCount = 0;

    private TagClickListener listener;

    private int rowSpacing;
    private int tagSpacing;
    protected int topPadding;
    protected int bottomPadding;
    private boolean showSeparator;

    /**
     * No style attributes are read here, so separators stay off (the boolean field defaults to
     * false), spacing is 0 and one row is shown.
     */
    public TagsPanel(Context context) {
        super(context);
    }

    /**
     * Each attribute falls back to the field's value at that point: 0 for spacings and paddings,
     * one row, no tag cap, separators on, and no background when the attribute is absent.
     */
    public TagsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray arr = context.obtainStyledAttributes(attrs, StyleAttrs.tagsPanel);

        rowSpacing = arr.getDimensionPixelOffset(StyleAttrs.tagsPanelRowSpacing, rowSpacing);
        tagSpacing = arr.getDimensionPixelOffset(StyleAttrs.tagsPanelTagSpacing, tagSpacing);
        topPadding = arr.getDimensionPixelOffset(StyleAttrs.tagsPanelTagTopPadding, topPadding);
        bottomPadding = arr.getDimensionPixelOffset(StyleAttrs.tagsPanelTagBottomPadding, bottomPadding);
        lineCount = arr.getInteger(StyleAttrs.tagsPanelLineCount, lineCount);
        maxTagCount = arr.getInteger(StyleAttrs.tagsPanelMaxTagCount, maxTagCount);
        showSeparator = arr.getBoolean(StyleAttrs.tagsPanelShowSeparator, true);
        tagBackground = arr.getDrawable(StyleAttrs.tagsPanelTagBackground);

        // The TypedArray must be recycled once all values are read.
        arr.recycle();
    }

    /**
     * Reuses the first ClickableTagSpan on the previous text when that text is a SpannableString,
     * and otherwise makes a new span; either way the span gets the current colors and a click
     * action bound to this tag.
     */
    private SpannableStringBuilder buildSpannable(final Tag tag, boolean showSeparator, CharSequence textToReuse, String tagStr) {
        ClickableTagSpan span = null;
        if (textToReuse instanceof SpannableString) {
            SpannableString spannable = (SpannableString) textToReuse;
            ClickableTagSpan[] spaned = spannable.getSpans(0, spannable.length(), ClickableTagSpan.class);
            if (spaned.length > 0) {
                span = spaned[0];
            }
        }

        if (span == null) {
            span = new ClickableTagSpan();
        }

        span.setLinkColors(getTextColor());
        span.setAction(() -> notifyTagClick(tag));

        SpannableStringBuilder builder = new SpannableStringBuilder(tagStr);
        // Starting at 3 skips the three-character " · " prefix, so only the name itself is
        // clickable.
        builder.setSpan(span, showSeparator ? 3 : 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    private CharSequence buildText(Tag tag, boolean showSeparator, CharSequence textToReuse, String tagString) {
        // A panel that is not clickable gets plain text, so no span or click action is attached.
        return isClickable() ? buildSpannable(tag, showSeparator, textToReuse, tagString) : tagString;
    }

    private void notifyTagClick(Tag tag) {
        if (listener != null) {
            listener.onTagClick(tag);
        }
    }

    /**
     * E.g. 5 tags give 3 with maxTagCount 3 and 5 with maxTagCount 0; null tags give 0.
     */
    private int getRenderTagCount() {
        int tagCount = tags != null ? tags.size() : 0;
        return maxTagCount != 0 ? Math.min(maxTagCount, tagCount) : tagCount;
    }

    private ColorStateList getTextColor() {
        return explicitTextColor != null ? explicitTextColor : ColorStateList.valueOf(ContextCompat.getColor(getContext(), ColorIds.tagText));
    }

    private void recycleView(TextView view) {
        recycledViews.add(view);
        // removeViewInLayout detaches the view without requesting a new layout, which matters
        // because this runs inside onMeasure.
        removeViewInLayout(view);
    }

    private void updateSpanColor(Spanned spannable) {
        ClickableTagSpan[] spanned = spannable.getSpans(0, spannable.length(), ClickableTagSpan.class);
        if (spanned.length > 0) {
            ClickableTagSpan span = spanned[0];
            span.setLinkColors(getTextColor());
        }
    }

    /**
     * Text size is overridden only when it is positive, so otherwise a view keeps the 14sp set in
     * createTagView. The view gets only the default color of the list, while spans get the whole
     * list.
     */
    void applyStyle(TextView tagText) {
        if (explicitTextSize > 0.0f) {
            tagText.setTextSize(TypedValue.COMPLEX_UNIT_PX, explicitTextSize);
        }

        tagText.setTextColor(getTextColor().getDefaultColor());
        tagText.setTypeface(fontStyle);
    }

    protected TextView createTagView() {
        TextView tagText = new TextView(getContext());
        // 0 is the automatic setting for importance to accessibility.
        androidx.core.view.ViewCompat.setImportantForAccessibility(tagText, 0);

        tagText.setPadding(0, topPadding, 0, bottomPadding);
        tagText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        tagText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tagText.setTypeface(fontStyle);
        tagText.setTextColor(getTextColor().getDefaultColor());
        tagText.setEllipsize(TextUtils.TruncateAt.END);
        // A transparent highlight stops a tapped link from being painted with the selection color.
        tagText.setHighlightColor(0);

        if (tagBackground != null) {
            // Each tag gets its own mutated copy of the background, so a state change on one tag
            // does not show on others that share the constant state.
            tagText.setBackground(tagBackground.getConstantState().newDrawable().mutate());
        }

        return tagText;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public TextView getUnusedTextView() {
        final TextView finalTagText;
        if (recycledViews.size() > 0) {
            finalTagText = recycledViews.remove(0);
        } else {
            finalTagText = createTagView();
        }

        // Views taken from the pool are restyled too, because the style settings may have changed
        // since the views were made.
        applyStyle(finalTagText);

        return finalTagText;
    }

    /**
     * Places children left to right at the sizes onMeasure stored in their LayoutParams, and
     * starts a new row when the next child would pass the right padding edge. Once lineCount rows
     * are used, the method returns and later children are not laid out.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int leftPadding = getPaddingLeft();
        // This is the x of the right padding edge in local coordinates, compared with childLeft,
        // which already includes the left padding.
        int maxWidth = (right - left) - getPaddingRight();
        int childTop = getPaddingTop();
        int childLeft = leftPadding;
        int rowSize = 0;
        int lineCount = 0;

        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            View child = getChildAt(childIndex);

            int width = child.getLayoutParams().width;
            int height = child.getLayoutParams().height;

            rowSize = Math.max(rowSize, height);

            if (childLeft + width > maxWidth) {
                lineCount++;

                if (lineCount >= this.lineCount) {
                    return;
                }

                childTop += rowSize + rowSpacing;
                childLeft = leftPadding;

                rowSize = 0;
            }

            child.layout(childLeft, childTop, childLeft + width, childTop + height);

            childLeft += width + tagSpacing;
        }
    }

    /**
     * Measures the tags in order, reusing the current children first, and decides which ones fit.
     * It also adds and removes child views, and it must run before onLayout reads their
     * LayoutParams.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The children are copied first because adding and removing views below changes
        // getChildCount and the child indexes.
        final TextView[] childsBuffer;
        {
            int childCount = getChildCount();
            childsBuffer = new TextView[childCount];
            for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
                childsBuffer[childIndex] = (TextView) getChildAt(childIndex);
            }
        }

        int size = MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = size - getPaddingLeft() - getPaddingRight();
        int tagCount = getRenderTagCount();
        int tagTextViewIndex = 0;

        int rowWidth = maxWidth;
        int rowIndex = 0;
        int maxRowHeight = 0;
        int sumTagHeight = 0;
        int minRowWidth = maxWidth;

        if (maxWidth > 0 && tagCount > 0) {
            for (int tagIndex = 0; tagIndex < tagCount; tagIndex++) {
                final TextView tagText;
                final Tag tag = tags.get(tagIndex);

                if (tagTextViewIndex < childsBuffer.length) {
                    tagText = childsBuffer[tagTextViewIndex];
                    // Nulling the slot marks the view as used; any view still in the buffer after
                    // the loop is recycled.
                    childsBuffer[tagTextViewIndex++] = null;
                    applyStyle(tagText);
                } else {
                    tagText = getUnusedTextView();
                    // addViewInLayout adds the view without another layout request during
                    // measuring.
                    addViewInLayout(tagText, -1, generateDefaultLayoutParams(), true);
                }

                boolean showSeparator = this.showSeparator && tagIndex != 0;

                CharSequence textToReuse = tagText.getText();
                String tagString = tag.getName();

                if (showSeparator) {
                    tagString = " \u00b7 " + tagString;
                }

                // The text is rebuilt only when the string differs; the same string keeps its
                // spans and only refreshes their color.
                if (textToReuse == null || !tagString.equals(textToReuse.toString())) {
                    tagText.setText(buildText(tag, showSeparator, textToReuse, tagString));
                    tagText.setMovementMethod(isClickable() ? LinkMovementMethod.getInstance() : null);

                    ViewGroup.LayoutParams layoutParams = tagText.getLayoutParams();
                    // A reused view still has LayoutParams fixed to its old measured size, so they
                    // are reset to WRAP_CONTENT before the view is measured with new text.
                    if (layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        tagText.requestLayout();
                    }
                } else if (textToReuse instanceof Spanned) {
                    // the text is the same, but the color state may have changed
                    updateSpanColor((Spanned) textToReuse);
                }

                // 0x80000000 is MeasureSpec.AT_MOST, so a tag is never wider than the row, and its
                // height is unbounded.
                tagText.measure(MeasureSpec.makeMeasureSpec(maxWidth, 0x80000000), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                int textWidth = tagText.getMeasuredWidth();
                // Spacing is counted before every tag except the first, including the first tag of
                // each new row.
                textWidth += tagIndex == 0 ? 0 : tagSpacing;

                // Example: width 300, spacing 10, tags 120, 100 and 90 wide: 300-120 leaves 180,
                // 180-110 leaves 70, and 100 does not fit, so a second row starts or, with
                // lineCount 1, the view is recycled and the loop ends.
                if (rowWidth < textWidth) {
                    int nextRowIndex = rowIndex + 1;
                    if (nextRowIndex >= lineCount) {
                        recycleView(tagText);
                        break;
                    }

                    sumTagHeight += maxRowHeight;
                    maxRowHeight = 0;
                    rowWidth = maxWidth;
                    rowIndex = nextRowIndex;
                }

                maxRowHeight = Math.max(maxRowHeight, tagText.getMeasuredHeight());

                // Fixed LayoutParams carry the measured size over to onLayout.
                tagText.setLayoutParams(new ViewGroup.LayoutParams(tagText.getMeasuredWidth(), tagText.getMeasuredHeight()));

                rowWidth = rowWidth - textWidth;

                // The smallest remainder over all rows gives the width used by the widest row.
                minRowWidth = Math.min(minRowWidth, rowWidth);
            }

            // Height is the tallest tag of each row, plus spacing between rows, plus vertical
            // padding; e.g. two rows of 40 with spacing 8 and no padding give 88.
            sumTagHeight += maxRowHeight + rowIndex * rowSpacing + getPaddingTop() + getPaddingBottom();
        }

        // Width is the widest row plus horizontal padding. With no tags or no room it is just the
        // padding and the height is 0; the height spec is never consulted.
        setMeasuredDimension(size - minRowWidth, sumTagHeight);

        for (TextView noUsedView : childsBuffer) {
            if (noUsedView != null) {
                recycleView(noUsedView);
            }
        }
    }

    public void setExplicitTextColor(ColorStateList explicitTextColor) {
        // An equal non-null list skips the relayout; null always triggers one.
        if (explicitTextColor != null && explicitTextColor.equals(this.explicitTextColor)) return;

        this.explicitTextColor = explicitTextColor;

        requestLayout();
    }

    public void setExplicitTextSize(float textSize) {
        // As in the other setters, an unchanged value returns early so no needless layout pass is
        // requested.
        if (explicitTextSize == textSize) return;

        explicitTextSize = textSize;

        requestLayout();
    }

    public void setFontStyle(Typeface value) {
        if (fontStyle == value) return;

        fontStyle = value;
        requestLayout();
    }

    public void setLineCount(int value) {
        if (lineCount == value) return;

        lineCount = value;
        requestLayout();
    }

    public void setListener(TagClickListener value) {
        // No layout is needed, because spans call notifyTagClick, which reads this field at click
        // time.
        listener = value;
    }

    public void setMaxTagCount(int value) {
        if (maxTagCount == value) return;

        maxTagCount = value;
        requestLayout();
    }

    public void setTags(List<Tag> value) {
        // The list is kept by reference and read again on each measure pass; unlike the other
        // setters, there is no equality check.
        tags = value;

        requestLayout();
    }

    /**
     * An inner class, so that updateDrawState can read the panel's tagBackground.
     */
    private class ClickableTagSpan extends LinkColorSpan {
        private Runnable action;

        public void setAction(Runnable action) {
            this.action = action;
        }

        @Override
        public void onClick(View widget) {
            if (action != null) {
                action.run();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);

            // Tags drawn on a background lose the link underline.
            if (tagBackground != null) {
                ds.setUnderlineText(false);
            }
        }
    }
}
