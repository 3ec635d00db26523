/*
 * Gives a document a page-only layout: article and issue queries return fresh empty lists or null,
 * spread and two-page modes are off, and initPages builds DocumentPage objects from one format of
 * the document, pointing each back at the document and this layout.
 */
package com.evsanor.pressreader.android.core.mylibrary.document

import com.evsanor.pressreader.android.core.article.IssueLayout
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue

class DocumentIssueLayout(private val document: DocumentLibraryItem) : IssueLayout() {
    override fun getLibraryItem(): DocumentLibraryItem = document

    override fun getIssueForPages(pageNumbers: MutableSet<Int>): Issue? = null

    override fun getArticleNames(): MutableList<String> = mutableListOf()

    override fun getArticles(): MutableList<Article> = mutableListOf()

    override fun getArticleList(): MutableList<Article> = mutableListOf()

    override fun getArticleNamePage(pageIndex: Int): MutableList<String> = mutableListOf()

    override fun getIssues(): MutableList<Issue> = mutableListOf()

    /**
     * Reports the document's readiness, since the article lists are always empty.
     */
    override fun hasArticles(): Boolean = document.isReady

    fun isSpread(): Boolean = false

    fun isTwoPage(): Boolean = false

    fun getCurrentIndex(): Int = 0

    override fun initPages() {
        // A new list on each call, so calling initPages again replaces the pages rather than
        // appending.
        pages = mutableListOf()
        // Use the first format that does not carry an explicitly empty page list
        document.getDocument().formats
                ?.firstOrNull { !(it?.pages?.isEmpty() ?: false) }
                ?.pages
                ?.filterNotNull()
                ?.forEach {
                    // Null page entries were filtered out above, so each DocumentPage gets real
                    // data.
                    pages.add(DocumentPage(it).apply {
                        issue = document
                        issueLayout = this@DocumentIssueLayout
                    })
                }
    }
}
