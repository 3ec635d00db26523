/*
 * Copies a newspaper hub item's display flags onto a thumbnail and tests for the title-only
 * layout, which bindControlPanel uses to choose the taller control-panel height.
 */
package com.evsanor.pressreader.android.v2.thumbnail.view

import com.evsanor.pressreader.android.publications.model.HubItem

fun ThumbnailView.applyNewspaperSettings(item: HubItem.Newspaper) {
    showTitle = item.showTitle
    showDate = item.showDate
    showDownload = item.showDownload
    monthYearDateFormat = item.monthYearDateFormat
}

fun HubItem.Newspaper.isTitleOnly(): Boolean =
    showTitle && !showDate && !showDownload

val ThumbnailView.isControlPanelOnly: Boolean
    get() = showControlPanel && showTitle &&
            !showDate && !showDownload && !replaceTitleWithDate
