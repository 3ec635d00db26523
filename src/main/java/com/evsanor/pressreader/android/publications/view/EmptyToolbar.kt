/*
 * Plain View with no behavior of its own, usable from XML through its attribute constructor.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

class EmptyToolbar(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs)
