/*
 * A selectable page range whose endPage starts equal to startPage and can be moved.
 */
package com.evsanor.pressreader.android.core.article

data class Section(
    val startPage: Page,
    var endPage: Page = startPage,
    var isSelected: Boolean = false
)
