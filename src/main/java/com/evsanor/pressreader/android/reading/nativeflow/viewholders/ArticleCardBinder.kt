/*
 * Fills a recycled article card view from an Article and wires its taps to FlowCallbacks, and also
 * offers text helpers for issue dates, relative post times and search-term highlighting.
 * bindArticle is the entry point: it fills the masthead label and the date or section line, then
 * tags, reactions, comments, lead and headline text, image, and finally the card click. The lead
 * and headline share one line budget. The headline's lines are decided only after the lead has
 * been laid out, by a one-shot layout listener, and a delayed relayout follows. Every card view
 * carries its own state; the object itself holds only the services reference read when it is first
 * used.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.style.BackgroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.Target
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.transition.Transition
import com.evsanor.pressreader.android.ColorIds
import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.Issue
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.glide.util.GlideModels
import com.evsanor.pressreader.android.core.glide.transform.TopCropInsideTransformation
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import com.evsanor.pressreader.android.reading.nativeflow.views.TagsPanel
import com.evsanor.pressreader.android.reading.nativeflow.views.TextStyles
import java.util.Date
import java.util.Locale

object ArticleCardBinder {

    /**
     * Resolved once, when the object is first initialized; the reaction and comment bindings read
     * feature flags through this same instance on every bind.
     */
    private val appConfig = AppContainer.peekInstance().coreServices

    /**
     * Exactly 1 picks the singular string and any other value picks the plural, e.g. 1 gives
     * hour_ago and 5 gives hours_ago.
     */
    private fun unitStringRes(units: Int): Int {
        return if (units == 1) StringIds.hour_ago else StringIds.hours_ago
    }

    fun formatIssueDate(context: Context, issue: Issue): CharSequence {
        return DateUtils.formatDateTime(context, issue.date.time, DateUtils.FORMAT_ABBREV_ALL)
    }

    /**
     * Integer division gives whole elapsed minutes, e.g. 119 seconds counts as 1 minute. Under 60
     * minutes gives a minutes string, under 1440 gives whole hours, e.g. 150 minutes becomes "2
     * hours", and anything older gives a locale medium date. A date in the future gives negative
     * minutes, which lands in the minutes branch.
     */
    fun formatPostTime(context: Context, date: Date): String {
        val DAY_IN_MINUTES = 1440
        val HOUR_IN_MINUTES = 60
        val time = date.time
        val minutes = (System.currentTimeMillis() - time) / 60 / 1000
        var info: String
        if (minutes < DAY_IN_MINUTES) {
            if (minutes < HOUR_IN_MINUTES) {
                info = context.resources.getString(StringIds.minutes_ago, minutes)
            } else {
                val hours = minutes / HOUR_IN_MINUTES
                val unitIndicator = unitStringRes(hours.toInt())
                info = context.resources.getString(unitIndicator, hours)
            }
        } else {
            val dateFormat = DateFormat.getMediumDateFormat(context)
            info = dateFormat.format(time)
        }
        return info
    }

    /**
     * A non-empty sentenceStartsWith takes precedence, and searchPhrase is used only when it is
     * null or empty. All matching ignores case. Only the early return keeps soft hyphens; every
     * other path returns spans over the text with soft hyphens stripped, and sometimes shortened.
     */
    fun highlightSearchPhrase(context: Context, text: String, searchPhrase: String, sentenceStartsWith: List<String>?, estimatedSnippetLength: Int = 0): Spannable {
        val phrase = searchPhrase
        if (sentenceStartsWith.isNullOrEmpty() && phrase.isEmpty()) {
            return SpannableString(text)
        }
        // The AND keeps the RGB bits and limits alpha to bits within 0x66, so an opaque highlight
        // color becomes 0x66 alpha and the text stays readable under the highlight.
        val transMaskColor = ContextCompat.getColor(context, ColorIds.search_highlight) and 0x66ffffff
        // Soft hyphens are removed before matching so a word split by one still matches, and all
        // span offsets refer to this stripped text.
        val text1 = text.replace("\u00AD", "")
        var spannableString = SpannableString(text1)
        val text = text1
        if (sentenceStartsWith != null && sentenceStartsWith.isNotEmpty()) {
            var text1 = text
            // Drops the beginning of the text so that the last highlighted word falls inside the estimated snippet length
            if (estimatedSnippetLength > 0) {
                val indices = mutableListOf<Int>()
                for (word in sentenceStartsWith) {
                    // Each word's first case-insensitive position is recorded, and a word that is
                    // absent maps to text.length.
                    val wordPosition = text.indexOf(word, 0, true)
                    indices.add(if (wordPosition != -1) wordPosition else text.length)
                }
                // The position of the last word in the list is used, not the largest position.
                val lastHighlightIndex = indices.lastOrNull() ?: text.length
                // Example: for a snippet length of 200 the threshold is 200 - 200/4 = 150. A last
                // word at 300 gives newTailStart 300 - 200 + 50 = 150. Because the word must be
                // past the threshold, newTailStart is always above zero.
                if (lastHighlightIndex < text.length && lastHighlightIndex > estimatedSnippetLength - estimatedSnippetLength / 4) {
                    val newTailStart = lastHighlightIndex - estimatedSnippetLength + estimatedSnippetLength / 4
                    text1 = text.substring(newTailStart)
                    // The ellipsis shifts every later offset by one, but all spans below are
                    // searched in text1, so they stay aligned.
                    text1 = "…$text1"
                    spannableString = SpannableString(text1)
                }
            }
            // Highlights every occurrence of the first word
            val firstHighlight = sentenceStartsWith[0]
            var searchFrom = 0
            // Each search resumes after the previous match, so matches never overlap, e.g. "aa" in
            // "aaaa" is highlighted at 0 and at 2.
            while (text1.indexOf(firstHighlight, searchFrom, true) >= 0) {
                val index = text1.indexOf(firstHighlight, searchFrom, true)
                spannableString.setSpan(BackgroundColorSpan(transMaskColor), index, index + firstHighlight.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                searchFrom = index + firstHighlight.length
            }
            // Highlights words that start with any of the remaining words
            if (sentenceStartsWith.size > 1) {
                val subList = sentenceStartsWith.subList(1, sentenceStartsWith.size)
                // The remaining words are regex-escaped and joined into one alternation, so
                // punctuation in a word is matched literally.
                subList.joinToString("|") {
                    val escapedSynonym = Regex.escape(it)
                    escapedSynonym
                }.let {
                    // The lookbehind allows a match only at the text start or after whitespace,
                    // and \w* extends the highlight to the word's end, e.g. "run" highlights
                    // "running" but not "rerun".
                    val synonymsPattern = "(?<=\\s|^)(?:$it)\\w*"
                    // findAll returns a lazy sequence, and toList forces the map so setSpan
                    // actually runs for every match.
                    Regex(synonymsPattern, RegexOption.IGNORE_CASE).findAll(text1).map { matched ->
                        spannableString.setSpan(BackgroundColorSpan(transMaskColor), matched.range.first, matched.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }.toList()
                }
            }
        } else if (phrase.isNotEmpty()) {
            var searchFrom = 0
            // The phrase is searched in the soft-hyphen-stripped text, and spans use the phrase's
            // length.
            while (text.indexOf(searchPhrase, searchFrom, true) >= 0) {
                val index = text.indexOf(searchPhrase, searchFrom, true)
                spannableString.setSpan(BackgroundColorSpan(transMaskColor), index, index + phrase.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                searchFrom = index + phrase.length
            }
        }

        return spannableString
    }

    fun bindArticleWithLimit(listener: FlowCallbacks,
                             view: View,
                             article: Article,
                             maxLines: Int,
                             options: ArticleBlock.Config?) {
        // A null config is replaced by a default one. The lead always reserves room for the
        // headline.
        bindArticle(listener, view, article, true, maxLines, options ?: ArticleBlock.Config())
    }

    fun bindArticleDefault(listener: FlowCallbacks,
                           view: View,
                           article: Article,
                           options: ArticleBlock.Config? = ArticleBlock.Config()) {
        // Uses a fixed four-line budget shared by the lead and the headline.
        bindArticle(listener, view, article, true, 4, options ?: ArticleBlock.Config())
    }

    /**
     * When article.source is null, the status and article_info views are not touched, so they keep
     * what they showed before. The tap on the whole card shares the article with its primary
     * block. A separate touch area, wired in bindTitle, opens it.
     */
    fun bindArticle(
        listener: FlowCallbacks,
        view: View,
        article: Article,
        reserveLeadText: Boolean,
        leadHeadlineMaxLines: Int,
        options: ArticleBlock.Config) {

        val sourceView = view.findViewById<TextView>(ViewIds.status)
        article.source?.let { issue ->
            if (options.hideIssueTitle) {
                sourceView.visibility = View.GONE
            } else {
                bindIssueLabel(issue, sourceView)
                sourceView.visibility = View.VISIBLE
            }
            // The section or title text and the issue date both go into the same article_info
            // view, so only one of them is shown.
            if (options.showIssueAuthorOrPublicationNameInsteadDate) {
                bindSectionName(view, article)
            } else {
                bindIssueDate(view, issue)
            }
        }

        bindTagsPanel(listener, view, article)
        bindReactions(listener, view, article, options)
        bindCommentButtons(listener, view, article, options)

        bindTitle(listener, view, article, reserveLeadText, leadHeadlineMaxLines)
        bindImage(view, article)

        (view as ViewGroup).setOnClickListener {
            listener.onArticleShared(article, article.primaryBlock)
        }
    }

    /**
     * Night mode or the force flag selects the white masthead. Otherwise the color one is used,
     * requested at the badge width in pixels.
     */
    fun bindIssueLabel(issue: Issue, textView: TextView, forceUseWhiteTitle: Boolean = false) {
        val appSettings = AppContainer.peekInstance().userProvider
        // A context that is not an Activity gives null here, and that null is passed on to
        // isNightMode.
        val activity = textView.context as? Activity
        val nightMode = appSettings.isNightMode(activity)
        val badgeWidth = textView.context.resources.getDimensionPixelOffset(DimenIds.masthead_badge_width)
        val mastheadUrl = if (forceUseWhiteTitle || nightMode) {
            issue.getWhiteMastheadUrl(badgeWidth)
        } else {
            issue.getColorMastheadUrl(badgeWidth)
        }
        loadIssueImage(issue.title, mastheadUrl, textView)
    }

    /**
     * With a URL, the title text shows at once and the masthead bitmap loads into the left
     * compound drawable. Without one, any pending load on this view is cancelled and only the
     * title shows.
     */
    fun loadIssueImage(issueTitle: String?, mastheadUrl: String?, textView: TextView) {
        val imageView = textView
        val context = textView.context
        if (mastheadUrl != null) {
            // The previous card's drawable is cleared before the asynchronous load, so the old
            // masthead does not stay visible.
            imageView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            imageView.text = issueTitle
            Glide.with(context).asBitmap()
                .load(mastheadUrl)
                .override(Target.SIZE_ORIGINAL)
                .into(object : CustomViewTarget<TextView, Bitmap>(imageView) {
                    // A failed load changes nothing, so the title text set earlier stays as the
                    // only label.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                    }

                    // Runs when Glide releases this target, for example through the clear call
                    // below or a newer request on the same view.
                    override fun onResourceCleared(placeholder: Drawable?) {
                        imageView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    }

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        imageView.setCompoundDrawablesWithIntrinsicBounds(BitmapDrawable(context.resources, resource), null, null, null)
                        imageView.compoundDrawablePadding = DisplayUtils.dpToPx(8)
                        val masthedWidthLimit = context.resources.getDimensionPixelOffset(DimenIds.masthead_width_limit)
                        // Example: with a 200 px limit, a 320 px masthead replaces the title,
                        // while a 150 px one is shown beside it. A limit of 0 always hides the
                        // title.
                        if (masthedWidthLimit == 0 || resource.width > masthedWidthLimit) {
                            // Only the masthead image is shown
                            imageView.text = ""
                        }
                    }
                })
        } else {
            // Cancels any masthead request from an earlier bind of this recycled view, so its late
            // result cannot overwrite the title.
            Glide.with(context).clear(imageView)
            imageView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            imageView.text = issueTitle
        }
    }

    /**
     * A small request keyed by keyFor shows first as a thumbnail, then the one keyed by
     * keyForIndex with 800 cross-fades in. Both are top-cropped the same way. Without a primary
     * block the view is left as it was.
     */
    private fun bindImage(view: View, article: Article) {
        val imageView = view.findViewById<ImageView>(ViewIds.article_image)
        if (imageView != null && article.primaryBlock != null) {
            // Clears the recycled image so the previous article's picture is not shown while
            // loading.
            imageView.setImageDrawable(null)
            val fullRequest = Glide.with(imageView)
                .load(GlideModels.keyForIndex(null, article.primaryBlock, 800))
                .apply(RequestOptions.bitmapTransform(TopCropInsideTransformation()))
            val thumbnailRequest = Glide.with(imageView)
                .load(GlideModels.keyFor(null, article.primaryBlock))
                .apply(RequestOptions.bitmapTransform(TopCropInsideTransformation()))
            fullRequest.transition(DrawableTransitionOptions.withCrossFade())
                .thumbnail(thumbnailRequest)
                .into(imageView)
        }
    }

    private fun bindSectionName(view: View, article: Article) {
        val textView = view.findViewById<TextView>(ViewIds.article_info)
        if (textView != null) {
            // Falls back in order: the title text block, then the source's title, then an empty
            // string.
            textView.text = article.titleText?.text ?: article.source?.let { it.title ?: "" } ?: ""
        }
    }

    private fun bindCommentButtons(listener: FlowCallbacks, view: View, article: Article, options: ArticleBlock.Config) {
        val comments = view.findViewById<TextView>(ViewIds.comments_count)
        val commentsCaption = view.findViewById<TextView>(ViewIds.comments_caption)
        if (comments != null) {
            // The count is shown only when it is positive and comments are enabled.
            val canPostComment = article.commentCount > 0 && appConfig.featureFlags.isCommentsEnabled

            if (canPostComment) {
                comments.visibility = View.VISIBLE
                comments.text = article.commentCount.toString()
                // Tapping the count calls onShareArticle with a null block.
                comments.setOnClickListener {
                    listener.onShareArticle(article, null)
                }
            } else {
                comments.visibility = View.GONE
            }
            commentsCaption?.let {
                // The caption text is lowercased with the device's default locale.
                val commentCaptionText = it.resources.getString(StringIds.comments).lowercase(Locale.getDefault())
                it.text = commentCaptionText
                it.visibility = when {
                    !canPostComment -> View.GONE
                    options.hideCommentsCaption -> View.GONE
                    else -> View.VISIBLE
                }
                // A tap on the caption is forwarded to the count view, so both run the same
                // listener.
                commentsCaption.setOnClickListener {
                    comments.callOnClick()
                }
            }

        }
    }

    private fun bindIssueDate(view: View, issue: Issue) {
        val textView = view.findViewById<TextView>(ViewIds.article_info)
        if (textView != null) {
            textView.text = formatIssueDate(view.context, issue)
        }
    }

    /**
     * The relayout is posted on the lead view with a 1 ms delay, so it runs after the current
     * layout pass. Nothing is posted when there is no lead view.
     */
    private fun postRelayout(view: View,
                             leadView: TextView?,
                             headlineView: TextView?,
                             readMarkerView: View?,
                             touchView: View?) {
        // Invalidates and re-lays out the views after a short delay
        leadView?.postDelayed({
            relayoutViews(leadView, headlineView, readMarkerView, touchView)
        }, 1)
    }

    private fun relayoutViews(leadView: TextView, headlineView: TextView?, readMarkerView: View?, touchView: View?) {
        leadView.invalidate()
        leadView.requestLayout()
        headlineView?.invalidate()
        headlineView?.requestLayout()
        readMarkerView?.invalidate()
        readMarkerView?.requestLayout()
        touchView?.invalidate()
        touchView?.requestLayout()
    }

    /**
     * maxLines is the part of the shared budget left after the lead, worked out in bindTitle from
     * the lead's measured lineCount.
     */
    private fun bindHeadline(root: View,
                             leadView: TextView?,
                             headlineView: TextView,
                             readMarkerView: View?,
                             touchView: View?,
                             article: Article,
                             maxLines: Int) {
        headlineView.text = article.text
        headlineView.maxLines = maxLines
        TextStyles.instance.setQuoteSize(headlineView)
        postRelayout(root, leadView, headlineView, readMarkerView, touchView)
    }

    /**
     * The text_size_offset tag must be a numeric String. A missing or non-String tag counts as 0
     * and gives the default sizes, e.g. "2" gives the lead a bold size with offset 2 and the
     * headline an offset size of 2.
     */
    private fun applyBadgeCounts(leadView: TextView?, headlineView: TextView?) {
        leadView?.let {
            val count = ((it.getTag(ViewIds.text_size_offset) as? String) ?: "0").toInt()
            if (count > 0) {
                TextStyles.instance.setBoldTextSize(it, count)
            } else {
                TextStyles.instance.setSubheadlineSize(it)
            }
        }
        headlineView?.let {
            val count = ((it.getTag(ViewIds.text_size_offset) as? String) ?: "0").toInt()
            if (count > 0) {
                TextStyles.instance.setOffsetTextSize(it, count)
            } else {
                TextStyles.instance.setQuoteSize(it)
            }
        }
    }

    private fun bindReactions(
        listener: FlowCallbacks,
        view: View,
        article: Article,
        options: ArticleBlock.Config
    ) {
        val reactions = view.findViewById<TextView>(ViewIds.reactions_count)
        val reactionsCaption = view.findViewById<TextView>(ViewIds.reactions_caption)
        if (reactions != null) {
            // A positive priority and the vote feature flag must both hold. The count text is
            // formatted from priority, and tapping it saves the article.
            val canSaveArticle = article.priority > 0 && appConfig.featureFlags.isVoteEnabled
            if (canSaveArticle) {
                reactions.visibility = View.VISIBLE
                reactions.text = reactions.resources.getString(StringIds.reactions_count, article.priority)
                reactions.setOnClickListener {
                    listener.onArticleSaved(article)
                }
            } else {
                reactions.visibility = View.GONE
            }
            reactionsCaption?.let {
                // The caption is hidden when there are no reactions or when
                // hideSimilarStoriesCaption is set.
                it.visibility = when {
                    !canSaveArticle -> View.GONE
                    options.hideSimilarStoriesCaption -> View.GONE
                    else -> View.VISIBLE
                }
                reactionsCaption.setOnClickListener {
                    reactions.callOnClick()
                }
            }
        }
    }

    private fun bindTagsPanel(listener: FlowCallbacks, view: View, article: Article) {
        // Returns early when the layout has no tags panel.
        val tagsPanel = view.findViewById<TagsPanel>(ViewIds.tags_panel) ?: return
        if (article.sections.isEmpty()) {
            // INVISIBLE keeps the panel's space when there are no sections, so the card height
            // does not change between articles.
            tagsPanel.visibility = View.INVISIBLE
        } else {
            tagsPanel.visibility = View.VISIBLE
        }
        val transTagTextSize = 14
        // Tag text is set at 14 sp, converted to pixels.
        val sizePx = DisplayUtils.spToPx(transTagTextSize)
        tagsPanel.isClickable = true
        tagsPanel.setExplicitTextSize(sizePx)
        tagsPanel.setTags(article.sections)
        // Each tapped tag is wrapped in a HomeFeedSection before it is passed to the listener.
        tagsPanel.setListener { e ->
            listener.onSectionSelected(HomeFeedSection(e))
        }
    }

    /**
     * Sets the click listener and text sizes, then registers a one-shot layout listener before
     * setting the lead text. The layout caused by the new text then fires the listener, and the
     * listener uses the lead's real line count to size the headline.
     */
    private fun bindTitle(listener: FlowCallbacks,
                          root: View,
                          article: Article,
                          reserveLeadText: Boolean,
                          leadHeadlineMaxLines: Int) {
        val leadView = root.findViewById<TextView>(ViewIds.article_lead)
        val headlineView = root.findViewById<TextView>(ViewIds.article_headline)
        val readMarkerView = root.findViewById<View>(ViewIds.read_marker)
        val touchView = root.findViewById<View>(ViewIds.touch_area)

        touchView?.setOnClickListener {
            listener.onArticleViewed(article, it)
        }

        applyBadgeCounts(leadView, headlineView)

        leadView?.let {
            leadView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // The listener removes itself on its first call, so a rebind of the view does
                    // not run an earlier article's listener again.
                    leadView.removeOnLayoutChangeListener(this)
                    if (reserveLeadText && headlineView != null) {
                        headlineView.visibility = View.VISIBLE

                        // Example: with a budget of 4 and a lead that wraps to 2 lines, the
                        // headline gets at most 2 lines.
                        val headlineMaxLines: Int = leadHeadlineMaxLines - leadView.lineCount
                        bindHeadline(root, leadView, headlineView, readMarkerView, touchView, article, headlineMaxLines)
                    } else {
                        // Without a reserved lead, or without a headline view, the lead takes the
                        // whole budget and the headline is hidden.
                        headlineView?.visibility = View.GONE
                        postRelayout(root, leadView, headlineView, readMarkerView, touchView)
                    }
                }
            })
        }

        leadView?.text = article.lead?.text ?: ""
        // Reserving the lead keeps at least one line for the headline, e.g. a budget of 4 limits
        // the lead to 3 lines.
        leadView?.maxLines = if (reserveLeadText) leadHeadlineMaxLines - 1 else leadHeadlineMaxLines
    }
}
