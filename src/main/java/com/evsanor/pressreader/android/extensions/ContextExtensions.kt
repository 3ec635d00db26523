/*
 * Context shortcuts that resolve colors and drawables through ContextCompat and get a
 * LayoutInflater for this context.
 */
package com.evsanor.pressreader.android.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import androidx.core.content.ContextCompat

fun Context.getColorCompat(colorRes: Int) = ContextCompat.getColor(this, colorRes)

fun Context.getDrawableCompat(drawableRes: Int): Drawable? = ContextCompat.getDrawable(this,
        drawableRes)

val Context.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(this)
