package com.evsanor.pressreader.android.core.mylibrary.document

import com.evsanor.pressreader.android.core.article.IssueLayout
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue

class DocumentIssueLayout(private val document: DocumentLibraryItem) : IssueLayout() {
    override fun getLibraryItem(): DocumentLibraryItem = document

    override fun findSection(pageNumbers: MutableSet<Int>): Issue? = null

    override fun getLinkUrls(): MutableList<String> = mutableListOf()

    override fun getArticles(): MutableList<Article> = mutableListOf()

    override fun getOtherArticles(): MutableList<Article> = mutableListOf()

    override fun getPageUrls(pageIndex: Int): MutableList<String> = mutableListOf()

    override fun getIssues(): MutableList<Issue> = mutableListOf()

    /**
     * Pages count as available only once the document content is ready.
     */
    override fun hasPages(): Boolean = document.isContentReady

    override fun isSpread(): Boolean = false

    override fun isTwoPage(): Boolean = false

    override fun getCurrentIndex(): Int = 0

    override fun loadPages() {
        // The list is replaced on every call, so reloading never duplicates pages. A null format,
        // or one whose page list is null, also matches below and leaves the list empty.
        pages = mutableListOf()
        // Use the first format that does not carry an explicitly empty page list
        document.document.formats
                ?.firstOrNull { !(it?.pages?.isEmpty() ?: false) }
                ?.pages
                ?.filterNotNull()
                ?.forEach {
                    // Null page entries are skipped. Each page points back to this document and
                    // layout.
                    pages.add(DocumentPage(it).apply {
                        issue = document
                        issueLayout = this@DocumentIssueLayout
                    })
                }
    }
}
