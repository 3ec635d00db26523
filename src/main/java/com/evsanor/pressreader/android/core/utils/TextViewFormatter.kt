/*
 * Sets a TextView to two localized strings joined by a slash, e.g. "A/B", but only when the
 * showSlashText boolean resource is true. Otherwise, or when the view or its context is null, the
 * text is left unchanged.
 */
package com.evsanor.pressreader.android.core.utils

import android.content.res.Resources
import android.widget.TextView
import com.evsanor.pressreader.android.BoolIds
import com.evsanor.pressreader.android.StringIds

class TextViewFormatter {
    fun setLocalizedSlashText(textView: TextView?) {
        textView?.context?.resources?.let { res: Resources ->
            if (res.getBoolean(BoolIds.showSlashText)) {
                textView.text = String.format(
                    "%s/%s",
                    res.getString(StringIds.textBeforeSlash),
                    res.getString(StringIds.textAfterSlash)
                )
            }
        }
    }
}
