/*
 * Builds a bottom-sheet dialog that holds a single list with two rows: a header row from a string
 * resource, then a SeekBarBlock, both drawn by PopupMenuAdapter. The constructor sets the content
 * and forces the sheet open. onCreate later sizes the window, so the width cap applies only once
 * the dialog is created.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ListView
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.StyleIds
import com.evsanor.pressreader.android.reading.nativeflow.flows.SeekBarBlock
import com.evsanor.pressreader.android.view.popup.PopupItem
import com.evsanor.pressreader.android.view.popup.PopupMenuAdapter

class OptionsBottomSheet(context: Context)
    : BottomSheetDialog(ContextThemeWrapper(context, StyleIds.OptionsBottomSheetTheme)) {

    init {
        ArrayList<PopupItem>().also { menuItems ->
            menuItems += PopupItem(1, 0, context.getString(StringIds.options_menu_header), null, null)
            // The list is typed for PopupItem, so SeekBarBlock must be one; it is the second row,
            // under the header.
            menuItems += SeekBarBlock()

            ListView(context)
                .apply {
                    // A transparent divider leaves the rows with no visible separators.
                    divider = ColorDrawable(Color.TRANSPARENT)
                    layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    adapter = PopupMenuAdapter(
                        context,
                        menuItems,
                    )
                }
                .apply(this::setContentView)
        }

        // STATE_EXPANDED opens the sheet fully instead of at its peek height.
        behavior.state = STATE_EXPANDED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A dimension of 0 or less means no cap and the window spans the full width; the height is
        // full in either case.
        val panelMaxWidth = context.resources.getDimensionPixelSize(DimenIds.options_panel_max_width)
        window?.setLayout(
            if (panelMaxWidth > 0) panelMaxWidth else MATCH_PARENT,
            MATCH_PARENT
        )
    }
}
