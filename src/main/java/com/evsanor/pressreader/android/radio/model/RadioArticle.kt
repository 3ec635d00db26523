/*
 * Holds one article in the form the radio player uses, built either from an issue XML node or from
 * an already loaded Article. The XML constructor reads its values from the node's attributes,
 * takes the newspaper title and masthead from the passed Publication, and leaves sourceArticle
 * null. The Article constructor maps fields of the loaded article and keeps it in sourceArticle,
 * so a null sourceArticle means the XML path built the instance.
 */
package com.evsanor.pressreader.android.radio.model

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.PageRegion
import com.evsanor.pressreader.android.core.catalog.ImageInfo.ImageUrls
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.util.xml.XmlNode
import java.util.Date

class RadioArticle {
    val articleId: String
    val articleIdLong: String
    val articleKey: String
    val title: String
    val bounds: PageRegion
    val audioUrl: String
    var sectionTitle: String? = null
    val pictureUrl: String
    val pictureRect: Rect?
    val userVote: Int
    val likeVotes: Int
    val hateVotes: Int
    val pageNumber: Int
    val regionId: String
    val newspaperTitle: String
    val imageUrl: String?
    var image: Bitmap? = null
        private set
    val issueDate: Date?
    val sourceArticle: Article?

    internal constructor(xmlNode: XmlNode, newspaper: Publication?, issueDate: Date) {
        articleId = xmlNode.getAttribute("article-id")
        articleIdLong = xmlNode.getAttribute("article-id-long")
        articleKey = xmlNode.getAttribute("article-key")
        title = xmlNode.getAttribute("title")
        bounds =
                PageRegion(xmlNode.getAttribute("article-x"),
                        xmlNode.getAttribute("article-y"),
                        xmlNode.getAttribute("article-width"),
                        xmlNode.getAttribute("article-height"))
        audioUrl = xmlNode.getAttribute("article-audio-url")
        pictureUrl = xmlNode.getAttribute("picture-url") ?: ""
        // pictureRect is set only when both picture-width and picture-height are present; it
        // starts at the origin, so only its size matters.
        if (xmlNode.getAttribute("picture-width") != null
                && xmlNode.getAttribute("picture-height") != null) {
            pictureRect = Rect(0, 0,
                    xmlNode.getAttribute("picture-width").toInt(),
                    xmlNode.getAttribute("picture-height").toInt())
        } else {
            pictureRect = null
        }
        // A non-numeric value here makes toInt throw NumberFormatException, so the article is not
        // built.
        this.userVote = xmlNode.getAttribute("user-vote").toInt()
        this.likeVotes = xmlNode.getAttribute("like-it-votes").toInt()
        this.hateVotes = xmlNode.getAttribute("hate-it-votes").toInt()
        pageNumber = xmlNode.getAttribute("page-number").toInt()
        // On this path regionId holds the same attribute as articleIdLong.
        regionId = xmlNode.getAttribute("article-id-long")
        newspaperTitle = newspaper?.title ?: ""
        // blockingGet waits on the calling thread for the URL, so this constructor blocks; the URL
        // is null when there is no newspaper or masthead.
        imageUrl = newspaper?.masthead?.let { ImageUrls.buildPngUrl(it.whiteImageId, DisplayUtils.dpToPx(24)).blockingGet() }
        this.issueDate = issueDate
        sourceArticle = null
    }

    @SuppressLint("CheckResult")
    internal constructor(fileNamePrefix: String?, article: Article) {
        // Falls back to the display name (the long article id) when the article has no url.
        this.articleId = article.url ?: article.displayName
        this.articleKey = article.displayName
        this.articleIdLong = article.displayName
        title = article.lead?.text ?: ""
        val rect = article.getBounds(true)
        // Without bounds the region is all zeros and pictureRect is null; otherwise pictureRect
        // takes the bounds' size at the origin.
        this.bounds = if (rect != null) PageRegion(rect.left, rect.top, rect.width(), rect.height()) else PageRegion(0, 0, 0, 0)
        this.pictureRect = if (rect != null) Rect(0, 0, rect.width(), rect.height()) else null
        // A null prefix leaves audioUrl empty.
        this.audioUrl = if (fileNamePrefix == null) "" else fileNamePrefix + this.articleId + "$" +
                article.kicker + "_" + article.kicker + ".mp3"
        // Uses the primary block, then the largest block, then an empty url.
        this.pictureUrl = (article.primaryBlock ?: article.findLargestBlock())?.url ?: ""
        this.userVote = article.spanX
        this.likeVotes = article.spanY
        this.hateVotes = article.spanZ
        pageNumber = article.altLayout?.number ?: 0
        regionId = article.name
        sourceArticle = article
        newspaperTitle = article.source?.title ?: ""
        sectionTitle = article.sectionName
        imageUrl = article.source?.getWhiteMastheadUrl(DisplayUtils.dpToPx(24))
        // A source whose date is null yields null without falling back to the author's created
        // date.
        issueDate = if (article.source != null) article.source?.date else if (article.author != null) article.author.created else null
    }
}
