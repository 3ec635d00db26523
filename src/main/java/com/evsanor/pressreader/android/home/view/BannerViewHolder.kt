/*
 * Binds a feed placeholder item to a BannersView that shows hub banners, chosen from the location
 * permission state and two media route states. bindModel loads the banner list and then styles the
 * view with padding, the theme's card background and elevation. It also passes a callback that
 * reruns the whole bind. loadBannerItems registers that callback on any route whose item has not
 * loaded yet, so the banners are rebuilt once it arrives. findHostActivity walks the context chain
 * so the rationale check can run against an activity.
 */
package com.evsanor.pressreader.android.home.view

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.AttrIds
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.permissions.PermissionHelper
import com.evsanor.pressreader.android.personalization.BooleanProvider
import com.evsanor.pressreader.android.personalization.ConstantBooleanProvider
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.view.BannersView
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.PlaceholderItem
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

class BannerViewHolder(private val  bannerView: View) : FlowItemHolder<PlaceholderItem>(bannerView) {

    companion object Factory {
        /**
         * The view is built in code with no attributes, which lets bindModel cast the held view to
         * BannersView.
         */
        fun create(parent: ViewGroup): BannerViewHolder = BannerViewHolder(BannersView(parent.context, null)  )
    }

    private fun buildBannerItems(context: Application,
                                 currentRouteState: BooleanProvider?,
                                 activeRouteState: BooleanProvider?): List<HubItem> {
        val isDeviceLocationGranted = PermissionHelper.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        // Without a host activity the rationale cannot be checked, so it is taken as false.
        val shouldShowLocationRationale = findHostActivity()?.let {

            PermissionHelper.shouldShowRationale(it, Manifest.permission.ACCESS_FINE_LOCATION)
        } ?: false

        return HubItem.buildBannerList(
            isDeviceLocationGranted,
            shouldShowLocationRationale,
            null,
            currentRouteState,
            activeRouteState
        )
    }

    private fun loadBannerItems(context: Application, refreshUI : ()-> Unit): List<HubItem>
    {
        var  bannerItems : List<HubItem>
        // A null current route fails the == true test just as false does, so both cases build
        // banners with null route states.
        if (AppContainer.peekInstance().currentRoute?.isAvailable() == true) {
            val currentRoute = AppContainer.peekInstance().activeMediaRoute
            val activeRoute = AppContainer.peekInstance().mediaRoute

            val currentItem = currentRoute?.getItemState()

            // Stays a constant false provider while the item is still loading, so banners are
            // built now and rebuilt later through refreshUI.
            var currentRouteState: BooleanProvider = ConstantBooleanProvider(false)
            if (currentItem is Resource.Success) {
                currentRouteState = currentItem.value
            } else {
                // Rebind once the item has been loaded
                currentRoute?.withLoadedItem {
                    refreshUI()
                }
            }

            val activeItem = activeRoute?.getItemState()

            var activeRouteState: BooleanProvider = ConstantBooleanProvider(false)
            if (activeItem is Resource.Success) {
                activeRouteState = activeItem.value
            } else {
                // Same fallback as the first route: each route whose item is still pending
                // registers its own refresh callback.
                activeRoute?.withLoadedItem {
                    refreshUI()
                }
            }

            bannerItems = buildBannerItems(context, currentRouteState, activeRouteState)
        } else {
            bannerItems = buildBannerItems(context, null, null)
        }

        return bannerItems
    }

    override fun bindModel(
            service: Service,
            model: PlaceholderItem,
            listener: FlowCallbacks,
            pdfController: PdfDocumentController?,
            layoutManager: PageSizer,
            viewMode: ArticleHtmlController.ViewMode
    ) {
        val bannersView = bannerView as BannersView
        val application = bannersView.context.applicationContext as Application
        // The callback rebinds with the same arguments, which reloads the banners and reapplies
        // the styling below.
        bannersView.setBanners(loadBannerItems(application) {
            bindModel(service, model, listener, pdfController, layoutManager, viewMode)
        })


        val horizontalMargin = DisplayUtils.dpToPx(14);
        val verticalMargin = DisplayUtils.dpToPx(16)
        val backgroundAttr = intArrayOf(AttrIds.feedCardBackground)
        // Resolves the feed card background from the current theme and falls back to white when
        // the attribute is missing. The typed array is recycled right after the read.
        val typedArray = bannersView.context.obtainStyledAttributes(backgroundAttr)
        val color = typedArray.getColor(0, Color.WHITE)
        typedArray.recycle()

        bannersView.apply {
            setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)
            setBackgroundColor(color)

            // View.elevation exists only from API 21, so older devices get no shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.elevation = DisplayUtils.dpToPxF(2)
            }
        }
    }

    override fun bind() {}

    private fun findHostActivity(): Activity? {
        var context = bannerView.context
        // Unwraps ContextWrapper layers, such as a themed wrapper around an activity, until an
        // Activity turns up. A context that is not a wrapper ends the loop with null.
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }

        return null
    }


}
