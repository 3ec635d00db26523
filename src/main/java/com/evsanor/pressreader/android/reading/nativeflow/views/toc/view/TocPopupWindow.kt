/*
 * TocPopupWindow shows an issue's table of contents in a popup: a masthead, the issue date and a
 * scrolling list of sections. The constructor inflates the layout, sizes the window and installs
 * the adapter and the masthead scroll effect. bind then subscribes to the three TocModel Singles
 * and fills the views on the main thread. Picking a section passes its start page to the
 * OnPageSelectedListener and closes the popup. dismiss clears every pending subscription, and
 * because clear leaves the CompositeDisposable usable, bind can be called again for a later
 * showing.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.toc.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.article.Page
import com.evsanor.pressreader.android.core.article.Section
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.reading.nativeflow.views.toc.model.TocModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

internal class TocPopupWindow constructor(context: Context, private val listener: OnPageSelectedListener) : PopupWindow(context) {
    interface OnPageSelectedListener {
        fun onPageSelected(page: Page)
    }

    private val disposables = CompositeDisposable()

    init {
        contentView = LayoutInflater.from(context)
            .inflate(R.layout.toc_popup, null)
        // On tablets the popup is 400 dp by 600 dp, reduced to the screen size when the screen is
        // smaller. On phones it fills the parent.
        val size = DisplayUtils.getScreenSize(context)
        width = if (DisplayUtils.isTablet()) {
            min(DisplayUtils.dp(POPUP_WIDTH_DP), size.x)
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
        height = if (DisplayUtils.isTablet()) {
            min(DisplayUtils.dp(POPUP_HEIGHT_DP), size.y)
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
        isFocusable = true
        // The background is transparent, so only the inflated layout is visible.
        setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        contentView.findViewById<View>(R.id.btn_close).setOnClickListener { onCloseClick(it) }
        val sectionsList = contentView.findViewById<RecyclerView>(R.id.sections_list)
        val paper = contentView.findViewById<View>(R.id.mast_head_container)
        sectionsList.addOnScrollListener(LogoScrollListener(paper))
        // The adapter is created once here, and updateSections relies on finding this same
        // TocPopupAdapter on the list.
        sectionsList.adapter = TocPopupAdapter(object : TocPopupAdapter.SectionClickListener {
            override fun onSectionSelected(section: Section) {
                // The start page is reported before dismiss, which also clears the model
                // subscriptions.
                listener.onPageSelected(section.startPage)
                dismiss()
            }
        })
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun updateSections(sections: List<Section>) {
        val sectionsList = contentView.findViewById<RecyclerView>(R.id.sections_list)
        val adapter = sectionsList.adapter as TocPopupAdapter
        adapter.sections = sections
        // A full refresh is needed because the adapter's sections setter does not notify.
        adapter.notifyDataSetChanged()
    }

    private fun showIssueDate(date: Date) {
        contentView.findViewById<TextView>(R.id.issue_date)?.let {
            // The pattern comes from a string resource and is formatted with the device's default
            // locale.
            val format = contentView.context.getString(R.string.toc_issue_date_format)
            val formatter = SimpleDateFormat(
                format,
                Locale.getDefault()
            )
            it.text = formatter.format(date)
        }
    }

    private fun showCover(item: MyLibraryItem) {
        // The white masthead image is preferred when its file exists. Otherwise the item title is
        // shown as text, and only one of the two views stays visible.
        if (item.whiteMastheadFile.exists()) {
            with(contentView.findViewById<ImageView>(R.id.mast_head_image)) {
                setImageBitmap(BitmapFactory.decodeFile(item.whiteMastheadFile.absolutePath))
                visibility = View.VISIBLE
            }
            contentView.findViewById<TextView>(R.id.mast_head_title).visibility = View.GONE
        } else {
            with(contentView.findViewById<TextView>(R.id.mast_head_title)) {
                text = item.title
                visibility = View.VISIBLE
            }
            contentView.findViewById<ImageView>(R.id.mast_head_image).visibility = View.GONE
        }
    }

    fun bind(model: TocModel) {
        // Each Single emits once. Sections are built on the computation scheduler and delivered on
        // the main thread, so the three views may fill in any order.
        disposables.add(model.sections
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { s -> updateSections(s) })
        disposables.add(model.issueDate
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { s -> showIssueDate(s) })
        disposables.add(model.issue
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { item -> showCover(item) })
    }

    override fun dismiss() {
        super.dismiss()
        // Clearing after the window closes cancels any sections computation that has not been
        // delivered yet.
        disposables.clear()
    }

    override fun showAsDropDown(anchor: View) {
        // Ignores where the anchor sits on screen and pins the popup to the top end of the
        // anchor's window. It is inset by 8 dp horizontally, and by 96 dp from the top on tablets
        // or 0 on phones.
        showAtLocation(
            anchor,
            Gravity.END or Gravity.TOP,
            DisplayUtils.dp(POPUP_MARGIN),
            if (DisplayUtils.isTablet()) DisplayUtils.dp(POPUP_DOWN_MARGIN) else 0
        )
    }

    // Moves the masthead up and shrinks it while the list scrolls
    private class LogoScrollListener(private val logoView: View) : RecyclerView.OnScrollListener() {
        /**
         * The distance over which the masthead moves: its top margin minus 8 dp. Example: a 40 px
         * margin and 16 px for 8 dp give 24.
         */
        private val maxScroll: Int

        private var scrolledDistance: Int = 0

        init {
            maxScroll =
                (logoView.layoutParams as ViewGroup.MarginLayoutParams).topMargin - DisplayUtils.dp(
                    SCROLL_FACTOR_DP
                )
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // dy is positive when the list scrolls down and negative when it scrolls back, so the
            // sum follows the list's offset from the top.
            scrolledDistance += dy
            // With maxScroll 24, a scrolled distance of 12 gives 0.5, and anything at or beyond 24
            // clamps to 1.
            val progress = min(scrolledDistance, maxScroll) / maxScroll.toFloat()
            logoView.translationY = (-maxScroll * progress)
            // Progress 0.5 gives a scale of 0.9. At full progress the masthead shrinks to 0.8.
            val scale = 1 - progress / SCALE_DIVIDER
            logoView.scaleX = scale
            logoView.scaleY = scale
        }
    }

    companion object {
        const val POPUP_WIDTH_DP = 400
        const val POPUP_HEIGHT_DP = 600
        const val POPUP_MARGIN = 8
        const val POPUP_DOWN_MARGIN = 96
        const val SCROLL_FACTOR_DP = 8
        const val SCALE_DIVIDER = 5f
    }
}
