/*
 * Builds a promo card that leads to the personalization screen while onboarding is supported and
 * the user has not yet passed it. createView picks upsell or standard texts from an experiment
 * variant, inflates and sizes the card, and logs a Presented event. Tapping the card opens the
 * screen and logs Proceed. Item state is always a ready Success that wraps the current
 * availability, so observers are called at once.
 */
package com.evsanor.pressreader.android.personalization

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.DrawableIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.extensions.layoutInflater
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import kotlin.math.min

class PersonalizationCard : PersonalizationSource {

    /**
     * Taken from the app container when the card is constructed, so the container must already
     * exist at that point.
     */
    private val tracker: TrackerDispatcher = AppContainer.peekInstance().permissionsAdapter

    private val router: ScreenNavigator = AppContainer.peekInstance().themeHolder

    private fun createCardView(
        parent: ViewGroup,
        listener: PersonalizationSource.Listener,
        trackingPageName: AnalyticsTracker.Tab,
        isPremiumPlusUpsell: Boolean
    ): View {
        val ctx = parent.context
        val view: View =
            ctx.layoutInflater.inflate(ResIdsMain.personalization_card, parent, false)

        val title = view.findViewById<TextView>(ViewIds.personalization_title)
        val subTitle = view.findViewById<TextView>(ViewIds.personalization_subtitle)
        val logo = view.findViewById<ImageView>(ViewIds.personalization_logo)
        val container = view.findViewById<RelativeLayout>(ViewIds.personalization_container)

        // Title and subtitle both follow the same flag, so upsell and standard texts are never
        // mixed.
        val titleId = if (isPremiumPlusUpsell) {
            StringIds.personalization_upsell_title
        } else {
            StringIds.personalization_title
        }

        val subTitleId = if (isPremiumPlusUpsell) {
            StringIds.personalization_upsell_subtitle
        } else {
            StringIds.personalization_subtitle
        }

        title.setText(titleId)
        subTitle.setText(subTitleId)

        logo.setImageResource(DrawableIds.personalization_logo)

        // Inside a ListView the card fills the row width and wraps its content. Elsewhere it gets
        // a fixed pixel width from computeCardWidth and a fixed height from a dimension resource.
        container.layoutParams = if (parent is ListView) {
            //when used with ListView
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            val width = computeCardWidth(ctx)
            val height = ctx.resources.getDimensionPixelOffset(DimenIds.personalization_card_height)
            FrameLayout.LayoutParams(width, height)
        }

        // Navigation runs before the Proceed event is logged.
        view.setOnClickListener {
            openPersonalization(ctx)
            tracker.trackFeatureAction(
                AnalyticsTracker.Feature.Personalization,
                AnalyticsTracker.PromptAction.Proceed,
                trackingPageName,
            )
        }

        return view
    }

    /**
     * Starts at twice the item width. On phones it is capped at the smallest screen side minus
     * four offsets, and one offset is then added. Example: item 300, offset 16, smallest side 1080
     * gives min(600, 1016) + 16 = 616. With a smallest side of 540 it gives min(600, 476) + 16 =
     * 492. Tablets skip the cap and get 616.
     */
    private fun computeCardWidth(ctx: Context): Int {
        val size = DisplayUtils.getScreenSize(ctx)
        val smallestSide = min(size.x, size.y)

        val defaultSize = ctx.resources.getDimensionPixelOffset(DimenIds.personalization_card_item_width)
        val offset = ctx.resources.getDimensionPixelOffset(DimenIds.personalization_card_offset)
        var resultWidth = defaultSize * 2

        if (!DisplayUtils.isTablet()) {
            resultWidth =
                min(resultWidth, smallestSide - offset * 4)
        }

        return resultWidth + offset
    }

    private fun openPersonalization(ctx: Context) {
        // The !! throws if no router can be found for ctx. The local router is passed to the field
        // this.router, which performs the transition.
        val router = ScreenNavigator.findRouter(ctx)!!
        this.router.openWithTransition(router, Bundle(), -1)
    }

    override fun createView(
        parent: ViewGroup,
        listener: PersonalizationSource.Listener,
        trackingPageName: AnalyticsTracker.Tab,
    ): View {
        val subscriptionFlow = AppContainer.peekInstance().coreServices.experimentSettings.onboardingBannerTextsVariant
        // Only variant value 1 selects the upsell texts; every other value uses the standard ones.
        val isPremiumPlusUpsell = subscriptionFlow == 1

        // The Presented event is logged once for each view built, after the view is fully set up.
        return createCardView(parent, listener, trackingPageName, isPremiumPlusUpsell).also {
            tracker.trackFeatureAction(
                AnalyticsTracker.Feature.Personalization,
                AnalyticsTracker.PromptAction.Presented,
                trackingPageName
            )
        }
    }

    override fun getItemState(): Resource<out BooleanProvider> {
        return Resource.Success(ConstantBooleanProvider(isAvailable()))
    }

    override fun observeItemState(listener: ((Resource<out BooleanProvider>) -> (Unit))?) {
        listener?.invoke(getItemState())
    }

    /**
     * Both settings are read fresh on each call, so availability changes as soon as onboarding is
     * passed.
     */
    override fun isAvailable(): Boolean {
        val enabled = AppContainer.peekInstance().coreServices.onboardingSettings.isOnboardingSupported
        val completed = AppContainer.peekInstance().userProvider.isOnboardingPassed()
        return enabled && !completed
    }
}
