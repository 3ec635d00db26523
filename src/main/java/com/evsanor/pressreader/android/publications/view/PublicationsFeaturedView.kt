/*
 * Provides the featured section variant of the publications section view. It uses the top-news
 * thumbnail adapter, sets the page size equal to the item size, and takes spacing from featured
 * dimensions.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.publications.adapter.NewspaperFilterAdapter
import com.evsanor.pressreader.android.publications.adapter.TopNewsThumbnailAdapter
import com.evsanor.pressreader.android.resources.BoolRes
import com.evsanor.pressreader.android.resources.DimenRes
import kotlin.math.max

class PublicationsFeaturedView(
    context: Context,
    attrs: AttributeSet?
) : PublicationsSectionView(context, attrs) {

    override fun createAdapter(baseUrl: String, pageSize: Point, mode: NewspaperFilter.Mode): NewspaperFilterAdapter = TopNewsThumbnailAdapter(
        baseUrl, pageSize, subscription
    ).apply { showDate = haveIssues }

    override fun calculatePageSize(itemWidth: Int, itemHeight: Int): Point {
        return Point(itemWidth, itemHeight)
    }

    override fun getLargeSpacing(): Int {
        val isTablet = context.resources.getBoolean(BoolRes.is_tablet)
        val defaultSpacing = context.resources.getDimensionPixelOffset(DimenRes.featured_large_spacing)
        // On a tablet in landscape the spacing is at least 40% of the screen height. With a height
        // of 800 and a default of 48, max(48, 320) gives 320.
        return if (isTablet && DisplayUtils.isLandscape()) {
            max(defaultSpacing, (DisplayUtils.getScreenHeight(context) * 0.4).toInt())
        } else {
            defaultSpacing
        }
    }

    override fun getItemSpacing(): Int =
        context.resources.getDimensionPixelOffset(DimenRes.featured_item_spacing)

    override fun getGridSpacing(): Int =
        context.resources.getDimensionPixelOffset(DimenRes.featured_grid_spacing)
}
