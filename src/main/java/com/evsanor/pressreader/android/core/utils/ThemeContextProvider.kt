/*
 * Returns a context for inflating views: a new ContextThemeWrapper with the dark style when
 * DisplayUtils reports a dark theme, or the same context otherwise.
 */
package com.evsanor.pressreader.android.core.utils

import android.content.Context
import android.view.ContextThemeWrapper
import com.evsanor.pressreader.android.StyleIds
import com.evsanor.pressreader.android.core.config.DisplayUtils

class ThemeContextProvider {

    fun applyTheme(context: Context): Context =
        if (DisplayUtils.isDarkTheme()) {
            ContextThemeWrapper(
                context,
                StyleIds.darkTheme
            )
        } else {
            context
        }

}
