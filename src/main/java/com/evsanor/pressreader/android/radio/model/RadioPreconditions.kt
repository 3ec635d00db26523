/*
 * Pairs an optional article to jump to with a page number.
 */
package com.evsanor.pressreader.android.radio.model

data class RadioPreconditions(val jumpToArticle: String?, val jumpToPage: Int)
