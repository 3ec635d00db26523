/*
 * Shows a DownloadedFilterPanelView in a 300dp-wide popup with rounded background and elevation,
 * bound to a model through setModel. showAsDropDown places it just below the anchor with right
 * edges aligned.
 */
package com.evsanor.pressreader.android.article

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.mylibrary.DownloadedFilterPanelView
import com.evsanor.pressreader.android.mylibrary.filter.MyLibraryViewModel
import com.evsanor.pressreader.android.resources.DrawableIds

class FilterPopupWindow(context: Context) : PopupWindow(context) {
    private val panelView = DownloadedFilterPanelView(context, null)

    init {
        panelView.setIsPopup(true)

        contentView = panelView

        width = DisplayUtils.dpToPx(300)
        height = ViewGroup.LayoutParams.WRAP_CONTENT

        // Focusable so the panel can take key input.
        isFocusable = true
        setBackgroundDrawable(context.getDrawable(DrawableIds.popup_background))

        elevation = DisplayUtils.dpToPx(10).toFloat()
    }

    fun setModel(model: MyLibraryViewModel) {
        panelView.bind(model)
    }

    override fun showAsDropDown(anchor: View) {
        val coordinates = IntArray(2)

        anchor.getLocationOnScreen(coordinates)

        // Example: anchor at x 1000, measured width 100 and 300dp as 900px gives x 200, so the
        // popup ends at 1100 like the anchor; the 300dp must match the width set in init.
        showAtLocation(
            anchor,
            Gravity.TOP or Gravity.START,
            coordinates[0] - (DisplayUtils.dpToPx(300) - anchor.measuredWidth),
            coordinates[1] + anchor.measuredHeight
        )
    }
}
