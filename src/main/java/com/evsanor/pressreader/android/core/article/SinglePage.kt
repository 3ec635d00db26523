/*
 * A placeholder Page for a single page number that fills Page's fields from that number and
 * reverses its first-page and last-page answers for right-to-left layouts.
 */
package com.evsanor.pressreader.android.core.article

class SinglePage(private val pageNumber: Int, issueLayout: IssueLayout, layoutRect: PageRegion) : Page() {
    init {
        number = pageNumber
        name = pageNumber.toString()
        section = number.toString()
        this.issueLayout = issueLayout
        bounds = layoutRect
        indexes = intArrayOf(100)
    }

    override fun isPlaceholder(): Boolean = true
    override fun isFirstPage(): Boolean = if (issueLayout.isRightToLeft()) pageNumber != 0 else pageNumber == 0
    override fun isLastPage(): Boolean = if (issueLayout.isRightToLeft()) number == 0 else number != 0

    /**
     * Page 0 commits current page 1, and any other number commits number - 1, so page 5 stores 4.
     */
    override fun commitNumber() {
        if (number == 0) {
            issueLayout.libraryItem.setCurrentPage(1)
        } else {
            issueLayout.libraryItem.setCurrentPage(number - 1)
        }
    }
}
