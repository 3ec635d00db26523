/*
 * Builds one banner view per hub item for a RecyclerView. Each position is its own view type, so
 * every view is fully built when it is created and binding does nothing. Trial and onboarding
 * banners come from route objects taken from AppContainer. Gift and books banners are inflated
 * from layouts and sized with getBannerWidth and banner_height. The books banner loads up to four
 * covers with Glide and overlaps them to fit; its click reports to analytics and then to the
 * optional listener. The gift banner's click requests fine location permission and reports a
 * hot-spot action.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.Manifest
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.glide.transform.TopCropInsideTransformation
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.permissions.PermissionHelper
import com.evsanor.pressreader.android.personalization.PersonalizationSource
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.search.R

import kotlin.math.min

/**
 * Holds the banner list given at construction and reads it by position in both getItemCount and
 * onCreateViewHolder.
 */
class BannersAdapter(private val banners: List<HubItem>) : RecyclerView.Adapter<BannersAdapter.BannerViewHolder>() {

    /**
     * Analytics dispatcher taken from the AppContainer instance when the adapter is built; both
     * click handlers report through it.
     */
    private val analytics: TrackerDispatcher = AppContainer.peekInstance().permissionsAdapter
    /**
     * Optional callback invoked only from the books banner click, after the analytics event; while
     * null, that click only tracks.
     */
    var listener: BannerClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        // viewType equals the adapter position (see getItemViewType), so it indexes straight into
        // banners.
        val item = banners[viewType]

        // Trial and onboarding banners pass 1 and 2 to createBannerView; any HubItem subtype not
        // listed here makes view creation throw.
        val view: View = when (item) {
            is HubItem.TrialBanner -> createBannerView(parent, 1)
            is HubItem.OpenOnboardingBanner -> createBannerView(parent, 2)
            is HubItem.GiftBanner -> createGiftBanner(parent)
            is HubItem.BooksBanner -> createBooksBanner(parent, item.booksForBanner)
            else -> throw IllegalArgumentException("Unknown banner: ${item.javaClass}")
        }

        return BannerViewHolder(view)
    }

    override fun getItemCount() = banners.size

    /**
     * Views are fully set up in onCreateViewHolder, and because each position has its own view
     * type, a holder is only reused for the position it was built for.
     */
    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {}

    inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Every position is its own view type, so the banner view is built for that item
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Types 1 and 2 pick the two route objects from AppContainer, which must be non-null or the !!
     * throws; any other value falls back to currentRoute.
     */
    private fun createBannerView(parent: ViewGroup, type: Int): View {
        val source = when (type) {
            1 -> AppContainer.peekInstance().activeMediaRoute!!
            2 -> AppContainer.peekInstance().mediaRoute!!
            else -> AppContainer.peekInstance().currentRoute
        }
        // The listener object overrides nothing, so it adds no behaviour of its own. createView
        // must give the view layoutParams, because the next line dereferences them directly.
        val view = source.createView(parent, object : PersonalizationSource.Listener {}, AnalyticsTracker.Tab.Publications)
        // Only the width is switched to wrap content; the height stays as createView set it.
        view.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        return view
    }

    private fun createBooksBanner(parent: ViewGroup, books: List<Book>): View {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.books_banner, parent, false)

        val booksLayout = view.findViewById<ConstraintLayout>(R.id.books_layout)
        // Tablets use four cover slots and phones three; the layout always holds four ImageViews.
        val coversCount = if (DisplayUtils.isTablet()) 4 else 3

        val width = getBannerWidth(parent.context)
        val height = parent.context.resources.getDimensionPixelOffset(R.dimen.banner_height)
        // Gives the books banner the same width and height rules as the gift banner uses outside a
        // ListView.
        booksLayout.layoutParams = FrameLayout.LayoutParams(width, height)

        val coversLayout =
            arrayOf(view.findViewById<ImageView>(R.id.imageView),
                view.findViewById<ImageView>(R.id.imageView2),
                view.findViewById<ImageView>(R.id.imageView3),
                view.findViewById<ImageView>(R.id.imageView4))
                .asList()

        // All four slots start hidden, so only slots that get a book become visible below.
        coversLayout.forEach {
            it.visibility = View.GONE
        }

        val res = parent.context.resources
        val coverWidth = res.getDimensionPixelOffset(R.dimen.book_cover_width)
        val horizontalPaddings = res.getDimensionPixelOffset(R.dimen.banner_horizontal_padding) * 2

        // Covers overlap by this amount so that all of them fit into the banner width
        val actualWidth = width - horizontalPaddings
        val desiredWidth = coversCount * coverWidth
        val delta = coversCount - 1
        // Example: a 600 px banner with 16 px padding on each side leaves 568 px. Three 200 px
        // covers want 600 px, so each of the 2 gaps overlaps by (600 - 568) / 2 = 16 px. If the
        // covers already fit, the offset is negative and the margin spaces them apart instead.
        val coversOffset = (desiredWidth - actualWidth) / delta

        for (index in 0 until coversCount) {
            if (index > 0) {
                val args = coversLayout[index].layoutParams as ConstraintLayout.LayoutParams
                // The first cover keeps its margin. Every later slot in range is pulled back by
                // the offset, even one that has no book and stays hidden.
                args.setMarginStart(coversOffset * -1)
            }
            // The radius rounds only the top-left and top-right corners; the bottom corners stay
            // square.
            val size = res.getDimensionPixelOffset(R.dimen.book_cover_corner_radius).toFloat()

            // With fewer books than slots, the extra slots stay GONE; books beyond coversCount are
            // not shown.
            if (index < books.size) {
                Glide.with(parent.context)
                    .load(books[index].previewUrl)
                    .transform(TopCropInsideTransformation(),
                        GranularRoundedCorners(size, size, 0f, 0f))
                    .into(coversLayout[index])

                coversLayout[index].visibility = View.VISIBLE
            }
        }

        view.setOnClickListener {
            analytics.trackFeatureAction(AnalyticsTracker.Feature.Books, AnalyticsTracker.PromptAction.Proceed, AnalyticsTracker.Tab.Publications)
            listener?.onClick()
        }

        return view
    }

    private fun onHotSpotClick(parent: ViewGroup, v: View) {
        val activity = ScreenNavigator.findActivity(parent.context)
        // The !! throws if no activity can be found from the parent's context. The analytics event
        // is sent only after the permission request call returns.
        PermissionHelper.requestPermissions(activity!!, Manifest.permission.ACCESS_FINE_LOCATION)
        analytics.trackFeatureAction(AnalyticsTracker.Feature.HotSpotServices, AnalyticsTracker.PromptAction.Proceed, AnalyticsTracker.Tab.Publications)
    }

    private fun createGiftBanner(parent: ViewGroup): View {
        val inflater = LayoutInflater.from(parent.context)
        val context = parent.context
        val view = inflater.inflate(R.layout.gift_banner, parent, false)
        val titleView = view.findViewById<TextView>(R.id.title)
        val summaryView = view.findViewById<TextView>(R.id.summary)
        val logoView = view.findViewById<ImageView>(R.id.logo)
        val layout = view.findViewById<RelativeLayout>(R.id.banner_layout)
        titleView.setText(R.string.gift_banner_title)
        summaryView.setText(R.string.gift_banner_summary)
        logoView.setImageResource(R.drawable.ic_gift_banner)

        // Inside a ListView the banner fills the row width and wraps its height; elsewhere it gets
        // the fixed banner width and banner_height.
        layout.layoutParams = if (parent is ListView) {
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            FrameLayout.LayoutParams(getBannerWidth(context), context.resources.getDimensionPixelOffset(R.dimen.banner_height))
        }

        // The gift banner's click goes to onHotSpotClick rather than to listener.
        view.setOnClickListener {
            onHotSpotClick(parent, it)
        }
        return view
    }

    private fun getBannerWidth(context: Context): Int {
        val windowDimensions = DisplayUtils.getDisplaySize(context)
        // Using the shorter screen side keeps the result the same in either orientation.
        val screenWidth = min(windowDimensions.x, windowDimensions.y)
        val bannerMin = context.resources.getDimensionPixelOffset(R.dimen.banner_min_width).times(2)
        val bannerPadding = context.resources.getDimensionPixelOffset(R.dimen.item_spacing)
        // Example: on a phone with a 1080 px short side, 300 px banner_min_width and 16 px
        // spacing, the width is min(600, 1080 - 64) + 16 = 616 px. On a tablet it is always 600 +
        // 16 = 616, whatever the screen size.
        return if (DisplayUtils.isTablet()) (bannerMin + bannerPadding) else min(bannerMin, screenWidth - (bannerPadding * 4)) + bannerPadding
    }

    interface BannerClickListener {
        fun onClick()
    }
}
