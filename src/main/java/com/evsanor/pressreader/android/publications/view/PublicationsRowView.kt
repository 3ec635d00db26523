/*
 * Lays out one horizontal row of newspaper thumbnails inside the inflated LinearLayout, sized so
 * that spanCount items and the gaps between them fill a given width. populate first resets the
 * row, which returns every child thumbnail and spacer to its pool, then computes the item size,
 * takes a pooled or new thumbnail for each entry, binds it with a RoundedBitmapTransform built
 * from the row's flags, and puts a spacer between neighbours. The CompositeDisposable is handed to
 * every transform and cleared on reset, so disposables added for the previous contents are dropped
 * before new items are bound.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import androidx.core.view.children
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.transform.RoundedBitmapTransform
import com.evsanor.pressreader.android.v2.thumbnail.view.ThumbnailView
import com.evsanor.pressreader.android.v2.thumbnail.view.applyNewspaperSettings
import com.evsanor.pressreader.android.v2.thumbnail.view.isTitleOnly
import io.reactivex.disposables.CompositeDisposable

open class PublicationsRowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Assigned in init from the inflated layout; populate, clearViews and reset all read it, so it
     * must be set before any of them runs.
     */
    private lateinit var linearLayout: LinearLayout

    /**
     * Both flags are copied into each RoundedBitmapTransform when it is built, so a change only
     * reaches thumbnails bound by a later populate.
     */
    var haveIssues = false
    var linkedService = false

    private var itemWidth = 0
    private var itemHeight = 0

    /**
     * Pools hold detached views ready for reuse; the all* lists record each view created by this
     * row and are only appended to.
     */
    private var thumbnailPool: MutableList<ThumbnailView> = ArrayList()
    private var allThumbnails: MutableList<ThumbnailView> = ArrayList()

    private var allSpaces: MutableList<Space> = ArrayList()
    private var spacePool: MutableList<Space> = ArrayList()

    protected val subscription = CompositeDisposable()

    init {
        val view =
            LayoutInflater.from(context).inflate(LayoutRes.publicationsRow, this)

        if (view != null) {
            linearLayout = view.findViewById(ViewIds.list)
        }
    }

    /**
     * Sorts a child being cleared into the matching pool; a child of any other type is not kept.
     */
    private fun recycleView(view: View) {
        when (view) {
            is ThumbnailView -> thumbnailPool.add(view)
            is Space -> spacePool.add(view)
        }
    }

    private fun createThumbnail(): ThumbnailView = ThumbnailView(context, null).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    private fun buildItemConfig(
        newspaper: Publication,
        baseUrl: String
    ): RoundedBitmapTransform {
        // Reads itemWidth and itemHeight, so it has to run after populate has computed them for
        // the current width.
        return RoundedBitmapTransform(newspaper, subscription, baseUrl,
            itemWidth, itemHeight, haveIssues, false, linkedService)
    }

    private fun clearViews() {
        // Each thumbnail has its image reset as it is pooled, so a reused one cannot briefly show
        // the previous publication; removeAllViews runs after the loop so the children are still
        // attached while being iterated.
        linearLayout.children.forEach {
            recycleView(it)
            (it as? ThumbnailView)?.resetImage()
        }
        linearLayout.removeAllViews()
    }

    private fun obtainThumbnail(): ThumbnailView {
        // Reuse takes from the front of the pool; a new thumbnail is created only when the pool is
        // empty.
        val recycled = thumbnailPool.firstOrNull()
        if (recycled != null) {
            thumbnailPool.removeAt(0)
            return recycled
        }

        return createThumbnail().apply {
            allThumbnails.add(this)
        }
    }

    private fun obtainSpace(): Space {
        val recycled = spacePool.firstOrNull()

        if (recycled != null) {
            spacePool.removeAt(0)
            return recycled
        }

        return Space(context).apply {
            // Zero width and zero weight are placeholders: populate rewrites the width to the item
            // spacing before adding the spacer.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f)
            allSpaces.add(this)
        }
    }

    open fun populate(width: Int, newspapers: List<HubItem.Newspaper>, spanCount: Int, baseUrl: String) {
        // Clearing first empties the row into the pools, so the thumbnails and spacers below are
        // mostly reused rather than created.
        reset()

        val spacing = context.resources.getDimensionPixelOffset(DimenRes.itemSpacing)
        // Example: width 1000, spanCount 3, spacing 20 and no padding give recyclerWidth 960,
        // itemWidth 320 and itemHeight 412, since 320 × 1.29 = 412.8 truncates to 412.
        val recyclerWidth = width - (spanCount - 1) * spacing

        val actualItemWidth = recyclerWidth - linearLayout.paddingLeft - linearLayout.paddingRight
        itemWidth = (actualItemWidth / spanCount)
        itemHeight = (itemWidth * 1.29f).toInt()

        // One thumbnail is added per list entry; the count is not limited to spanCount.
        newspapers.forEachIndexed { index, item ->
            obtainThumbnail().also {
                it.applyNewspaperSettings(item)
            }
                .apply {
                    bind(buildItemConfig(item.newspaper, baseUrl))
                    linearLayout.addView(this)
                }

            // Spacers go only between thumbnails, not after the last one
            if (index != newspapers.lastIndex) {
                obtainSpace()
                    .apply {
                        // A reused spacer keeps its previous params object, so the width is
                        // written again on every use.
                        val spaceLayoutParams = layoutParams as LinearLayout.LayoutParams
                        spaceLayoutParams.width = spacing
                        layoutParams = spaceLayoutParams

                        linearLayout.addView(this)
                    }
            }
        }

        // Only the first entry decides the extra offset; an empty list counts as not title-only.
        val titleOnly = newspapers.firstOrNull()?.isTitleOnly() ?: false
        val thumbnailAdditionalOffset = ThumbnailView.getThumbnailOffset(context, titleOnly)
        linearLayout.layoutParams.height = itemHeight + thumbnailAdditionalOffset
    }

    /**
     * Public so the owner can empty the row and clear its disposables without repopulating.
     */
    fun reset() {
        clearViews()
        subscription.clear()
    }
}
