/*
 * Wraps one Article as a list item of type 2 and holds mutable layout and display fields that
 * list-building code sets after construction. One secondary constructor fills only the card
 * Config, and the other fills the social, section and id fields; that id is what getToken returns.
 * Item ids come from the hash of the article's displayName, so two articles with the same
 * displayName share an id.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2

import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import com.evsanor.pressreader.android.reading.nativeflow.model.SocialInfo

class ArticleBlock(val article: Article) : ListItem {
    var label: String? = null
    var width: Int = 0
    var rowStart: Boolean = false
    var inCollections: Boolean = false
    var maxLines: Int = 0
    var columns: Int = 1
    var isSectionHeaderVisible: Boolean = false
    var info: Info? = null
    var config: Config? = null
    var social: SocialInfo? = null
    var section: HomeFeedSection? = null
    var id: String? = null

    /** Row state the list starts from: 1 half of a two-card row, 2 full width. */
    var state: Int = 2

    /** List view type that replaces the card's default when positive. */
    var viewType: Int = 0
    var position: Int = 0

    /**
     * True only for state 2; state 1, the half row, or any other value gives false.
     */
    val isFullWidth: Boolean
        get() = state == 2

    constructor(article: Article, config: Config) : this(article) {
        this.config = config
    }

    constructor(
        article: Article,
        social: SocialInfo?,
        section: HomeFeedSection?,
        id: String?,
    ) : this(article) {
        this.section = section
        this.id = id
        this.social = social
    }

    override fun getItemId(): Long {
        return article.displayName.hashCode().toLong()
    }

    fun getAltLayoutCount(): Int {
        return article.altLayout.number
    }

    override fun getToken(): String {
        // Throws if id is null, so only blocks given a non-null id, such as through the
        // four-argument constructor, can be asked for a token.
        return id!!
    }

    override fun getType(): Int {
        return 2
    }

    /**
     * Display state of a text card; a block without one shows collapsed.
     */
    class Info(val isExpanded: Boolean)

    data class Config(
        val hideIssueTitle: Boolean = false,
        val showIssueAuthorOrPublicationNameInsteadDate: Boolean = false,
        val hideIssueDownloadedIcon: Boolean = false,
        val alwaysShowDescription: Boolean = false,
        val hideCommentsCaption: Boolean = false,
        val hideSimilarStoriesCaption: Boolean = false,
    )
}
