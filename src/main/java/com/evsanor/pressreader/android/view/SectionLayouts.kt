/*
 * Adds a section block to an ItemLayoutBuilder, using only calls the builder already offers. The
 * block is a top image, a bold title in the theme's title color, a description limited to 300dp
 * and a button, always in that order. Each part gets a fixed view id so callers can find it later.
 */
package com.evsanor.pressreader.android.view

import android.view.View
import androidx.core.content.ContextCompat
import com.evsanor.pressreader.android.AttrIds
import com.evsanor.pressreader.android.ColorIds
import com.evsanor.pressreader.android.DrawableIds
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.ui.theme.ThemeUtils

fun ItemLayoutBuilder.buildSection(): ItemLayoutBuilder {
    // The button has the default 280 by 52dp size. Its id is required by addButton.
    return this.addImage(DrawableIds.section_image, topMargin = 0, bottomMargin = DisplayUtils.dp(20))
        .addBoldText(StringIds.section_title, topMargin = DisplayUtils.dp(0), bottomMargin = DisplayUtils.dp(10),
            textColor = ThemeUtils.getAttrColor(context, AttrIds.titleColorAttr),
            id = ViewIds.section_title)
        .addText(StringIds.section_description, topMargin = 0, bottomMargin = DisplayUtils.dp(10),
            maxWidth = DisplayUtils.dp(300), textColor = ContextCompat.getColor(context, ColorIds.description_text_color),
            id = ViewIds.section_description)
        .addButton(StringIds.section_button, topMargin = 0, bottomMargin = DisplayUtils.dp(20),
            onClickListener = { onSectionClick(it) },
            id = ViewIds.section_button)
}

// The button has no action of its own.
private fun onSectionClick(@Suppress("UNUSED_PARAMETER") view: View) {
}
