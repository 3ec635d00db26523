/*
 * A settings row with a name, a description and a SwitchCompat toggle, inflated into this
 * FrameLayout. The name text and divider visibility come from the shared BaseSettingsView
 * attributes. This class sets neither the description nor the toggle, so callers fill them through
 * the exposed fields.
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

class SettingsCheckBoxView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    var name: TextView
    var description: TextView
    val checkBox: SwitchCompat
    var divider: View

    init {
        context.layoutInflater.inflate(LayoutIds.layoutCheckBox, this)
        name = findViewById(ViewIds.name)
        description = findViewById(ViewIds.description)
        // The view found under ViewIds.checkbox must be a SwitchCompat, otherwise this assignment
        // throws a ClassCastException.
        checkBox = findViewById(ViewIds.checkbox)
        divider = findViewById(ViewIds.divider)
        // The lookups must come before this call, since it writes to name and divider.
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
