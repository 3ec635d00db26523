/*
 * Binds one ArticleBlock into an inflated article card: headline, description, top image, comment
 * and like counters, tags, a source or author header, and an extra slot that shows social data, a
 * verified comment or a section header. bindModel stores the service and calls bindCard. bindCard
 * clears the image, runs bindArticleState for the text, counters and header, wires the clicks,
 * picks and loads the top image, and sets the save icon. bindModel then fills the extra slot and
 * finally calls the onBound callback. The tag of extraContainer remembers the last SocialInfo or
 * HomeFeedSection bound there, so rebinding an equal value is skipped. Every view except title is
 * nullable and each use is guarded, so a layout without some of these views still binds.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.MutableRef
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.ImageBlock
import com.evsanor.pressreader.android.core.article.DecoratedBlock
import com.evsanor.pressreader.android.core.glide.util.GlideRequestCleaner
import com.evsanor.pressreader.android.core.glide.util.GlideModels
import com.evsanor.pressreader.android.core.glide.transform.VideoLogoTransformation
import com.evsanor.pressreader.android.core.glide.transform.TopCropInsideTransformation
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.utils.ArticleUtils
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.ui.util.SingleClickListener
import com.evsanor.pressreader.android.ui.util.TextViewUtils
import com.evsanor.pressreader.android.navigation.NavigationBarManager
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import com.evsanor.pressreader.android.reading.nativeflow.model.SocialInfo
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.CommentThreadAdapter
import com.evsanor.pressreader.android.reading.nativeflow.views.SocialInfoBookmark
import com.evsanor.pressreader.android.reading.nativeflow.views.TagsPanel
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.nativeflow.views.TextStyles
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController.ViewMode
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.view.AvatarView
import pdf.odyssey.PdfDocumentController
import java.util.Locale

/**
 * Holds an article block with category, header, lead text, preview image / comment / post author / bookmark etc
 */
open class ArticleCardHolder protected constructor(container: View) : FlowItemHolder<ArticleBlock>(container) {
    companion object FACTORY {
        /**
         * group must be non-null because of the !! operator. The card is inflated against it for
         * layout params but not attached, which leaves attaching to the caller.
         */
        fun create(group: ViewGroup?): ArticleCardHolder {
            val view = LayoutInflater.from(group!!.context)
                    .inflate(R.layout.article_card, group, false)
            return ArticleCardHolder(view)
        }
    }

    /**
     * Null until the first bindModel call. bindExtraCard reads it at bind time for the reply
     * avatar and at click time for the access check.
     */
    private var service: Service? = null
    /**
     * Captured once at construction from the app container. bindComments and bindLikes use its
     * feature flags.
     */
    private val appConfiguration = AppContainer.peekInstance().coreServices

    /**
     * Assigned in bindArticleState. Click listeners read it when the click happens, so they act on
     * the block bound most recently. bindBookmarks writes inCollections on it.
     */
    var currentModel: ArticleBlock? = null
        private set
    private val imagePlaceholder: View? = container.findViewById(R.id.image_placeholder)
    val title = container.findViewById<View>(R.id.title) as TextView
    val description: TextView? = container.findViewById(R.id.description)
    private val saveIcon: ImageView? = container.findViewById(R.id.save_icon)
    val articleImage: ImageView? = container.findViewById(R.id.article_image)
    /**
     * When the layout has no separate frame, the image view itself stands in, so hiding the frame
     * hides the image.
     */
    private val imageFrame: View? = container.findViewById(R.id.image_frame) ?: articleImage
    val sourceName: TextView? = container.findViewById(R.id.source_name)
    val tagsPanel: TagsPanel? = container.findViewById(R.id.tags_panel)
    private val dateText: TextView? = container.findViewById(R.id.date)
    private val commentCount: TextView? = container.findViewById(R.id.comment_count)
    private val likeCount: TextView? = container.findViewById(R.id.like_count)
    private val commentsLabel: TextView? = container.findViewById(R.id.comments_label)
    private val likesLabel: TextView? = container.findViewById(R.id.likes_label)
    private val extraContainer: ViewGroup? = container.findViewById(R.id.extra_container)
    val actionButton: ImageView? = container.findViewById(R.id.action_button)
    private val sectionHeader: View? = container.findViewById(R.id.section_header)
    val sectionLabel: TextView? = container.findViewById(R.id.section_label)
    /**
     * Created in code, not looked up in the layout. The same instance is added to extraContainer
     * whenever a bookmark comment is shown.
     */
    private val bookmarkView = SocialInfoBookmark(container.context)
    private val sectionIcon: ImageView? = container.findViewById(R.id.section_icon)
    private val avatarView: AvatarView? = container.findViewById(R.id.avatar)
    private val footerAnchor: View? = container.findViewById<View>(R.id.footer_anchor)
    private val footerView: View? = container.findViewById<View>(R.id.footer)

    /**
     * Starts as a no-op and runs as the last step of bindModel.
     */
    private var onBound: (ArticleCardHolder) -> Unit = {}

    /**
     * Inflated once per holder with extraContainer as the parent for layout params, but not
     * attached. bindExtraCard adds its itemView to extraContainer on each use.
     */
    private val innerHolder: CommentThreadAdapter.CommentViewHolder = CommentThreadAdapter.CommentViewHolder(
            LayoutInflater
                    .from(container.context)
                    .inflate(R.layout.comment_card, extraContainer, false)
    )

    /**
     * Replaces any earlier callback, because only one is kept. Returns the holder so the call can
     * be chained.
     */
    fun setOnBound(any: (ArticleCardHolder) -> Unit): FlowItemHolder<*> {
        this.onBound = any
        return this
    }

    /**
     * Only resets the top image; the real binding happens in bindModel.
     */
    override fun bind() {
        resetTopImage()
    }

    /**
     * Shows the section title in the header only when shouldShowTitle() returns false. Otherwise
     * the header keeps the visibility that bindArticleState gave it.
     */
    private fun bindSectionHeader(section: HomeFeedSection?) {
        // The tag is shared with bindSocialData, so an equal section is skipped only if it was the
        // last value bound there. A null section always clears the container.
        if (extraContainer == null || (section != null && section == extraContainer.tag)) return

        // Stores the section first, then empties and hides the container, so stale comment or
        // bookmark views never survive a section change.
        extraContainer.tag = section
        extraContainer.removeAllViews()
        extraContainer.visibility = View.GONE
        if (section == null) return

        if (!section.shouldShowTitle()) {
            sectionHeader?.visibility = View.VISIBLE
            sectionIcon?.visibility = View.GONE
            sectionLabel?.text = section.title
        }
    }


    /**
     * Called from [bindArticle] to apply social data
     * */
    private fun bindSocialData(socialData: SocialInfo?, section: HomeFeedSection?, mode: ViewMode, listener: FlowCallbacks) {
        val container = extraContainer
        // Skips the rebind when the same SocialInfo is already in the tag, which keeps the
        // existing card and header. A null socialData still resets the container below.
        if (container == null || (socialData != null && socialData == container.tag)) {
            return
        }
        extraContainer?.tag = socialData
        extraContainer?.removeAllViews()
        extraContainer?.visibility = View.GONE
        // The header starts hidden; each branch below turns it back on only when it has something
        // to show.
        sectionHeader?.visibility = View.GONE

        if (socialData == null) return
        sectionIcon?.visibility = View.VISIBLE

        //in top news mode the section title takes the header, so the social header is not set over it
        var isTopNewsAndTitleBound = false
        // In TopNews mode with a section whose shouldShowTitle() is false, the section title takes
        // the header. The social branches then skip their own icon and label.
        if (mode == ViewMode.TopNews && section != null && !section.shouldShowTitle()) {
            isTopNewsAndTitleBound = true
            sectionHeader?.visibility = View.VISIBLE
            sectionIcon?.visibility = View.GONE
            sectionLabel?.text = section.title
        }
        // A user post takes precedence: when it exists, bookmarks, votes and other users' posts
        // are not shown at all.
        if (socialData.userPost != null) {
            if (!isTopNewsAndTitleBound) {
                sectionHeader?.visibility = View.VISIBLE
                sectionIcon?.setImageResource(R.drawable.ic_comment)
                sectionLabel?.setText(R.string.comment_label)
            }
            bindExtraCard(socialData.userPost, listener)
        } else {
            // Lets bindBookmarks report whether it added the bookmark card, so another user's post
            // is not shown on top of it.
            val anyBookmarks = MutableRef(false)
            // whether the header has already been set by one of the branches below
            var headerBound = true
            if (socialData.bookmarks != null) {
                if (!isTopNewsAndTitleBound) {
                    sectionHeader?.visibility = View.VISIBLE
                    sectionIcon?.setImageResource(R.drawable.ic_bookmark)
                    sectionLabel?.setText(R.string.bookmarks_label)
                }
                bindBookmarks(socialData.bookmarks, anyBookmarks)
            } else if (socialData.isVoted) {
                if (!isTopNewsAndTitleBound) {
                    sectionHeader?.visibility = View.VISIBLE
                    sectionIcon?.setImageResource(R.drawable.ic_featured)
                    sectionLabel?.setText(R.string.featured_label)
                }
            } else {
                // With no bookmarks and no vote, the header counts as set only if the TopNews
                // section title took it.
                headerBound = isTopNewsAndTitleBound
            }
            // Example: bookmarks exist but have no comments, and otherUserPost is present. The
            // header shows the bookmarks label, and bindExtraCard replaces the container contents
            // with the other user's post.
            if (!anyBookmarks.value && socialData.otherUserPost != null) {
                if (!headerBound) {
                    sectionHeader?.visibility = View.VISIBLE
                    sectionIcon?.setImageResource(R.drawable.ic_featured)
                    sectionLabel?.setText(R.string.featured_label)
                }
                bindExtraCard(socialData.otherUserPost, listener)
            }
        }
    }

    /**
     * With the full-text preview flag on, or with no slug, this returns the whole article text.
     * Otherwise it returns the snippet that the article finds for its slug. A null result becomes
     * an empty string, which bindCard treats as no description.
     */
    private fun resolveDescription(article: Article): String {
        return (when (AppContainer.peekInstance().coreServices.featureFlags.isFullTextPreview) {
            true -> article.text
            else -> {
                if (article.slug.isNullOrEmpty()) article.text else {
                    article.findSnippet(article.slug)
                }
            }
        }) ?: ""
    }

    /**
     * Shows the first bookmark if there is one and lists the collections the article belongs to
     * */
    private fun bindBookmarks(bookmarks: SocialInfo.Bookmarks, anyBookmarks: MutableRef<Boolean>) {
        // Adds the shared bookmark view only once per bind; anyBookmarks comes in false from
        // bindSocialData.
        if (bookmarks.hasComments() && !anyBookmarks.value) {
            extraContainer?.addView(bookmarkView)
            extraContainer?.visibility = View.VISIBLE
            bindBookmark(bookmarkView, bookmarks.firstComment)
            anyBookmarks.value = true
        }

        // Set even when no bookmark comment is shown, so the model reflects collection membership
        // for every bookmarks object.
        currentModel?.inCollections = bookmarks.labels.isNotEmpty()

        if (bookmarks.labels.isNotEmpty()) {
            // Joins the collection labels, for example ["Saved", "Work"] becomes "Saved, Work".
            // This text replaces the header label, including one already set by the TopNews
            // section title.
            val sb = StringBuilder()
            for (str in bookmarks.labels) {
                if (sb.isNotEmpty()) sb.append(", ")
                sb.append(str)
            }
            sectionLabel?.text = sb.toString()
        }
    }


    /**
     * Empties the container, then shows the single reusable comment view. Clicking that view calls
     * onShareArticle with the comment's postId.
     */
    private fun bindExtraCard(comment: Comment?, listener: FlowCallbacks) {
        extraContainer ?: return
        extraContainer.removeAllViews()

        val view = innerHolder.itemView
        extraContainer.addView(view)
        extraContainer.visibility = View.VISIBLE

        // The comment may be null here, for example a SocialInfo post field or a missing verified
        // comment; it is passed on to bindComment as is.
        innerHolder.bindComment(0, comment, true)
        view.setOnClickListener {
            listener.onShareArticle(currentModel?.article, comment?.postId)
        }

        innerHolder.setLabelIcon(R.drawable.ic_comment_label)

        (service)?.let { s ->
            val name = s.userInfo?.nickname.takeIf { !it.isNullOrEmpty() } ?: s.accountName
            innerHolder.itemView.findViewById<AvatarView>(R.id.reply_avatar)
                    .setAvatar(name, s.extraInfo)
        }
        innerHolder.itemView.findViewById<View>(R.id.reply_button).setOnClickListener {
            // The access check uses the service as it is when the button is pressed. Without
            // access, the reply button calls onBackPressed instead of the article action.
            if (ArticleUtils.canAccessArticles(service)) {
                listener.onArticleAction(currentModel?.article, comment)
            } else {
                listener.onBackPressed()
            }
        }
    }

    /**
     * Gives the avatar, date and source name the same action, so tapping any part of the header
     * does the same thing.
     */
    private fun bindClickListeners(action: () -> Unit) {
        avatarView?.setOnClickListener { action() }
        dateText?.setOnClickListener { action() }
        sourceName?.setOnClickListener { action() }
    }

    /**
     * Passes the article with its primary block, which bindCard may have filled in from the page
     * sizer; the block can still be null.
     */
    private fun dispatchArticle(article: Article, listener: FlowCallbacks) {
        listener.onArticleShared(article, article.primaryBlock)
    }

    /**
     * Shows the first bookmark comment as a quoted excerpt, for example hello is shown as "hello".
     * The text is ellipsized after 10 lines and the count view is hidden.
     */
    private fun bindBookmark(bookmark: SocialInfoBookmark, comment: SocialInfo.Bookmarks.BookmarkComment) {
        val name = comment.nickname
        bookmark.titleView.text = name
        with(TextStyles.instance) {
            setHeadlineSize(bookmark.titleView)
            setBodySize(bookmark.dateView)
        }
        val avatar = comment.photoUrl
        bookmark.avatar.setAvatar(name, avatar)

        bookmark.countView.visibility = View.GONE
        bookmark.dateView.ellipsize = TextUtils.TruncateAt.END
        bookmark.dateView.maxLines = 10
        bookmark.dateView.text = String.format("\"%s\"", comment.text)
    }

    /**
     * The count shows only when the article has at least one comment and the comments feature flag
     * is on. Tapping it calls onShareArticle with no post id.
     */
    private fun bindComments(article: Article, listener: FlowCallbacks, config: ArticleBlock.Config) {
        commentCount?.let { tv ->
            val visible = article.commentCount > 0 && appConfiguration.featureFlags.isCommentsEnabled
            if (visible) {
                tv.visibility = View.VISIBLE
                tv.text = article.commentCount.toString()
                tv.setOnClickListener {
                    listener.onShareArticle(article, null)
                }
            } else {
                tv.visibility = View.GONE
            }

            // The caption text is lowercased with the device locale. It is visible only when the
            // count is visible and the config does not hide the caption. Tapping it replays the
            // count's click.
            commentsLabel?.let { commentsLabel ->
                commentsLabel.text = commentsLabel.resources
                        .getString(R.string.comments)
                        .lowercase(Locale.getDefault())

                // Nested in the count block, so a layout without a comment count leaves the
                // caption untouched.
                commentsLabel.visibility = if (visible && !config.hideCommentsCaption) View.VISIBLE else View.GONE
                commentsLabel.setOnClickListener { commentCount?.callOnClick() }
            }
        }
    }

    /**
     * The like count uses the article priority and shows only when priority is positive and voting
     * is enabled. Tapping it calls onArticleSaved.
     */
    private fun bindLikes(article: Article, listener: FlowCallbacks, config: ArticleBlock.Config) {
        likeCount?.let { tv ->
            val visible = article.priority > 0
                    && appConfiguration.featureFlags.isVoteEnabled

            if (visible) {
                tv.visibility = View.VISIBLE
                tv.text = tv.resources.getString(R.string.likes_count, article.priority)
                tv.setOnClickListener { listener.onArticleSaved(article) }
            } else {
                tv.visibility = View.GONE
            }

            likesLabel?.let { likesLabel ->
                likesLabel.visibility = if (visible && !config.hideSimilarStoriesCaption) View.VISIBLE else View.GONE
                likesLabel.setOnClickListener { likeCount?.callOnClick() }
            }
        }
    }

    /**
     * Makes the source name visible first; bindSourceInfo may hide it again. An author takes
     * precedence over a source. With neither, the name is cleared and the header taps open the
     * article.
     */
    private fun bindHeader(article: Article, listener: FlowCallbacks, mode: ViewMode?, config: ArticleBlock.Config) {
        if (sourceName != null && sourceName?.visibility != View.VISIBLE) {
            sourceName?.visibility = View.VISIBLE
        }

        if (article.author != null) {
            bindCreator(article, listener)
        } else if (article.source != null) {
            bindSourceInfo(article, listener, mode, config)
        } else {
            sourceName?.text = null
            bindClickListeners {
                dispatchArticle(article, listener)
            }
        }
    }

    /**
     * Header taps open the article and the author avatar is hidden.
     */
    private fun bindSourceInfo(article: Article, listener: FlowCallbacks, mode: ViewMode?, config: ArticleBlock.Config) {
        bindClickListeners {
            dispatchArticle(article, listener)
        }
        avatarView?.visibility = View.GONE

        article.source?.let { issue ->
            val date = when {
                // With showIssueAuthorOrPublicationNameInsteadDate set, the date slot shows the
                // title text, else the source title, else an empty string, instead of the issue
                // date.
                config.showIssueAuthorOrPublicationNameInsteadDate -> article.titleText?.text ?: article.source?.title ?: ""
                else -> ArticleCardBinder.formatIssueDate(itemView.context, issue)
            }
            dateText?.text = date
        }
        sourceName?.let { sourceName ->
            sourceName.setCompoundDrawables(null, null, null, null)
            // A hidden issue title wins. SmartFlow mode shows the article's title text, or hides
            // the name when there is none. Other modes let ArticleCardBinder label the issue and
            // tell it whether the mode is Search.
            when {
                config.hideIssueTitle -> {
                    sourceName.visibility = View.GONE
                    sourceName.text = null
                }
                mode == ViewMode.SmartFlow || article.source == null -> {
                    if (article.titleText != null) {
                        sourceName.text = article.titleText.text
                        sourceName.visibility = View.VISIBLE
                    } else {
                        sourceName.visibility = View.GONE
                        sourceName.text = null
                    }
                }
                else -> ArticleCardBinder.bindIssueLabel(article.source!!, sourceName, mode == ViewMode.Search)
            }
        }
    }

    /**
     * Fills the header from the author: name, post time and avatar. Taps on the header call
     * onTagSelected with the author's channel id instead of opening the article.
     */
    private fun bindCreator(article: Article, listener: FlowCallbacks) {
        sourceName?.let { sourceName ->
            sourceName.text = article.author.creatorName
            sourceName.setCompoundDrawables(null, null, null, null)
        }
        dateText?.let { date ->
            date.text = ArticleCardBinder
                    .formatPostTime(itemView.context, article.author.created)
        }
        avatarView?.let { avatar ->
            avatar.visibility = View.VISIBLE
            avatar.setAvatar(article.author.creatorName, article.author.iconUrl)
        }

        bindClickListeners {
            listener.onTagSelected(article.author.channelId)
        }
    }

    private fun bindTags(article: Article, listener: FlowCallbacks) {
        // INVISIBLE rather than GONE keeps the panel's space when there are no sections, so cards
        // keep the same height.
        tagsPanel ?: return
        tagsPanel.visibility = if (article.sections.isEmpty()) View.INVISIBLE else View.VISIBLE

        // A fixed 14 dp converted to pixels, which overrides whatever text size the panel would
        // otherwise use.
        val size = DisplayUtils.dpToPx(14)

        tagsPanel.isClickable = true
        // Each tapped tag is wrapped in a new HomeFeedSection before it is reported.
        tagsPanel.setListener { tag ->
            listener.onSectionSelected(HomeFeedSection(tag))
        }
        tagsPanel.setExplicitTextSize(size.toFloat())
        tagsPanel.setTags(article.sections)
    }

    /**
     * A missing lead gives an empty title. The slug, or an empty string, and the article notes are
     * passed to ArticleCardBinder.highlightSearchPhrase.
     */
    private fun bindTitle(article: Article) {
        val title = (article.lead?.text) ?: ""
        this.title.text = ArticleCardBinder.highlightSearchPhrase(
                this.title.context, title, article.slug ?: "", article.notes
        )
    }

    /**
     * Runs first in bindArticleState. bindCard later switches a visible description to the
     * subheadline size, so the body size set here stays only on descriptions shown by other paths.
     */
    protected open fun applyTextStyles() {
        TextStyles.instance.let { styles ->
            styles.setTitleSize(title)
            description?.let { styles.setBodySize(description) }
        }
    }

    /**
     * Binds data of an article card.
     * @param service service associated with the article
     * @param model   article card model
     * @param listener flow callbacks listener for navigation
     * @param pdfController document used to load the top image, may be null
     * @param articlePreviewLayoutManager base layout manager for the article
     * @param mode current view mode (smart flow, top news, etc)
     * */
    override fun bindModel(
            service: Service,
            model: ArticleBlock,
            listener: FlowCallbacks,
            pdfController: PdfDocumentController?,
            articlePreviewLayoutManager: PageSizer,
            mode: ViewMode
    ) {
        // Stored before binding so the avatar and reply button in bindExtraCard see this service.
        this.service = service
        bindCard(model, listener, pdfController, articlePreviewLayoutManager, mode)

        val social = model.social
        val section = model.section

        // Only one extra slot is filled, in this order: social data (only with a container), then
        // a verified comment, then the section header. For example, with no social data, a
        // verified comment and a section, the comment card is shown and the section header is not
        // bound.
        when {
            social != null && extraContainer != null -> bindSocialData(social, section, mode, listener)
            model.article.findVerifiedComment() != null -> bindExtraCard(model.article.findVerifiedComment(), listener)
            section != null -> bindSectionHeader(section)
            else -> Unit
        }
        // Runs after every view is bound, so the callback sees the final state of the card.
        onBound(this)
    }

    /**
     * Binds everything except the extra slot; subclasses can override it and still rely on
     * bindModel's extra-slot logic.
     */
    open fun bindCard(
            articleCardView: ArticleBlock,
            listener: FlowCallbacks,
            pdfController: PdfDocumentController?,
            articlePreviewLayoutManager: PageSizer,
            mode: ViewMode
    ) {
        // Clears the image state before rebinding a reused holder.
        this.resetTopImage()
        bindArticleState(articleCardView, listener, mode)

        val article = articleCardView.article
        // The action button reports the article together with the clicked view; a click anywhere
        // else on the card opens the article through dispatchArticle.
        actionButton?.setOnClickListener(object : SingleClickListener() {
            override fun onSingleClick(view: View) {
                listener.onArticleViewed(article, view)
            }
        })
        itemView.setOnClickListener(object : SingleClickListener() {
            override fun onSingleClick(view: View) {
                dispatchArticle(article, listener)
            }
        })

        // The chosen page is cached on the article, so the page sizer runs only while primaryBlock
        // is still null; it may stay null.
        if (article.primaryBlock == null) {
            article.primaryBlock = articlePreviewLayoutManager.pickBestPage(article)
        }

        val hasImageArtifacts = article.primaryBlock != null
        description?.let { roundedSummary ->
            val inflated = resolveDescription(article)
            // Reads as (image and hidesDescription()) or empty text or not allowsDescription().
            // Example: with an image and the default hooks, the description is hidden. With no
            // image, non-empty text and allowsDescription() true, it is shown.
            if (hasImageArtifacts && hidesDescription()
                    || inflated.isEmpty()
                    || !allowsDescription()) {
                roundedSummary.visibility = View.GONE
            } else {
                with(TextStyles.instance) {
                    setSubheadlineSize(roundedSummary)
                }
                roundedSummary.text = inflated
                roundedSummary.visibility = View.VISIBLE
            }
        }

        articleImage?.let {
            // Without an image the frame is hidden and the placeholder shown; loadTopImage
            // reverses this when an image loads.
            if (!hasImageArtifacts) {
                imageFrame?.visibility = View.GONE
                imagePlaceholder?.visibility = View.VISIBLE
            } else {
                val bestImage = article.primaryBlock!!
                // The return value is ignored here; the call resizes the image view's existing
                // layout params object in place.
                computeImageLayoutParams(articlePreviewLayoutManager.screenWidth, bestImage)
                // A zero width means the view has not been laid out yet. The load is then posted
                // to run after layout, when computeImageLayoutParams can use the measured width.
                if (articleImage!!.width > 0) {
                    loadTopImage(pdfController, articlePreviewLayoutManager, bestImage)
                } else {
                    articleImage!!.post {
                        loadTopImage(pdfController, articlePreviewLayoutManager, bestImage)
                    }
                }
            }
        }
        if (saveIcon != null) {
            // Shown only in the My Library tab, for articles owned by their title, unless the
            // config hides it. A null config counts as not hidden because of the != true test.
            val showSaveIcon = (AppContainer.peekInstance().themeManager.getSelectedButton()
                    == NavigationBarManager.NavigationItem.MY_LIBRARY
                    && article.isOwnedByTitle() && articleCardView.config?.hideIssueDownloadedIcon != true)
            saveIcon.visibility = if (showSaveIcon) View.VISIBLE else View.GONE
        }

    }

    /**
     * Keeps the image's aspect ratio at the measured width, or at the given width before layout,
     * and caps the height at two thirds of the width. Example: width 900 with a 600x800 rect gives
     * 1200, capped to 600. A 1200x400 rect gives 300. The rect width must be non-zero because this
     * uses integer division.
     */
    open fun computeImageLayoutParams(width: Int, bestImage: ImageBlock): ViewGroup.LayoutParams {
        @Suppress("NAME_SHADOWING")
        val width = if (articleImage!!.width > 0) articleImage!!.width else width
        val height = bestImage.rect.height * width / bestImage.rect.width
        val lp = articleImage!!.layoutParams
        lp.width = width
        lp.height = Math.min(height, 2 * width / 3)
        return lp
    }

    /**
     * The three hooks below default to true; subclasses override them to keep the description or
     * placeholder.
     */
    protected open fun allowsDescription() = true

    protected open fun hidesImagePlaceholder() = true

    protected open fun hidesDescription() = true

    /**
     * The Glide cleanup runs only when the view is attached. View.isAttachedToWindow exists from
     * API 19, hence the version check. Any exception from the cleanup is ignored and the tag is
     * cleared anyway.
     */
    private fun resetTopImage() {
        if (articleImage == null) return
        if (Build.VERSION.SDK_INT > 18) {
            try {
                if (articleImage!!.isAttachedToWindow) {
                    GlideRequestCleaner.clearView(articleImage!!.context, articleImage)
                }
            } catch (ignored: Exception) {
            }
        }
        articleImage?.tag = null
    }

    protected open fun loadTopImage(pdfController: PdfDocumentController?, articlePreviewLayoutManager: PageSizer,
                                    image: ImageBlock) {
        // The layout params are computed again because the measured width may have changed since
        // bindCard ran.
        val lp = computeImageLayoutParams(articlePreviewLayoutManager.screenWidth, image)
        articleImage!!.layoutParams = lp
        imageFrame?.visibility = View.VISIBLE
        if (hidesImagePlaceholder()) imagePlaceholder?.visibility = View.GONE
        if (hidesDescription()) description?.visibility = View.GONE
        // Clears the old drawable so a recycled card does not show the previous article's image
        // while the new one loads.
        articleImage!!.setImageDrawable(null)
        articleImage?.setOnClickListener { view ->
            if (image is DecoratedBlock) {
                try {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(image.source.url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                itemView.callOnClick()
            }
        }
        try {
            if (image is DecoratedBlock) {
                // Decorated images get the video-logo transformation on top of the cross-fade.
                Glide.with(articleImage!!)
                        .load(GlideModels.keyFor(pdfController, image))
                        .apply(RequestOptions.bitmapTransform(VideoLogoTransformation()))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(articleImage!!)
            } else {
                val width = lp.width
                // Integer division, so this is true only when the target width is at least twice
                // the rect width. Example: 900 over 400 gives 2, which is true. 900 over 500 gives
                // 1, which is false.
                val byWidth = width / image.rect.width > 1
                when {
                    // Only without a PDF controller, a width-keyed request loads at full size with
                    // the plain key as a thumbnail, then cross-fades. Every other case makes a
                    // single request.
                    byWidth && pdfController == null -> {
                        // render placeholder, render actual image, cross-fade
                        Glide.with(articleImage!!)
                                .load(GlideModels.keyForIndex(pdfController, image, width))
                                .apply(RequestOptions.bitmapTransform(TopCropInsideTransformation()))
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .thumbnail(
                                        Glide.with(articleImage!!)
                                                .load(GlideModels.keyFor(pdfController, image))
                                                .apply(RequestOptions.bitmapTransform(TopCropInsideTransformation()))
                                )
                                .into(articleImage!!)
                    }
                    else -> {
                        val requestBuilder = Glide.with(articleImage!!)
                                .load(GlideModels.keyFor(pdfController, image))
                                .apply(RequestOptions.bitmapTransform(TopCropInsideTransformation()))
                                .transition(DrawableTransitionOptions.withCrossFade())
                        requestBuilder.into(articleImage!!)
                    }
                }
            }
        } catch (e: Exception) {
            // Load setup errors are only printed, leaving the image view empty.
            e.printStackTrace()
        }
    }

    /**
     * Highlights only the part of the text that fits the view's visible length. When maxLines is
     * zero or negative, the text is cleared instead.
     */
    protected fun bindDescription(description: TextView, article: Article) {
        val inflated = resolveDescription(article)
        val maxLines = description.maxLines
        description.text = if (maxLines > 0) {
            val snapshot = TextViewUtils.visibleLength(description, inflated)
            ArticleCardBinder.highlightSearchPhrase(description.context, inflated,
                    article.slug ?: "", article.notes, snapshot)
        } else null
    }

    /**
     * Binds the parts every card type shares. The header visibility set here comes from the block
     * flag; bindModel may change it later through bindSocialData or bindSectionHeader.
     */
    open fun bindArticleState(articleCardView: ArticleBlock, listener: FlowCallbacks, mode: ViewMode) {
        applyTextStyles()

        val article = articleCardView.article
        //common stuff for all kinds of articles
        val config: ArticleBlock.Config = articleCardView.config ?: ArticleBlock.Config()
        currentModel = articleCardView
        extraContainer?.visibility = View.GONE
        sectionHeader?.visibility = if (articleCardView.isSectionHeaderVisible) View.VISIBLE else View.GONE

        bindTitle(article)
        bindComments(article, listener, config)
        bindLikes(article, listener, config)

        // RelativeLayout rules only apply between siblings, so the footer is placed below the
        // source name only when both share a parent. The new params replace any margins the footer
        // had.
        if (footerAnchor != null && isFooterAttached) {
            // The footer sits below the source name. (The issue data has no compact flag, so the
            // side-by-side compact placement never applies.)
            val lp = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.addRule(RelativeLayout.BELOW, R.id.source_name)
            footerView?.layoutParams = lp
        }
        // Tags and the header are bound last; bindHeader may hide the source name that the footer
        // was placed below.
        bindTags(article, listener)
        bindHeader(article, listener, mode, config)
    }

    /**
     * Holds new and old bounds in the same order as View.OnLayoutChangeListener's arguments; only
     * right and oldRight can be reassigned.
     */
    protected data class LayoutState(
            val left: Int = 0,
            val top: Int = 0,
            var right: Int = 0,
            val bottom: Int = 0,
            val oldLeft: Int = 0,
            val oldTop: Int = 0,
            var oldRight: Int = 0,
            val oldBottom: Int = 0
    )

    /**
     * Also true when both views are missing, since both parents are then null; bindArticleState
     * additionally requires footerAnchor.
     */
    val isFooterAttached: Boolean
        get() = sourceName?.parent == footerView?.parent

    /**
     * Gives subclasses the like counter view, which is private here.
     */
    protected fun getLikeCount() = likeCount

    fun getService() = service
}
