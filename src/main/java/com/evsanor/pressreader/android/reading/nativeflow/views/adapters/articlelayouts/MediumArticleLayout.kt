/*
 * Defines the medium article layout: thirteen primary rules from the single-block rule package,
 * plus AnyTextBlockRule as the one secondary rule, all registered into the inherited
 * BlockLayoutRegistry when the object is built. Its factory appends an instance to the caller's
 * queue only for viewport widths at or above the value DisplayUtils.dpToPx returns for 800, and
 * leaves the queue untouched otherwise. The check has no upper limit, so wide viewports that also
 * pass the 1080-based checks of the wide layouts get this layout as well.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts

import android.content.Context
import android.graphics.Point
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.AnyTextBlockRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.FirstBlockLinkRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.FirstBlockTextRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.LeadLinkAltRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.LeadLinkRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.LeadTextLengthRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.LongFirstTextRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.MinBlockCountRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.MinTwoBlockCountRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.SecondLinkTextRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.SixBlockLinkRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.ThreeBlockLinkRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.TwoBlockLinkRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single.TwoLinkThenTextRule

class MediumArticleLayout(
        private val context: Context,
        private val viewPort: Point
) : BlockLayoutRegistry() {

    init {
        // The primary rules are handed over in the listed order and share the constructor's
        // Context. addSecondaryBlocks is called only after this call returns.
        addPrimaryBlocks(
                FirstBlockLinkRule(context),
                LeadLinkRule(context),
                LeadLinkAltRule(context),
                MinTwoBlockCountRule(context),
                SecondLinkTextRule(context),
                ThreeBlockLinkRule(context),
                MinBlockCountRule(context),
                LongFirstTextRule(context),
                FirstBlockTextRule(context),
                TwoLinkThenTextRule(context),
                TwoBlockLinkRule(context),
                LeadTextLengthRule(context),
                SixBlockLinkRule(context)
        )
        addSecondaryBlocks(
                AnyTextBlockRule(context)
        )
    }

    companion object FACTORY {
        /**
         * This method only appends and never clears or reorders the queue, so entries already
         * added by other factories stay ahead of this one. The viewPort passed in is the one
         * stored in the new instance.
         */
        fun addLayouts(queue: MutableList<BlockLayoutRegistry>, context: Context, viewPort: Point) {
            if (viewPort.x >= DisplayUtils.dpToPx(800)) {
                queue.add(MediumArticleLayout(context, viewPort))
            }
        }
    }
}
