/*
 * Turns one issue XML item into IssueData for the radio player. parseIssue looks up the newspaper
 * by cid once and copies issue attributes into the result. It records one RadioPage per page,
 * keyed by page number. It then builds a RadioArticle for each article node, passing each the
 * newspaper and issue date, and groups the articles by section, dropping empty sections.
 */
package com.evsanor.pressreader.android.radio.parser

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao
import com.evsanor.pressreader.android.util.xml.XmlNode
import com.evsanor.pressreader.android.radio.model.IssueData
import com.evsanor.pressreader.android.radio.model.RadioArticle
import com.evsanor.pressreader.android.radio.model.RadioPage
import com.evsanor.pressreader.android.radio.model.RadioSection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RadioIssueParser(private val newspaperProvider: NewspaperDao) {

    fun parseIssue(item: XmlNode, cid: String, issueDate: Date, service: Service?): IssueData {
        val newspaper = newspaperProvider.findByCid(cid)
        val result = IssueData.create()
        val issueElement = item.getChild("issue")
        result.service = service
        // The saved listening position is keyed on the title (issue_id); the library path sets the
        // issue id there, and an issue fetched by cid and date takes the app's cid + yyyyMMdd key.
        result.title = cid + SimpleDateFormat("yyyyMMdd", Locale.US).format(issueDate)
        result.totalPages = issueElement.getAttribute("free-play-duration").toInt()
        result.pageNumber = issueElement.getAttribute("free-articles").toInt()
        result.downloaded = issueElement.getAttribute("vote-disabled") == "1"

        // The two %s slots are filled in order with height, then page; they are joined with &, so
        // the base value is expected to carry a query string already.
        result.urlPattern = item.getChild("page-image-url").value + "&height=%s&page=%s"

        for (pageElement in item.getChild("pages").children) {
            // A repeated page number overwrites the earlier page.
            result.pageStates.put(pageElement.getAttribute("page-number").toInt(),
                    RadioPage(pageElement.getAttribute("page-number"), pageElement.getAttribute("page-name"),
                            pageElement.getAttribute("page-width").toInt(), pageElement.getAttribute("page-height").toInt()))
        }

        for (sectionNode in item.getChild("sections").children) {
            // A bad attribute in any article makes the RadioArticle constructor throw, which fails
            // the whole parse.
            val articles = sectionNode.getChild("articles").children.map { RadioArticle(it, newspaper, issueDate)}
            val section = RadioSection(sectionNode.getAttribute("name"), articles)
            // Add only sections with articles
            if (articles.isNotEmpty()) {
                result.sections.add(section)
            }

        }
        return result
    }
}
