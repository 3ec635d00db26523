/*
 * One issue page; only its width and height are readable outside.
 */
package com.evsanor.pressreader.android.radio.model

class RadioPage(private val number: String, private val title: String, val width: Int, val height: Int)
