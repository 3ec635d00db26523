/*
 * Defines an alternative wide article layout built from the extended rule package: fourteen
 * primary matchers and rules plus AnyBlockRule as the secondary entry, all registered in the init
 * block with one shared Context. Its primary list is the same as WideArticleLayout's, in the same
 * order, except that ShortCaptionMatcher is absent. The factory admits the layout for viewport
 * widths at or above the value DisplayUtils.dpToPx gives for 1080, which is the threshold
 * WideArticleLayout also uses.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts

import android.content.Context
import android.graphics.Point
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.AnyBlockRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.EightWithImageMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.FirstImageLongTextMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.FirstImageMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.FirstNoImageLongTextMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.FourBlocksMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.FourImageMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.LongLeadTextRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.MediumTextRule
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.NoImageGroupMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.NoImageThenImageMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.ThreeBlocksMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.ThreeLeadImageMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.TwoImageLongCaptionMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.TwoImageTwoLongTextMatcher

class WideAltArticleLayout(
        private val context: Context,
        private val viewPort: Point
) : BlockLayoutRegistry() {

    init {
        // The sequence runs from MediumTextRule to LongLeadTextRule. WideArticleLayout inserts
        // ShortCaptionMatcher between the last two entries here, so edits to one list do not carry
        // over to the other.
        addPrimaryBlocks(
                MediumTextRule(context),
                FourImageMatcher(context),
                FourBlocksMatcher(context),
                EightWithImageMatcher(context),
                ThreeLeadImageMatcher(context),
                TwoImageTwoLongTextMatcher(context),
                TwoImageLongCaptionMatcher(context),
                NoImageGroupMatcher(context),
                FirstImageLongTextMatcher(context),
                FirstImageMatcher(context),
                ThreeBlocksMatcher(context),
                FirstNoImageLongTextMatcher(context),
                NoImageThenImageMatcher(context),
                LongLeadTextRule(context)
        )
        addSecondaryBlocks(
                AnyBlockRule(context)
        )
    }

    companion object FACTORY {
        fun addLayouts(queue: MutableList<BlockLayoutRegistry>, context: Context, viewPort: Point) {
            // This layout shares its 1080-based bound with WideArticleLayout, and
            // MediumArticleLayout uses an 800-based bound. A viewport of 1200 passes all three
            // checks, while one of 900 passes only the medium check.
            if (viewPort.x >= DisplayUtils.dpToPx(1080)) {
                queue.add(WideAltArticleLayout(context, viewPort))
            }
        }
    }
}
