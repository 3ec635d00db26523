/*
 * Decides when the locally cached book catalog should be wiped. The time since the last reset,
 * stored in AppSettings, is compared with the reset interval from AppConfig's catalog settings.
 * syncIfDue clears the books and then records the current time as the new reset point. The page
 * load and save methods touch neither the database nor the settings.
 */
package com.evsanor.pressreader.android.core.books.remote

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.model.BookPagedResult
import com.evsanor.pressreader.android.core.catalog.db.BookCatalogCache
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.config.AppSettings

class BookSearchCache(
    private val appConfiguration: AppConfig,
    private val userSettings: AppSettings,
    private val booksDbAdapter: BookCatalogCache,
) {
    fun loadPage(page: Int, key: String?, filter: NewspaperFilter): BookPagedResult {
        return BookPagedResult()
    }

    fun savePage(page: Int, key: String?, filter: NewspaperFilter, bookPagedResult: BookPagedResult) = Unit

    // Clears the cached books once the configured interval has passed since the last reset.
    fun syncIfDue(): Boolean {
        if (isSyncDue()) {
            booksDbAdapter.clearBooks()
            markSynced()
            return true
        }
        return false
    }

    private fun isSyncDue(): Boolean {
        // The check uses >=, so equality counts as due. Example: interval 3600000 ms, last reset
        // at 1000, now 3601000 gives a difference of 3600000, which is due.
        return System.currentTimeMillis() - userSettings.booksResetCacheTime >= appConfiguration.catalogSettings.booksResetInterval
    }

    private fun markSynced() {
        // The time is written after clearing, so the next reset waits a full interval from this
        // moment.
        userSettings.booksResetCacheTime = System.currentTimeMillis()
    }
}
