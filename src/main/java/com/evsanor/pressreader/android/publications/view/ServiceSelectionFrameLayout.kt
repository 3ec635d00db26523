/*
 * A FrameLayout subclass whose three constructors chain down to the three-argument super
 * constructor. The results view's spacing decoration names this class in its exclusion list.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Marker class that the item spacing decoration excludes from its paddings
 * */
class ServiceSelectionFrameLayout : FrameLayout {
    constructor(
        context: Context
    ) : this(context, null)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)
}
