package com.evsanor.pressreader.android.core.article

class SinglePage(private val pageNumber: Int, issueLayout: IssueLayout2, layoutRect: Region2) : Page() {
    /**
     * Number, name and section all come from pageNumber, e.g. 3 gives name "3" and section "3".
     */
    init {
        number = pageNumber
        name = pageNumber.toString()
        section = number.toString()
        this.issueLayout = issueLayout
        bounds = layoutRect
        indexes = intArrayOf(100)
    }

    override fun isPlaceholder(): Boolean = true
    override fun isFirstPage(): Boolean = if (issueLayout.isReversed()) pageNumber != 0 else pageNumber == 0
    override fun isLastPage(): Boolean = if (issueLayout.isReversed()) number == 0 else number != 0

    /**
     * Page 0 selects page 1; any other page selects the one before it, e.g. 5 selects 4.
     */
    override fun commitNumber() {
        if (number == 0) {
            issueLayout.navigator().selectPage(1)
        } else {
            issueLayout.navigator().selectPage(number - 1)
        }
    }
}
