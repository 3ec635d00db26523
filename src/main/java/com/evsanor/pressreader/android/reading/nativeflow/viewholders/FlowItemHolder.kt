/*
 * Serves as the base for the flow list holders: it owns an optional divider view, sizes it from a
 * height, and sets up card styling through refresh. The divider is looked up once at construction,
 * and lastHeight remembers the last height applied, so updateHeight only ever shrinks the divider
 * until reset clears that memory. refresh registers a bound callback only on ArticleCardHolder
 * instances. Subclasses supply bindModel to fill their views from a ListItem model.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import androidx.core.content.ContextCompat
import com.evsanor.pressreader.android.ColorIds
import com.evsanor.pressreader.android.DrawableIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import com.evsanor.pressreader.android.view.BaseViewHolder
import pdf.odyssey.PdfDocumentController

/**
 * Base holder for flow items. Subclasses fill their slots from the model in bindModel, and the
 * optional divider is sized by updateHeight.
 */
abstract class FlowItemHolder<T : ListItem?>(itemView: View) :
    BaseViewHolder(itemView) {

    /**
     * The grid subclasses pass this value to ArticleCardBinder.bindArticleWithLimit.
     */
    companion object {
        const val GUIDE_MAX_LENGTH = 10
    }

    /**
     * Is null when the layout has no divider view, and then applyHeight, updateHeight and reset
     * change nothing on screen.
     */
    private val divider: View? = itemView.findViewById(ViewIds.divider)
    /**
     * A value of -1 means no height has been applied since construction or the last reset.
     */
    protected var lastHeight = -1

    /**
     * A height of zero or less hides the divider with GONE. Otherwise the height is written into
     * the existing layout params, and those params are reassigned so that the view picks up the
     * change.
     */
    private fun applyHeight(height: Int) {
        divider?.also {
            if (height <= 0) {
                it.visibility = View.GONE
            } else {
                it.layoutParams = it.layoutParams.apply { this.height = height }
                it.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Sizes the divider to one fifth of the given height, using integer division, and only when
     * nothing has been applied yet or the result is smaller. For example, 1000 gives 200 and is
     * applied; 1200 then gives 240 and is ignored; 500 gives 100 and is applied. An input below 5
     * gives 0, which hides the divider and keeps it hidden until reset.
     */
    open fun updateHeight(height: Int) {
        divider ?: return

        val newHeight = height / 5

        if (lastHeight == -1 || lastHeight > newHeight) {
            lastHeight = newHeight
            applyHeight(newHeight)
        }
    }

    /**
     * Returns this so calls can be chained; holders that are not ArticleCardHolder come back
     * unchanged.
     */
    fun refresh(): FlowItemHolder<*> {
        if (this is ArticleCardHolder) {
            // Hides the source label and tints the action icon once the card is bound
            this.setOnBound {
                // The app container is read each time the callback runs, not when refresh is
                // called.
                val appContainer = AppContainer.peekInstance()
                val appConfig = appContainer.coreServices
                // In SDK mode the source label is hidden unless the home feed type is
                // PublicationsRSSFeed.
                if (appConfig.appMode.isSdkMode && appConfig.oemBuildParams.homeFeedType != AppConfig.NewsFeedApi.PublicationsRSSFeed) {
                    it.sourceName?.visibility = View.GONE
                }
                // The active icon is chosen when the article has a legacyName or hasIds() returns
                // true; a null model or article falls through to the default icon.
                if (it.currentModel?.article?.legacyName != null ||
                    it.currentModel?.article?.hasIds() == true
                ) {
                    it.actionButton?.run {
                        setImageResource(DrawableIds.actionIconActive)
                        // SRC_IN paints the given color over the icon's opaque pixels only.
                        colorFilter = PorterDuffColorFilter(
                            ContextCompat.getColor(context, ColorIds.actionTintActive),
                            PorterDuff.Mode.SRC_IN
                        )
                    }
                } else {
                    it.actionButton?.run {
                        setImageResource(DrawableIds.actionIconDefault)
                        colorFilter = PorterDuffColorFilter(
                            ContextCompat.getColor(context, ColorIds.actionTintDefault),
                            PorterDuff.Mode.SRC_IN
                        )
                    }
                }
            }
        }

        return this
    }

    /**
     * Hides the divider and clears lastHeight, so the next updateHeight call applies whatever
     * height it computes.
     */
    fun reset() {
        if (divider != null) {
            applyHeight(0)
        }
        lastHeight = -1
    }

    /**
     * Subclasses bind their views from model here; the grid holders cast its blocks to
     * ArticleBlock by index.
     */
    abstract fun bindModel(
        service: Service,
        model: T,
        listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    )
}
