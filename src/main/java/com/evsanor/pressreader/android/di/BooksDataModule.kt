/*
 * Creates the book data stack step by step: three remote API clients that share serviceManager, a
 * database cache over databaseHelper, a search cache that wraps that database cache, and the
 * BookService that combines them. The database cache must be created before the search cache, and
 * all four sources before the repository, because each step takes the earlier results as
 * arguments. Each method returns a new instance on every call.
 */
package com.evsanor.pressreader.android.di

import com.evsanor.pressreader.android.core.DatabaseHelper
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.books.DefaultBooksRepository
import com.evsanor.pressreader.android.core.books.NoOpBookCatalog
import com.evsanor.pressreader.android.core.books.remote.BookAccessApi
import com.evsanor.pressreader.android.core.books.remote.BookSearchCache
import com.evsanor.pressreader.android.core.books.remote.BooksApiClient
import com.evsanor.pressreader.android.core.books.remote.LicenseApi
import com.evsanor.pressreader.android.core.catalog.db.BookCatalogCache
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.config.AppSettings
import com.evsanor.pressreader.android.core.config.DeviceIdentifier

/**
 * Provides the [BookService] instance to the application. Depending on the current
 * configuration, it will be either the [DefaultBooksRepository] or the [NoOpBookCatalog].
 */
class BooksDataModule(
    private val useRemote: Boolean,
    val serviceManager: ServiceRepository,
    private val generalInfo: DeviceIdentifier,
    private val databaseHelper: DatabaseHelper,
    private val appConfiguration: AppConfig,
    private val userSettings: AppSettings
) {

    fun createBooksRemoteDataSource(): BooksApiClient =
        BooksApiClient(serviceManager)

    fun createPurchaseRemoteDataSource(): BookAccessApi =
        BookAccessApi(serviceManager)

    /**
     * The license client is the only remote source that also takes the device identifier.
     */
    fun createLicenseRemoteDataSource(): LicenseApi =
        LicenseApi(serviceManager, generalInfo)

    fun createBooksDbAdapter(): BookCatalogCache = BookCatalogCache(databaseHelper)

    /**
     * Takes the cache from createBooksDbAdapter together with the app configuration and user
     * settings.
     */
    fun createBooksLocalDataSource(booksDbAdapter: BookCatalogCache): BookSearchCache =
        BookSearchCache(appConfiguration, userSettings, booksDbAdapter)

    fun createBooksRepository(
        booksRemoteDataSource: BooksApiClient,
        booksLocalDataSource: BookSearchCache,
        licenseRemoteDataSource: LicenseApi,
        purchaseRemoteDataSource: BookAccessApi
    ): BookService {
        // When useRemote is false, the four sources passed in are not used and a NoOpBookCatalog
        // is returned instead.
        return if (useRemote) {
            DefaultBooksRepository(
                booksRemoteDataSource,
                booksLocalDataSource,
                licenseRemoteDataSource,
                purchaseRemoteDataSource
            )
        } else {
            NoOpBookCatalog()
        }
    }
}
