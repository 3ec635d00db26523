/*
 * Shows a publication as a full-width list row built on the thumbnail view with its own layout.
 * bind resets and draws the image, then the ribbon, then the text info, which also wires the
 * download progress and click handling.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.evsanor.pressreader.android.core.mylibrary.document.DocumentLibraryItem
import com.evsanor.pressreader.android.download.ui.NewspaperItemPresenter
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.v2.thumbnail.view.DownloadProgressView
import com.evsanor.pressreader.android.v2.thumbnail.view.ThumbnailView

open class PublicationListItemView(
    context: Context,
    attrs: AttributeSet?
) : ThumbnailView(context, attrs) {

    override fun getLayoutId() = LayoutRes.publication_list_item

    override fun computeSizeExplicit() {
        super.computeSizeExplicit()
        // Replaces the layout params after the base size computation, so the row matches the
        // parent's width and wraps its content vertically.
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun bind(model: NewspaperItemPresenter) {
        resetImage()
        bindImage(model)
        bindRibbon(model)
        bindInfo(model)
    }

    /**
     * The text part of the item: title, date, smart layout icon, download progress and clicks.
     */
    protected fun bindInfo(model: NewspaperItemPresenter) {
        findViewById<TextView>(ViewIds.publication_title).text = model.title

        // Both branches set the date's visibility, so a reused row never keeps the previous item's
        // state. Document library items show no date.
        if (model.getNewspaper() is DocumentLibraryItem) {
            findViewById<TextView>(ViewIds.publication_date).isGone = true
        } else {
            findViewById<TextView>(ViewIds.publication_date).isGone = false
            findViewById<TextView>(ViewIds.publication_date).text =
                model.formatIssueDate(monthYearDateFormat)
        }

        val smartLayoutIcon = findViewById<View>(ViewIds.smart_layout_icon)
        smartLayoutIcon.isGone = !model.isSmartEnabled
        val downloadProgress = findViewById<DownloadProgressView>(ViewIds.download_progress)

        // The progress view is always shown, and its state comes from the action the model
        // creates.
        downloadProgress.isVisible = true

        downloadProgress.bind(model.createItemAction())

        // A click on the row passes true to bindView, while clicks on the title or date pass
        // false.
        setOnClickListener { v ->
            model.bindView(context, v, true)
        }
        val onClickListener = View.OnClickListener { v ->
            model.bindView(context, v, false)
        }
        findViewById<TextView>(ViewIds.publication_title).setOnClickListener(onClickListener)
        findViewById<TextView>(ViewIds.publication_date).setOnClickListener(onClickListener)
    }
}
