/*
 * Renders one two-page spread in the slider. It binds each side's PageSliderPageView and shows
 * highlight bars on sides that belong to the current page's spread and section. It places section
 * labels by reading direction, and when both pages share a section and at least one side label
 * would show, a single centred title replaces the side labels. bindTitle sets a label's text,
 * gravity and ellipsis from the page's section and the issue's direction.
 */
package com.evsanor.pressreader.android.pageslider;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.newspaperview.ViewIds;

class PageSliderViewHolder extends RecyclerView.ViewHolder {

    public final TextView leftTitle;
    public final TextView rightTitle;
    public final TextView centerTitle;
    public PageSliderPageView leftPage;
    public PageSliderPageView rightPage;
    public View leftHighlight;
    public View rightHighlight;
    /**
     * Blank views may be missing from the layout, so every use checks for null.
     */
    public View leftBlank;
    public View rightBlank;
    public PageSliderItem item;

    public PageSliderViewHolder(View itemView) {
        super(itemView);
        leftTitle = itemView.findViewById(ViewIds.left_title);
        rightTitle = itemView.findViewById(ViewIds.right_title);
        centerTitle = itemView.findViewById(ViewIds.center_title);
        leftPage = itemView.findViewById(ViewIds.left_page);
        rightPage = itemView.findViewById(ViewIds.right_page);
        leftHighlight = itemView.findViewById(ViewIds.left_highlight);
        rightHighlight = itemView.findViewById(ViewIds.right_highlight);
        leftBlank = itemView.findViewById(ViewIds.left_blank);
        rightBlank = itemView.findViewById(ViewIds.right_blank);
    }

    public void bind(PageSliderController model, PageSliderItem pageItem, Page currentPage) {
        item = pageItem;
        // Holders are reused, so alphas and the centre text are reset to clear values left by a
        // previous spread.
        leftTitle.setAlpha(1f);
        rightTitle.setAlpha(1f);
        centerTitle.setAlpha(1f);
        centerTitle.setText("");

        leftPage.bind(model, item.leftPage, currentPage);
        rightPage.bind(model, item.rightPage, currentPage);
        // Looked up once and shared by both highlight checks.
        final PageSliderPageInfo item = model.findPageSpread(currentPage);

        // Highlights the left page only if it shares currentPage's section, sits in the same
        // spread object (reference compare), and the page before it is in that section too. The left
        // page's section must be non-null here.
        if (pageItem.leftPage != null && currentPage != null && pageItem.leftPage.getSection().equals(currentPage.getSection()) && model.findPageSpread(pageItem.leftPage) == item && pageItem.leftPage.getPrecedingPage() != null && !TextUtils.isEmpty(pageItem.leftPage.getPrecedingPage().getSection()) && pageItem.leftPage.getPrecedingPage().getSection().equals(currentPage.getSection())) {
            leftHighlight.setVisibility(View.VISIBLE);
            // Blank and highlight toggle opposite each other, so on a side that has a blank view
            // exactly one of the two is visible.
            if (leftBlank != null)
                leftBlank.setVisibility(View.INVISIBLE);
        } else {
            leftHighlight.setVisibility(View.INVISIBLE);
            if (leftBlank != null) {
                leftBlank.setVisibility(View.VISIBLE);
            }
        }

        // Mirrors the left-page rule, but checks the following page instead of the preceding one.
        if (pageItem.rightPage != null && currentPage != null && pageItem.rightPage.getSection().equals(currentPage.getSection()) && model.findPageSpread(pageItem.rightPage) == item && pageItem.rightPage.getFollowingPage() != null && !TextUtils.isEmpty(pageItem.rightPage.getFollowingPage().getSection()) && pageItem.rightPage.getFollowingPage().getSection().equals(currentPage.getSection())) {
            rightHighlight.setVisibility(View.VISIBLE);
            if (rightBlank != null) {
                rightBlank.setVisibility(View.INVISIBLE);
            }
        } else {
            rightHighlight.setVisibility(View.INVISIBLE);
            if (rightBlank != null) {
                rightBlank.setVisibility(View.VISIBLE);
            }
        }

        // Side labels are set first because the centre-title test below reads their visibility.
        bindPageLabel(this.item.leftPage, leftTitle);
        bindPageLabel(this.item.rightPage, rightTitle);

        // Sections are compared with equals, so both pages need non-null sections; the left page
        // supplies the shared title.
        if (this.item.leftPage != null && this.item.rightPage != null && this.item.leftPage.getSection().equals(this.item.rightPage.getSection()) && (leftTitle.getVisibility() == View.VISIBLE || rightTitle.getVisibility() == View.VISIBLE)) {
            bindTitle(this.item.leftPage, centerTitle);
            centerTitle.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the side labels' space in the layout.
            leftTitle.setVisibility(View.INVISIBLE);
            rightTitle.setVisibility(View.INVISIBLE);
        } else {
            centerTitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The label is hidden on phones, for a missing page, and when the section is just the page
     * number (page 5 with section "5"). Otherwise it shows only on the first page of a same-section
     * run in reading order, or on the last one for right-to-left issues.
     */
    protected void bindPageLabel(Page page, TextView label) {
        // The check compares text, so section "05" on page 5 still gets a label.
        if (!DisplayUtils.isTablet() || page == null || String.valueOf(page.getNumber()).equals(page.getSection())) {
            label.setVisibility(View.INVISIBLE);
        } else {
            bindTitle(page, label);
            Page comparable = null;
            if (page.getIssueLayout().isRightToLeft()) {
                comparable = page.getFollowingPage();
            } else {
                comparable = page.getPrecedingPage();
            }
            // The neighbour's section must be non-null. For example, with left-to-right pages 3
            // and 4 in section Sports, page 4's preceding page 3 matches, so only page 3 shows its
            // label.
            if (comparable != null && comparable.getSection().equals(page.getSection())) {
                label.setVisibility(View.INVISIBLE);
            } else {
                label.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Right-to-left issues get right gravity and start ellipsis, unless the section contains a
     * right-to-left letter, in which case it ellipsizes at the end. Left-to-right issues get no
     * gravity and end ellipsis. The page's section must be non-null.
     */
    public static void bindTitle(Page page, TextView title) {
        TextUtils.TruncateAt truncateAt = page.getIssueLayout().isRightToLeft() ? TextUtils.TruncateAt.START : TextUtils.TruncateAt.END;
        boolean rtl = page.getIssueLayout().isRightToLeft();
        int gravity = Gravity.NO_GRAVITY;
        if (rtl) {
            gravity = Gravity.RIGHT;
        }
        String label = page.getSection();
        if (page.getIssueLayout().isRightToLeft()) {
            boolean isRtl = false;
            // Stops at the first strong right-to-left character; digits, spaces and other weak or
            // neutral characters do not count.
            for (int i = 0; i < label.length(); i++) {
                byte type = Character.getDirectionality(label.charAt(i));
                if (type == Character.DIRECTIONALITY_RIGHT_TO_LEFT || type == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
                        type == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING || type == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                    isRtl = true;
                    // if the text contains a right-to-left letter (for example, Hebrew), ellipsize at the end
                    truncateAt = TextUtils.TruncateAt.END;
                }
                if (isRtl) {
                    break;
                }
            }
        }
        // Setting gravity and ellipsis only when they change skips extra layout work when a reused
        // label already matches.
        if (title.getGravity() != gravity) {
            title.setGravity(gravity);
        }
        if (!truncateAt.equals(title.getEllipsize())) {
            title.setEllipsize(truncateAt);
        }
        title.setText(label);
    }

}
