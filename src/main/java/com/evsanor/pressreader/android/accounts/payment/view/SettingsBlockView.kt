/*
 * A vertical LinearLayout that groups settings rows over a shared block background. Orientation
 * and background are set in init, after the superclass constructor, so XML values for them are
 * overwritten.
 */
package com.evsanor.pressreader.android.accounts.payment.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.evsanor.pressreader.android.extensions.getDrawableCompat
import com.evsanor.pressreader.android.resids.AuthIcons

class SettingsBlockView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = VERTICAL
        background = context.getDrawableCompat(AuthIcons.blockBackground)
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet?) {

    }
}
