/*
 * Defines the wide article layout from the extended rule package: fifteen primary matchers and
 * rules plus AnyBlockRule as the secondary entry, registered into the inherited
 * BlockLayoutRegistry during construction with a shared Context. It holds the same primary rules
 * as WideAltArticleLayout in the same order, plus ShortCaptionMatcher placed just before
 * LongLeadTextRule. The factory adds an instance to the caller's queue for viewport widths at or
 * above the value DisplayUtils.dpToPx returns for 1080, and adds nothing below that.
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
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.ShortCaptionMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.ThreeBlocksMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.ThreeLeadImageMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.TwoImageLongCaptionMatcher
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules.TwoImageTwoLongTextMatcher

/**
 * The constructor keeps the Context and viewPort as private properties. The Context is passed on
 * to every rule created in the init block.
 */
class WideArticleLayout(
        private val context: Context,
        private val viewPort: Point
) : BlockLayoutRegistry() {

    init {
        // ShortCaptionMatcher is the one entry missing from WideAltArticleLayout's list. It sits
        // after NoImageThenImageMatcher and before LongLeadTextRule, so the first thirteen
        // positions line up with the other layout's list and the last entry is shifted by one.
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
                ShortCaptionMatcher(context),
                LongLeadTextRule(context)
        )
        // AnyBlockRule is the only secondary rule, and it is registered after all the primary
        // rules.
        addSecondaryBlocks(
                AnyBlockRule(context)
        )
    }

    companion object FACTORY {
        fun addLayouts(queue: MutableList<BlockLayoutRegistry>, context: Context, viewPort: Point) {
            // The bound is inclusive: a width equal to the converted 1080 qualifies, and any width
            // below it adds nothing.
            if (viewPort.x >= DisplayUtils.dpToPx(1080)) {
                queue.add(WideArticleLayout(context, viewPort))
            }
        }
    }
}
