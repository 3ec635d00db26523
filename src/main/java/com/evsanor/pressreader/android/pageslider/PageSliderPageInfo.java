/*
 * Describes one slider entry: a page, the page numbers it spans, and a title built from the page
 * name (or number) and section, ordered by the issue's reading direction. The selected flag is
 * true when a given page's number falls within the span.
 */
package com.evsanor.pressreader.android.pageslider;

import android.text.TextUtils;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.di.AppContainer;

class PageSliderPageInfo {

    public final String title;
    public Page page;
    public int measuredWidth;
    public boolean selected;
    /**
     * isInRange reads only the first and last entries, so this must be non-empty and its ends must
     * bound the span.
     */
    private final int[] pageNumbers;

    public PageSliderPageInfo(Page page, int[] pageNumbers) {
        this.page = page;
        this.pageNumbers = pageNumbers;

        String pageTitle = page.getName();
        if (TextUtils.isEmpty(pageTitle)) {
            pageTitle = String.valueOf(page.getNumber());
        }
        String sectionTitle;
        // A section equal to the page number carries no name, so the default section title is used
        // (for example, page 5 with section "5").
        if (!TextUtils.isEmpty(page.getSection()) && !page.getSection().equals(String.valueOf(page.getNumber()))) {
            sectionTitle = page.getSection();
        } else {
            sectionTitle = AppContainer.peekInstance().getAppContext().getString(StringIds.default_section_title);
        }
        if (page.getIssueLayout().isRightToLeft()) {
            title = sectionTitle + " " + pageTitle;
        } else {
            title = pageTitle + " " + sectionTitle;
        }
    }

    public boolean isInRange(Page p) {
        // A null page is never in range, so updateSelected(null) clears the selection.
        return p != null && p.getNumber() >= pageNumbers[0] && p.getNumber() <= pageNumbers[pageNumbers.length - 1];
    }

    public void updateSelected(Page page) {
        selected = isInRange(page);
    }

    @Override
    public String toString() {
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        return super.toString();
    }

}
