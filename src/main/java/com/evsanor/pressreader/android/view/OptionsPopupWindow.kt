/*
 * Shows a small options popup from a layout resource. Its width and height come from dimension
 * resources, each capped at the screen size. It takes focus, uses a transparent background, and
 * closes from its close button. Callers use show, which applies the popup theme and animation and
 * centres the popup in the anchor's window.
 */
package com.evsanor.pressreader.android.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.button.MaterialButton
import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StyleIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.config.DisplayUtils

class OptionsPopupWindow(context: Context) : PopupWindow(context) {

    init {
        contentView = LayoutInflater.from(context).inflate(ResIdsMain.options_popup, null)
        val size = DisplayUtils.getScreenSize(context)
        // Each side is the smaller of the resource size and the screen size. For example, a 400 px
        // width on a 360 px wide screen becomes 360.
        width = context.resources.getDimensionPixelOffset(DimenIds.options_popup_width)
            .coerceAtMost(size.x)
        height = context.resources.getDimensionPixelOffset(DimenIds.options_popup_height)
            .coerceAtMost(size.y)
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bindViews(contentView)
    }

    private fun bindViews(view: View) {
        // The function reference matches the View.OnClickListener signature, so a tap on the close
        // button dismisses the popup.
        view.findViewById<MaterialButton>(ViewIds.close_button).setOnClickListener(::dismissOnClick)
    }

    private fun dismissOnClick(view: View) = dismiss()

    companion object {

        fun show(anchor: View) {
            // The theme is applied by wrapping the anchor's context, so views inflated in the
            // constructor take the popup styles.
            val context: Context = ContextThemeWrapper(anchor.context, StyleIds.options_popup_theme)
            val popup = OptionsPopupWindow(context)
            popup.animationStyle = StyleIds.options_popup_animation
            popup.showAtLocation(anchor, Gravity.CENTER, 0, 0)
        }
    }
}
