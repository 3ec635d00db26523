/*
 * A settings row pairing a name label with a value label, inflated into this FrameLayout. Both
 * texts and the divider's visibility come from XML: first the shared BaseSettingsView attributes,
 * then the SettingsPropertyView set for the value.
 */
package com.evsanor.pressreader.android.accounts.payment.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.evsanor.pressreader.android.extensions.layoutInflater
import com.evsanor.pressreader.android.resids.LayoutIds
import com.evsanor.pressreader.android.resids.Styleable
import com.evsanor.pressreader.android.resids.ViewIds

class SettingsPropertyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    var propertyView: View
    var name: TextView
    var value: TextView
    var divider: View

    init {
        context.layoutInflater.inflate(LayoutIds.layoutProperty, this)
        // Nothing else has been added yet, so child 0 is the first view the inflated layout added.
        propertyView = getChildAt(0)
        name = findViewById(ViewIds.name)
        value = findViewById(ViewIds.value)
        divider = findViewById(ViewIds.divider)
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, Styleable.BaseSettingsView, 0, 0).also { a ->
                name.text = a.getString(Styleable.nameText)
                // With the attribute absent, the default false leaves the divider visible.
                // INVISIBLE keeps its space.
                if (a.getBoolean(Styleable.hideDivider, false)) {
                    divider.visibility = View.INVISIBLE
                }
            }.recycle()

            // A missing valueText makes getString return null, which leaves the value label empty.
            context.obtainStyledAttributes(attrs, Styleable.SettingsPropertyView, 0, 0).also { a ->
                value.text = a.getString(Styleable.valueText)
            }.recycle()
        }
    }
}
