/*
 * Lays out an article card with an image beside a title and a description, and sizes the image to
 * match the text. bindCard measures the text column width first, lets the base class bind, and
 * then calls bindArticle. bindArticle splits a four-line budget between title and description and
 * installs a layout listener on the description. On each new description layout, that listener
 * rebinds the description with the lines the title leaves, recomputes the image height from
 * StaticLayout measurements and posts a delayed relayout. The listener's stored LayoutState makes
 * it skip any callback whose bounds match the previous one.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.text.Layout
import android.text.StaticLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.DimenIds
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

class ImageTextArticleHolder private constructor(view: View) : ArticleCardHolder(view) {

    private class TextLayoutChangeListener(private val layoutState: Ref.ObjectRef<ArticleCardHolder.LayoutState>, private val holder: ImageTextArticleHolder, private val articleCardView: ArticleBlock) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            val newState = ArticleCardHolder.LayoutState(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            if (newState == layoutState.element) {
                return
            }
            layoutState.element = newState

            // The title and description share four lines: a three-line title leaves the
            // description one, and four or more leave zero.
            holder.description!!.maxLines = max(0, 4 - holder.title.lineCount)
            holder.bindDescription(holder.description!!, articleCardView.article)
            refreshImageHeight(holder)
            refreshLayoutDelayed(holder)
        }
    }

    /**
     * Text column width in pixels, set by measureTextWidth and used as the wrap width of every
     * StaticLayout here; it is never below 0.
     */
    private var maxTextWidth = 0
    private var layoutListener : View.OnLayoutChangeListener? = null

    /**
     * Reads as true every time, so updateImageHeight always runs its body.
     */
    private val heightAdjustable get() = true

    // Makes the image as tall as the title, the source line and the description together.
    private fun updateImageHeight(){
        if(heightAdjustable) {
            // Measured off-screen at maxTextWidth, so the height does not depend on the title
            // view's current layout.
            val layout = StaticLayout(title.text, title.paint, maxTextWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true)
            val titleLines = min(title.maxLines, layout.lineCount)
            // Bottom of the last visible title line; a five-line title with maxLines 3 gives the
            // bottom of the third line.
            var size = layout.getLineBottom(titleLines - 1)

            val sourceParams = sourceName!!.layoutParams as ViewGroup.MarginLayoutParams
            size += sourceParams.height + sourceParams.bottomMargin

            val descriptionNotEmpty = description?.text?.isNotEmpty() ?: false
            if (descriptionNotEmpty) {
                val layout = StaticLayout(description!!.text, description!!.paint, maxTextWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true)
                // The line count comes from the description view itself, capped by maxLines, while
                // the height is read from the fresh layout.
                val lines = min(description!!.maxLines, description!!.lineCount)
                if (lines > 0) size += layout.getLineBottom(lines - 1)
            }

            // Only the params change here; no layout is requested on the image itself.
            articleImage!!.layoutParams.height = size
        }
    }

    private fun scheduleRelayout() {
        // Posting with a 1 ms delay runs the relayout from the title's message queue after the
        // current layout pass, not inside it.
        title.postDelayed({relayoutViews(this)}, 1)
    }

    private fun bindArticle(articleCardView: ArticleBlock) {
        val imageHeight = articleImage!!.layoutParams.height

        val article = articleCardView.article
        val lead = article.lead?.text.orEmpty()

        // The lead text is measured with the title's paint to decide how many lines the title may
        // take; a lead that wraps to 2 lines gives the title 2 and the description 2.
        val layout = StaticLayout(lead, title.paint, maxTextWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true)
        val titleLines = min(4, layout.lineCount)

        title.maxLines = titleLines
        description?.let { description ->
            description.maxLines = max(0, 4 - layout.lineCount)
            description.visibility = View.VISIBLE

            TextStyles.instance.setQuoteSize(description)
            bindDescription(description, article)

            // layoutListener is null only before the first bind, so the attach listener below is
            // added once per holder, while each bind swaps the layout listener.
            val isFirstBind = layoutListener == null
            description.removeOnLayoutChangeListener(layoutListener)
            // Each bind gets a fresh state, so the new listener compares bounds only with its own
            // earlier callbacks.
            val listener = TextLayoutChangeListener(Ref.ObjectRef<ArticleCardHolder.LayoutState>().also { it.element = ArticleCardHolder.LayoutState() }, this, articleCardView)
            layoutListener = listener
            description.addOnLayoutChangeListener(listener)

            if (isFirstBind) description.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {

                }

                override fun onViewDetachedFromWindow(view: View) {
                    // Reads the field at detach time, so it removes whichever layout listener the
                    // latest bind installed.
                    description!!.removeOnLayoutChangeListener(layoutListener)
                }

            })
        }
    }

    private fun measureTextWidth(articleCardView: ArticleBlock) {
        articleImage?.let {image->
            val holder = image.parent as ViewGroup
            val sizeHolderParams = holder.layoutParams as ViewGroup.MarginLayoutParams
            val imageParams = image.layoutParams as ViewGroup.MarginLayoutParams

            // Example: a card of 1000, an image of 300, a holder left margin of 20 and a text
            // margin of 16 give 1000 - 300 - 20 - 32 = 648.
            maxTextWidth = articleCardView.width - imageParams.width - sizeHolderParams.leftMargin - itemView.context.resources.getDimensionPixelOffset(DimenIds.textHorizontalMargin) * 2
            if(maxTextWidth < 0) maxTextWidth = 0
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
        // Runs before bindArticle, which wraps the lead at maxTextWidth.
        measureTextWidth(articleCardView)
        super.bindCard(articleCardView, listener, pdfController, articlePreviewLayoutManager, mode)

        bindArticle(articleCardView)
    }

    /**
     * Keeps the image's existing params; index and topImage are not used.
     */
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
        return false
    }

    companion object Factory {
        fun create(parent: ViewGroup?): ImageTextArticleHolder {
            val view = LayoutInflater.from(parent?.context).inflate(ResIdsMain.imageTextArticleLayout, parent, false)
            return ImageTextArticleHolder(view)
        }

        private fun refreshImageHeight(holder: ImageTextArticleHolder) {
            holder.updateImageHeight()
        }

        private fun refreshLayoutDelayed(holder: ImageTextArticleHolder) {
            holder.scheduleRelayout()
        }

        private fun relayoutViews(holder: ImageTextArticleHolder) {
            holder.title.invalidate()
            holder.title.requestLayout()

            if (holder.description != null) {
                holder.description?.invalidate()
                holder.description?.requestLayout()
            }
        }
    }
}
