/*
 * A settings row with a name label and a SwitchCompat, inflated into this FrameLayout. Only the
 * name text and divider visibility are taken from XML, through the BaseSettingsView attributes.
 * The switch's state is left to callers through the exposed field, and construction from code
 * skips attribute reading.
 */
package com.evsanor.pressreader.android.accounts.payment.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.evsanor.pressreader.android.extensions.layoutInflater
import com.evsanor.pressreader.android.resids.LayoutIds
import com.evsanor.pressreader.android.resids.Styleable
import com.evsanor.pressreader.android.resids.ViewIds

class SettingsSwitchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    var name: TextView
    /**
     * Unlike name and divider this is a val, so callers can change the switch's state but not
     * replace it.
     */
    val switch: SwitchCompat
    var divider: View

    init {
        context.layoutInflater.inflate(LayoutIds.layoutSwitch, this)
        name = findViewById(ViewIds.name)
        switch = findViewById(ViewIds.switchView)
        divider = findViewById(ViewIds.divider)
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, Styleable.BaseSettingsView, 0, 0).also { a ->
                name.text = a.getString(Styleable.nameText)
                if (a.getBoolean(Styleable.hideDivider, false)) {
                    divider.visibility = View.INVISIBLE
                }
            }.recycle()
        }
    }
}
