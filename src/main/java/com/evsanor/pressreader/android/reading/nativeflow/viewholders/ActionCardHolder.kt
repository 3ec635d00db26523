/*
 * Builds and binds an onboarding action card for the feed. The factory assembles a padded, themed
 * LinearLayout that holds a bold header and a description, then wraps it in the holder. On bind,
 * the item's status picks one of two sets of title, message and button texts, and routes the
 * button's click to one of two top-level functions that change the callbacks' loading state.
 * NotCompleted and Canceled share one set and report false, while Completed reports true. bind()
 * does nothing, so all per-item state comes from bindModel.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.OnboardingItem
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import com.evsanor.pressreader.android.ui.theme.ThemeUtils
import com.evsanor.pressreader.android.view.ItemLayoutBuilder
import com.evsanor.pressreader.android.view.buildSection
import pdf.odyssey.PdfDocumentController

class ActionCardHolder(view: View) : FlowItemHolder<OnboardingItem>(view) {
    companion object FACTORY {

        /**
         * Builds the content first, then adds equal 16dp padding on every side, the themed
         * background and elevation, and returns a holder around that same container.
         */
        fun create(parent: ViewGroup): ActionCardHolder {
            val context = parent.context

            val container = createLayout(context)

            // Add some spacing around the card.
            container.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(16), DisplayUtils.dp(16), DisplayUtils.dp(16))
            // card background from the theme
            val typedArray = context.obtainStyledAttributes(intArrayOf(R.attr.feedCardBackground))
            // Index 0 refers to the only attribute requested above, and white is used when the
            // theme does not define feedCardBackground.
            val color = typedArray.getColor(0, Color.WHITE)
            // The color must be read before recycle, because recycle returns the TypedArray to the
            // framework and reading it afterwards is not allowed.
            typedArray.recycle()
            container.setBackgroundColor(color)
            // elevation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                container.elevation = DisplayUtils.dp(2).toFloat()
            }

            return ActionCardHolder(container)
        }

        /**
         * The header is added before the description, and the container produced by buildSection
         * becomes the card's root view.
         */
        private fun createLayout(context: Context): LinearLayout {
            return ItemLayoutBuilder(context)
                .addBoldText(
                    R.string.action_card_header,
                    DisplayUtils.dp(0),
                    DisplayUtils.dp(0),
                    DisplayUtils.dp(28).toFloat(),
                    Typeface.create("sans-serif-black", Typeface.NORMAL),
                    ThemeUtils.getAttrColor(context, R.attr.feedCardTitleColor),
                    3
                )
                .addText(
                    R.string.action_card_description,
                    0,
                    DisplayUtils.dp(30),
                    ContextCompat.getColor(context, R.color.feed_card_text),
                    3,
                    0,
                    0
                )
                .buildSection()
                .container
        }
    }

    /**
     * Each lookup can yield null when the id is not in the card. The safe calls in bindModel then
     * skip that view instead of failing.
     */
    private val titleView = itemView.findViewById<TextView?>(R.id.action_card_title)
    private val subtitleView = itemView.findViewById<TextView?>(R.id.action_card_message)
    private val actionView = itemView.findViewById<TextView?>(R.id.action_card_button)

    override fun bindModel(service: Service, model: OnboardingItem, listener: FlowCallbacks, pdfDocumentController: PdfDocumentController?, articlePreviewLayoutManager: PageSizer, mode: ArticleHtmlController.ViewMode) {
        // Any status not listed falls to the empty branch, which leaves the texts and click
        // listener the views already hold.
        when (model.status) {
            OnboardingItem.Status.NotCompleted,
            OnboardingItem.Status.Canceled -> {
                titleView?.setText(R.string.action_card_not_completed_title)
                subtitleView?.setText(R.string.action_card_not_completed_message)
                actionView?.run {
                    setText(R.string.action_card_not_completed_button)
                    // The clicked view is passed on, but the outcome is only a loading-state
                    // change.
                    setOnClickListener { onNegativeClick(listener, it) }
                }
            }
            OnboardingItem.Status.Completed -> {
                titleView?.setText(R.string.action_card_completed_title)
                subtitleView?.setText(R.string.action_card_completed_message)
                actionView?.run {
                    setText(R.string.action_card_completed_button)
                    setOnClickListener { onPositiveClick(listener, it) }
                }
            }
            else -> {}
        }
    }

    override fun bind() {

    }
}

/**
 * Called from the Completed card's button, it reports loading as true to the callbacks.
 */
private fun onPositiveClick(listener: FlowCallbacks, view: View) {
    listener.onLoadingChanged(true)
}

/**
 * Called from the NotCompleted and Canceled card's button, it reports loading as false.
 */
private fun onNegativeClick(listener: FlowCallbacks, view: View) {
    listener.onLoadingChanged(false)
}
