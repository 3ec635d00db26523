/*
 * Binds a section header row made of a title, an optional subtitle, a feed icon and a colour
 * stripe. bindModel reads feed data only from a HomeFeedSectionHeader. It sets the title's top
 * margin by whether a subtitle is shown, then asks iconFor for a drawable. If one is found, the
 * icon is shown and tinted with colorFor; otherwise the icon is hidden and the stripe takes the
 * default section colour. The companion inflates the row and holds the two lookups.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import com.evsanor.pressreader.android.ColorIds
import com.evsanor.pressreader.android.DrawableIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.HomeFeedSectionHeader
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.LabelItem
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

/**
 * Instances come from create; the protected constructor leaves room for subclasses to reuse the
 * binding with their own layout.
 */
open class CategoryIcons protected constructor(itemView: View) :
    FlowItemHolder<LabelItem>(itemView) {

    /**
     * All four views are looked up once, at construction; the inflated layout must contain these
     * ids, or the non-null property types fail right here.
     */
    private val titleView: TextView = itemView.findViewById(ViewIds.title)
    private val subtitleView: TextView = itemView.findViewById(ViewIds.sub_title)
    private val iconView: ImageView = itemView.findViewById(ViewIds.title_icon)
    private val stripeView: View = itemView.findViewById(ViewIds.title_stripe)

    /**
     * Nothing is done here; all content is set in bindModel.
     */
    override fun bind() = Unit
    private fun applyStripeColor(color: Int) {
        stripeView.setBackgroundColor(color)
    }

    override fun bindModel(
        service: Service,
        section: LabelItem,
        listener: FlowCallbacks,
        pdfController: PdfDocumentController?,
        articlePreviewLayoutManager: PageSizer,
        mode: ArticleHtmlController.ViewMode
    ) {
        titleView.text = section.label
        var subtitle: String? = null
        // -1 matches no branch of iconFor, so an item without feed data can never resolve to an
        // icon.
        var feedType = -1
        var name: String? = null
        var hasFeed = false

        // Only HomeFeedSectionHeader carries feed data; for any other LabelItem the icon is
        // hidden and the stripe gets the default colour.
        if (section is HomeFeedSectionHeader) {
            val feedSection = section.feedSection
            subtitle = feedSection.subtitle
            feedType = feedSection.type
            name = feedSection.name
            hasFeed = true
        }

        // TextUtils.isEmpty treats null and "" alike, so a non-feed item or a blank subtitle hides
        // the subtitle view.
        val hasSubtitle = !TextUtils.isEmpty(subtitle)
        subtitleView.setVisibility(if (hasSubtitle) View.VISIBLE else View.GONE)
        subtitleView.text = subtitle

        // Less top margin above the title when a subtitle is shown.
        val titleLayoutParams = titleView.layoutParams as ViewGroup.MarginLayoutParams
        if (hasSubtitle) {
            titleLayoutParams.topMargin = DisplayUtils.dpToPx(0)
        } else {
            titleLayoutParams.topMargin = DisplayUtils.dpToPx(4)
        }

        if (hasFeed) {
            val res = iconFor(feedType, name)
            if (res != null) {
                // Only the icon is tinted on this branch; the stripe keeps whatever colour it
                // already has.
                iconView.setImageResource(res)
                iconView.setVisibility(View.VISIBLE)
                // The tint uses the same name lookup as colorFor, so a "Sports" feed gets its
                // fixed colour, while "Arts" has an icon but falls back to the default colour.
                DrawableCompat.setTint(
                    iconView.drawable,
                    colorFor(name, itemView.context)
                )
            } else {
                applyStripeColor(
                    itemView.resources.getColor(ColorIds.section_default_color)
                )
                iconView.setVisibility(View.GONE)
            }
        } else {
            applyStripeColor(
                itemView.resources.getColor(ColorIds.section_default_color)
            )
            iconView.setVisibility(View.GONE)
        }
    }

    companion object {

        @JvmStatic
        fun create(parent: ViewGroup): CategoryIcons {
            return CategoryIcons(
                LayoutInflater.from(parent.context)
                    .inflate(ResIdsMain.section_header_item, parent, false)
            )
        }

        @JvmStatic
        fun colorFor(name: String?, context: Context): Int {
            return if (name != null) {
                when (name) {
                    "Business" -> -15968098
                    "Editorial" -> -1141993
                    "Entertainment" -> -9677098
                    "International" -> -3407872
                    "Sports" -> -11611268
                    "Tech", "Technology" -> -14242336
                    else -> context.resources.getColor(ColorIds.section_default_color)
                }
            } else {
                context.resources.getColor(ColorIds.section_default_color)
            }
        }

        /**
         * Types 0, 4 and 7 give a fixed icon whatever the name, and only type 6 looks at the name.
         * For example, (6, "Health") gives ic_section_health, while (6, null), (6, "Weather") and
         * (3, "Sports") all give null. For bindModel, a null result means the icon is hidden.
         */
        fun iconFor(feedType: Int, name: String?): Int? {
            return when (feedType) {
                0 -> {
                    DrawableIds.ic_section_sponsored
                }
                4 -> DrawableIds.ic_section_recommended
                6 -> {
                    if (name != null) {
                        when (name) {
                            "Arts" -> DrawableIds.ic_section_arts
                            "Business" -> DrawableIds.ic_section_business
                            "Editorial" -> DrawableIds.ic_section_editorial
                            "Entertainment" -> DrawableIds.ic_section_entertainment
                            "Health" -> DrawableIds.ic_section_health
                            "International" -> DrawableIds.ic_section_international
                            "Opinion" -> DrawableIds.ic_section_opinion
                            "Politics" -> DrawableIds.ic_section_politics
                            "Recommended" -> DrawableIds.ic_section_recommended
                            "Science" -> DrawableIds.ic_section_science
                            "Sports" -> DrawableIds.ic_section_sports
                            "Tech", "Technology" -> DrawableIds.ic_section_tech
                            else -> null
                        }
                    } else {
                        null
                    }
                }
                7 -> DrawableIds.ic_section_marketplace
                else -> null
            }
        }
    }
}
