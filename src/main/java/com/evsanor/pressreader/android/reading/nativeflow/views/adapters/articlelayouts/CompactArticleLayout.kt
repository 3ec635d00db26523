/*
 * Builds the set of block rules for the narrowest article layout and offers a factory that adds it
 * to a caller's list only when the viewport width falls within the bounds that DisplayUtils.dpToPx
 * gives for 0 and 800. The constructor fills the inherited BlockLayoutRegistry with ten primary
 * rules from the grouped rule package and one secondary rule, and every rule gets the same
 * Context.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts

import android.content.Context
import android.graphics.Point
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped.AnyTextBlockGroupRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped.BalancedColumnsRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped.FourBlockTitleRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped.LeadLongTextRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped.LeadShortTextRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped.TextLengthRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped.ThreeBlockTitleRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped.TitleOnlyRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped.TwoBlockLeadRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped.TwoBlockPairRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped.TwoBlockRule

class CompactArticleLayout(
    private val context: Context,
    private val viewPort: Point
) : BlockLayoutRegistry() {

    init {
        // Rules are passed in this order, each built with the constructor's Context. The
        // superclass constructor has already run by the time this init block calls the inherited
        // methods.
        addPrimaryBlocks(
            ThreeBlockTitleRule(context),
            FourBlockTitleRule(context),
            LeadLongTextRule(context),
            LeadShortTextRule(context),
            TextLengthRule(context),
            TitleOnlyRule(context),
            BalancedColumnsRule(context),
            TwoBlockRule(context),
            TwoBlockLeadRule(context),
            TwoBlockPairRule(context)
        )
        addSecondaryBlocks(
            AnyTextBlockGroupRule(context)
        )
    }

    /**
     * Because the companion is named, callers can reach the factory as
     * CompactArticleLayout.addLayouts or as CompactArticleLayout.FACTORY.addLayouts.
     */
    companion object FACTORY {
        fun addLayouts(queue: MutableList<BlockLayoutRegistry>, context: Context, viewPort: Point) {
            // The range includes both ends. A width equal to the converted 800 passes here and
            // also passes the >= check in MediumArticleLayout, so it gets both layouts when both
            // factories see the same viewport. A width of 500 passes only this check.
            if (viewPort.x in DisplayUtils.dpToPx(0)..DisplayUtils.dpToPx(800)) {
                queue.add(CompactArticleLayout(context, viewPort))
            }
        }
    }
}
