/*
 * A settings row that inflates a layout into itself, keeps its name label and divider, and styles
 * them from XML attributes. Attributes are read only when the view is built from XML; built from
 * code, the row keeps the layout's defaults.
 */
package com.evsanor.pressreader.android.accounts.payment.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.evsanor.pressreader.android.extensions.layoutInflater
import com.evsanor.pressreader.android.resids.LayoutIds
import com.evsanor.pressreader.android.resids.Styleable
import com.evsanor.pressreader.android.resids.ViewIds

class SettingsActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    var name: TextView
    var divider: View

    init {
        context.layoutInflater.inflate(LayoutIds.layoutAction, this)
        name = findViewById(ViewIds.name)
        divider = findViewById(ViewIds.divider)
        // Runs after the lookups because applyAttributes writes to name and divider.
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, Styleable.BaseSettingsView, 0, 0).also { a ->
                name.text = a.getString(Styleable.nameText)
                if (a.getBoolean(Styleable.hideDivider, false)) {
                    // INVISIBLE rather than GONE keeps the divider's space, so hiding it does not
                    // shift the row's layout.
                    divider.visibility = View.INVISIBLE
                }
            }.recycle()

            // A second, view-specific attribute set; each TypedArray is recycled right after its
            // values are read.
            context.obtainStyledAttributes(attrs, Styleable.SettingsActionView, 0, 0).also { a ->
                if (a.getBoolean(Styleable.nameCentered, false)) {
                    name.gravity = Gravity.CENTER_HORIZONTAL
                }
            }.recycle()
        }
    }
}
