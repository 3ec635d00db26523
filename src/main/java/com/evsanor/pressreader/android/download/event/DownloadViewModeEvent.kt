/*
 * Immutable event value wrapping a single LocalStoreViewMode, with data-class equality.
 */
package com.evsanor.pressreader.android.download.event

import com.evsanor.pressreader.android.localstore.LocalStoreViewMode

data class DownloadViewModeEvent(val mode: LocalStoreViewMode) {
}
