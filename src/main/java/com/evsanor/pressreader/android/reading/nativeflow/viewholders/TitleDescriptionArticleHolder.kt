/*
 * Lays out an article card whose title and description share a five-line budget. bindCard lets the
 * base class bind, then replaces the title and description layout listeners with fresh ones. Each
 * listener holds its last LayoutState and ignores a callback with unchanged bounds;
 * attachListeners then hooks them up. When the title lays out, the description gets the lines the
 * title leaves and is rebound, and the title is capped at five lines. A delayed relayout of the
 * title, description, image and action button follows, and an attach-state listener drops both
 * layout listeners when the title leaves the window.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import com.evsanor.pressreader.android.DrawableIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.core.article.ImageBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.nativeflow.views.TextStyles
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import pdf.odyssey.PdfDocumentController

class TitleDescriptionArticleHolder private constructor(view: View) : ArticleCardHolder(view) {

    private var titleLayoutListener : View.OnLayoutChangeListener? = null
    private var descriptionLayoutListener : View.OnLayoutChangeListener? = null
    /**
     * Kept so the next bind can remove the previous attach listener, leaving only one on the
     * title.
     */
    private var attachStateListener : View.OnAttachStateChangeListener? = null

    private fun scheduleRelayout() {
        // The 1 ms post runs the relayout after the current layout pass rather than inside the
        // listener.
        title.postDelayed({relayoutViews(this)}, 1)
    }

    private fun attachListeners() {
        attachStateListener?.let { title.removeOnAttachStateChangeListener(it) }
        val attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {

            }

            override fun onViewDetachedFromWindow(view: View) {
                // Reads the fields at detach time, so it removes the listeners from the latest
                // bind.
                title.removeOnLayoutChangeListener(titleLayoutListener)
                description?.removeOnLayoutChangeListener(descriptionLayoutListener)
            }

        }
        attachStateListener = attachListener
        title.addOnAttachStateChangeListener(attachListener)

        // The title listener is only added here; bindCard removes the old one first, so each bind
        // leaves one on the title.
        title.addOnLayoutChangeListener(titleLayoutListener)
        // Resets the cap on each bind, so the title may take up to five lines before the
        // description's share is worked out.
        title.maxLines = 5
    }

    private fun configureDescription(articleCardView: ArticleBlock) {
        description?.let { description ->
            description.maxLines = max(0, 5 - title.lineCount)
            description.visibility = View.VISIBLE

            TextStyles.instance.setQuoteSize(description)
            bindDescription(description, articleCardView.article)

            // Removing before adding keeps repeated title layouts from stacking copies of the same
            // listener.
            description.removeOnLayoutChangeListener(descriptionLayoutListener)
            description.addOnLayoutChangeListener(descriptionLayoutListener)
        }
    }

    override fun applyTextStyles() {
        super.applyTextStyles()

        TextStyles.instance.setSubheadlineSize(title)
    }

    override fun bindCard(
        articleCardView: ArticleBlock,
        listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        super.bindCard(articleCardView, listener, pdfController, articlePreviewLayoutManager, mode)

        sectionLabel?.background = ResourcesCompat.getDrawable(itemView.context.resources, DrawableIds.labelBackground, null)

        title.removeOnLayoutChangeListener(titleLayoutListener)
        description?.removeOnLayoutChangeListener(descriptionLayoutListener)
        // Fresh per bind, so the new listener compares bounds only with its own earlier callbacks.
        val titleLayoutState = Ref.ObjectRef<ArticleCardHolder.LayoutState>().also { it.element = ArticleCardHolder.LayoutState() }
        titleLayoutListener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val newState = ArticleCardHolder.LayoutState(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            if (newState == titleLayoutState.element) {
                return@OnLayoutChangeListener
            }
            titleLayoutState.element = newState
            // The description's share depends on the title's line count, so it is recomputed on
            // each new title layout.
            configureDescription(articleCardView)

            title.maxLines = min(5, title.lineCount)

            scheduleRelayout()
        }

        description?.let {
            val descriptionLayoutState = Ref.ObjectRef<ArticleCardHolder.LayoutState>().also { it.element = ArticleCardHolder.LayoutState() }
            descriptionLayoutListener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                val newState = ArticleCardHolder.LayoutState(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                if (newState == descriptionLayoutState.element) {
                    return@OnLayoutChangeListener
                }
                descriptionLayoutState.element = newState

                // Repeats the budget from the description side but, unlike configureDescription,
                // does not re-add any listener.
                description!!.maxLines = max(0, 5 - title.lineCount)
                bindDescription(description!!, articleCardView.article)

                scheduleRelayout()
            }
        }

        // Runs last, after both listeners exist, since it adds the title listener stored above.
        attachListeners()
    }

    override fun computeImageLayoutParams(index: Int, topImage: ImageBlock): ViewGroup.LayoutParams {
        return articleImage!!.layoutParams
    }

    override fun hidesImagePlaceholder(): Boolean {
        return false
    }

    override fun hidesDescription(): Boolean {
        return false
    }

    override fun allowsDescription(): Boolean {
        // Unlike the image-text card, this card allows a description.
        return true
    }

    companion object Factory {
        fun create(parent: ViewGroup?): TitleDescriptionArticleHolder {
            val view = LayoutInflater.from(parent?.context).inflate(ResIdsMain.titleDescriptionArticleLayout, parent, false)
            return TitleDescriptionArticleHolder(view)
        }

        /**
         * Unlike the image-text holder, this also invalidates and relays out the image and the
         * action button.
         */
        private fun relayoutViews(it: TitleDescriptionArticleHolder) {
            it.title.invalidate()
            it.title.requestLayout()

            it.description?.invalidate()
            it.description?.requestLayout()

            it.articleImage?.invalidate()
            it.articleImage?.requestLayout()

            it.actionButton?.invalidate()
            it.actionButton?.requestLayout()
        }
    }
}
