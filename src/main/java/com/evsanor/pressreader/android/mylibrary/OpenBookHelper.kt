/*
 * Opens a book from the library by choosing between offline and online opening, getting or
 * renewing a license, keeping the local library item and its database row up to date, and then
 * starting the reader. Both public entry points build one RxJava Single through
 * openBookOrDownload2, run it on the io scheduler behind a progress dialog, and handle the result
 * on the main thread with either a renewal message or an error dialog. Offline, only a stored item
 * with a license can be used. Online, missing content is fetched, a license is found, created,
 * renewed or purchased, and the item is saved with a 14-day offline due date. The steps share
 * state through AppContainer's library, MyLibraryItemDbAdapter and RxBus events.
 */
package com.evsanor.pressreader.android.mylibrary

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Toast
import com.bluelinelabs.conductor.Router
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.core.AccessChecker
import com.evsanor.pressreader.android.core.NetworkMonitor
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.catalog.books.drm.model.License
import com.evsanor.pressreader.android.core.catalog.books.exception.BookCanNotBeOpenedOfflineException
import com.evsanor.pressreader.android.core.catalog.books.exception.BookDownloadingLimitException
import com.evsanor.pressreader.android.core.catalog.books.exception.PaidBookException
import com.evsanor.pressreader.android.core.catalog.books.exception.RenewBookFailedException
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.core.catalog.books.model.BookContentAvailability
import com.evsanor.pressreader.android.core.catalog.books.model.BookRenewLicenseMessage
import com.evsanor.pressreader.android.core.catalog.books.model.RenewalStatus
import com.evsanor.pressreader.android.core.events.PublicationEvent
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents.ItemDownloadEvent
import com.evsanor.pressreader.android.core.mylibrary.book.MyLibraryBookItem as LibraryItem
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.view.OptionsPopupWindow
import com.evsanor.pressreader.android.view.dialog.ProgressDialogObserver
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar

/**
 * booksRepository makes every network call: fetching a book, getting book info, purchasing, and
 * getting or renewing a license. serviceManage is read only by isOfflineMode.
 */
class OpenBookHelper(
    private val booksRepository: BookService,
    private val serviceManage: ServiceRepository
) {
    companion object {
        /**
         * Log tag used when an open request fails in subscribeOpenBook.
         */
        private const val TAG = "OpenBookHelper"
    }

    /**
     * Opens a whole book. When the flow succeeds and any renewal message is closed, the library
     * item returned by the flow, not the input book, decides whether the reader starts or a load
     * is triggered.
     */
    fun openBook(
        book: Book, router: Router, activity: Activity, anchor: View,
        compositeDisposable: CompositeDisposable
    ) {
        subscribeOpenBook(book, false, activity, anchor, { openBookDetails ->
            launchBookReader(openBookDetails.myLibraryBookItem, router)
        }, compositeDisposable)
    }

    /**
     * Runs the same flow with the item's sample flag. After success it starts the reader from the
     * passed-in item and its sample flag, not from the item the flow returned.
     */
    fun openBookItem(
        myLibraryBookItem: LibraryItem, router: Router, activity: Activity, anchor: View,
        compositeDisposable: CompositeDisposable
    ) {
        subscribeOpenBook(
            myLibraryBookItem.book, myLibraryBookItem.isSampleContent,
            activity, anchor, {
                val intent =
                    AppContainer.peekInstance().themeHolder.createBookReaderIntent(
                        myLibraryBookItem.book,
                        myLibraryBookItem.isSampleContent
                    )
                // If the router is not attached to an activity, nothing is started and no error is
                // raised.
                router.activity?.startActivity(intent)
            }, compositeDisposable
        )
    }

    private fun launchBookReader(libraryItem: LibraryItem, router: Router) {
        // An item that reports isDownloading opens the reader as a full, non-sample book. Any
        // other item gets notifyLoad(false) instead of a reader launch.
        if (libraryItem.isDownloading) {
            val intent = AppContainer.peekInstance().themeHolder.createBookReaderIntent(libraryItem.book, false)
            router.activity?.startActivity(intent)
        } else {
            libraryItem.notifyLoad(false)
        }
    }

    /**
     * Shared subscription for both entry points. doOnMessageClose runs only after the flow
     * succeeds and any renewal message has been acknowledged.
     */
    private fun subscribeOpenBook(
        book: Book, isSample: Boolean, activity: Activity, view: View,
        doOnMessageClose: (OpenBookDetails) -> Unit, compositeDisposable: CompositeDisposable
    ) {
        // Network, database and library work runs on the io scheduler. ProgressDialogObserver and
        // the dialogs run on the main thread, which the observeOn call must provide before
        // compose.
        val disposable = openBookOrDownload2(book, isSample).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(ProgressDialogObserver(activity)).subscribe({ openBookDetails ->
                showRenewMessage(activity, openBookDetails) {
                    doOnMessageClose(openBookDetails)
                }
            },
                { e ->
                    Logger.e(TAG, e.message ?: "")
                    // Every failure, including a null message (logged as an empty string), goes to
                    // handleOpenError, which picks the UI from the exception type.
                    handleOpenError(activity, view, e)
                })
        // Adding the disposable to the caller's CompositeDisposable lets the caller cancel a
        // pending open, for example when its screen is destroyed.
        compositeDisposable.add(disposable)
    }

    /**
     * Offline, the stored item and license are returned as they are, with no network calls.
     * Online, the steps run in this order: make sure the book has content, get a license, clear
     * stored sample content, then create or update the library item. This order makes the license
     * exist before the item is saved with it.
     */
    private fun openBookOrDownload2(book: Book, isSample: Boolean): Single<OpenBookDetails> {
        return openBookDependingOnConnection2(book)
            .flatMap { openBookDependingOnService ->
                when (openBookDependingOnService) {
                    is OpenBookDependingOnService.Offline -> Single.just(
                        OpenBookDetails(
                            openBookDependingOnService.myLibraryBookItem,
                            LicenseeWithMessage(openBookDependingOnService.license)
                        )
                    )
                    is OpenBookDependingOnService.Online -> getBookWithContent2(book)
                        .flatMap { bookWithContent ->
                            getLicenseOrCreate2(bookWithContent, isSample).map { Pair(bookWithContent, it) }
                        }
                        .doOnSuccess { (bookWithContent, _) ->
                            dropSampleIfNeeded2(bookWithContent)
                        }
                        .flatMap { (bookWithContent, licenseWithMessage) ->
                            getOrCreateMyLibraryItem(bookWithContent, licenseWithMessage.license, isSample).map { Pair(it, licenseWithMessage) }
                        }
                        .map { (myLibraryBookItem, licenseWithMessage) -> OpenBookDetails(myLibraryBookItem, licenseWithMessage) }
                }
            }
    }

    /**
     * Runs only when a stored item is still marked as sample content. It clears the item's files
     * and state, persists the change, and posts SAMPLE_REMOVED so listeners can react.
     */
    private fun dropSampleIfNeeded2(book: Book) {
        getMyLibraryBookItem2(book)?.apply {
            if (isSampleContent) {
                notifyDownload()
                clearDirectory()
                resetState()
                resetFlags()
                isSampleContent = false
                MyLibraryItemDbAdapter.update(this)
                RxBus.getInstance().post(
                    PublicationEvent(this, PublicationEvent.ViewerEvent.SAMPLE_REMOVED)
                )
            }
        }
    }

    /**
     * isOfflineMode is checked once, when the Single is built, not when it is subscribed.
     */
    private fun openBookDependingOnConnection2(book: Book): Single<OpenBookDependingOnService> {
        return if (isOfflineMode()) {
            getOfflineOpenDecision(book)
        } else {
            Single.just(OpenBookDependingOnService.Online)
        }
    }

    /**
     * Offline opening needs a library item with a stored license and a purchaseDate that is null
     * or not yet passed. AccessChecker's grace-period result also takes part in the decision.
     */
    private fun getOfflineOpenDecision(book: Book): Single<OpenBookDependingOnService> {
        val item = getMyLibraryBookItem2(book)
        val context = AppContainer.peekInstance().appContext
        item?.let {
            val isPastGracePeriod = AccessChecker.isWithinGracePeriod(context)
            // purchaseDate is used as the offline due date; extendOfflineDueDate sets it 14 days
            // ahead on each online open. A null date counts as not past due.
            val isBookPastDueDate = item.purchaseDate?.before(Calendar.getInstance().time) ?: false
            item.license?.also { license ->
                return if (!isBookPastDueDate && !isPastGracePeriod) {
                    Single.just(OpenBookDependingOnService.Offline(item, license))
                } else {
                    return Single.error(BookCanNotBeOpenedOfflineException())
                }
            }
        }
        // Reached when there is no library item, or the item has no license.
        return Single.error(BookCanNotBeOpenedOfflineException())
    }

    /**
     * Books that already carry content skip the network fetch.
     */
    private fun getBookWithContent2(book: Book): Single<Book> {
        return if (book.content == null) {
            booksRepository.fetchBook(book)
        } else {
            Single.just(book)
        }
    }

    /**
     * Chooses how to get a license from what is stored. The result always comes back wrapped in
     * LicenseeWithMessage, with a renewal message only when a renew call returned one.
     */
    private fun getLicenseOrCreate2(book: Book, isSample: Boolean): Single<LicenseeWithMessage> {
        val item = getMyLibraryBookItem2(book)
        val license = item?.license
        // With no item or no stored license, the book is first bought or confirmed as available,
        // and then a fresh license is requested.
        return if (item == null || license == null) {
            purchaseBook2(book)
                .flatMap {
                    // If creating the license fails and an item exists (which here means it has no
                    // license), a renew is tried. With no item, the original error is passed on.
                    createLicense2(book, isSample).onErrorResumeNext { e ->
                        item?.let {
                            renewLicense2(item)
                        } ?: Single.error(e)
                    }
                }
        } else {
            // Full-book request while the stored license is for a sample: the sample is cleared
            // before a full license is requested.
            if (item.isSampleContent && !isSample) {
                // Only a sample license is stored, but the full book is requested.
                Single.fromCallable { dropSampleIfNeeded2(book) }
                    .flatMap { createLicense2(book, isSample) }
            } else if (isLicenseExpired(license)) {
                // An expired license is fetched again and applied to the item. If that fails, the
                // flow falls back to the renew call.
                createLicenseForRenew(item)
                    .onErrorResumeNext { renewLicense2(item) }
            } else if (isContentIdChanged(item, book)) {
                // Drop the old content so that the new one gets downloaded.
                Single.fromCallable { resetBookItem(book) }
                    .flatMap { renewLicense2(item).map { LicenseeWithMessage(license) } }
            } else {
                // The server requires a renew call even when a license is stored.
                renewLicense2(item).map { LicenseeWithMessage(license) }
            }
        }
    }

    /**
     * Asks the server to renew the item's license and branches on the status. RENEWED fetches and
     * applies a new license, carrying the server message. Any other status keeps the stored
     * license with that message, or fails if no license is stored.
     */
    private fun renewLicense2(libraryItem: LibraryItem): Single<LicenseeWithMessage> {
        return booksRepository.renewLicense(libraryItem.book).flatMap { licenseRenew ->
            when (licenseRenew.status) {
                RenewalStatus.PURCHASE_REQUIRED ->
                    // Renewal failed, so a silent purchase is tried instead.
                    purchaseBook2(libraryItem.book)
                        .onErrorResumeNext {
                            // A failed silent purchase marks the item with a renew error, persists
                            // it, and notifies listeners. The open then fails with
                            // RenewBookFailedException, which handleOpenError shows as a
                            // cannot-open dialog.
                            libraryItem.setRenewError(true)
                            MyLibraryItemDbAdapter.update(libraryItem)
                            RxBus.getInstance().post(ItemDownloadEvent())
                            Single.error(RenewBookFailedException())
                        }
                        .flatMap {
                            // After a successful purchase, the whole open flow runs again for the
                            // full book. Only the resulting license is kept; any renewal message
                            // is dropped.
                            openBookOrDownload2(libraryItem.book, false)
                                .map { LicenseeWithMessage(it.licenseWithMessage.license) }
                        }
                // The renewal message is passed to createLicenseForRenew so that showRenewMessage
                // can show it later.
                RenewalStatus.RENEWED ->
                    createLicenseForRenew(libraryItem, licenseRenew.message)
                else -> {
                    libraryItem.license?.let { license ->
                        Single.just(LicenseeWithMessage(license, licenseRenew.message))
                    } ?: Single.error(Exception("Renew license - License can not be null."))
                }
            }
        }
    }

    private fun isLicenseExpired(license: License): Boolean {
        val currentTime = Calendar.getInstance().time.time
        // A license with no end date counts as ending at 0 ms, so it is always treated as expired.
        // With an end of now minus 1 ms, currentTime is greater and the result is true.
        val expiresTime = license.rights.end?.time ?: 0L
        return currentTime > expiresTime
    }

    /**
     * True only when both content ids are known and differ. A missing id on either side never
     * triggers a content reset.
     */
    private fun isContentIdChanged(libraryItem: LibraryItem, book: Book): Boolean {
        val oldContentId = libraryItem.book.content?.contentId
        val newContentId = book.content?.contentId
        return oldContentId != null && newContentId != null && oldContentId != newContentId
    }

    /**
     * Lookup by bookKey ignores case. An entry that is not a LibraryItem counts as missing.
     */
    private fun getMyLibraryBookItem2(book: Book) =
        AppContainer.peekInstance().library.findByKeyIgnoreCase(book.bookKey) as? LibraryItem

    /**
     * Fetches a license using the item's own sample flag and applies it to the item before
     * wrapping it with the optional message.
     */
    private fun createLicenseForRenew(
        libraryItem: LibraryItem,
        message: BookRenewLicenseMessage? = null
    ): Single<LicenseeWithMessage> {
        return booksRepository.getLicense(libraryItem.book, libraryItem.isSampleContent).doOnSuccess { license ->
            applyLicense(libraryItem, license, libraryItem.isSampleContent)
        }.map { LicenseeWithMessage(it, message) }
    }

    /**
     * Unlike createLicenseForRenew, this does not touch the library item. getOrCreateMyLibraryItem
     * applies the license later.
     */
    private fun createLicense2(book: Book, isSample: Boolean): Single<LicenseeWithMessage> {
        return booksRepository.getLicense(
            book,
            isSample
        ).map { LicenseeWithMessage(it) }
    }

    /**
     * An existing item gets the new license and due date and its row is updated. A new item is
     * inserted, gets the returned rowId, and is added to the in-memory library so later lookups
     * find it.
     */
    private fun getOrCreateMyLibraryItem(book: Book, license: License, isSample: Boolean): Single<LibraryItem> {
        val myLibraryBookItem = getMyLibraryBookItem2(book)
        val newMyLibraryBookItem =
            myLibraryBookItem?.also {
                applyLicense(myLibraryBookItem, license, isSample)
                extendOfflineDueDate(myLibraryBookItem)
                MyLibraryItemDbAdapter.update(myLibraryBookItem)
            } ?: LibraryItem(book, license).also {
                applyLicense(it, license, isSample)
                extendOfflineDueDate(it)
                it.rowId = MyLibraryItemDbAdapter.insert(it)
                AppContainer.peekInstance().library.addItem(it)
            }
        return Single.just(newMyLibraryBookItem)
    }

    private fun extendOfflineDueDate(libraryItem: LibraryItem) {
        if (!isOfflineMode()) {
            val currentDate = Calendar.getInstance()
            // Example: an online open on day 10 of the year sets purchaseDate to day 24. Offline
            // opening passes the due-date check until that moment has passed. Offline mode leaves
            // the date unchanged.
            currentDate.add(Calendar.DAY_OF_YEAR, 14)
            libraryItem.purchaseDate = currentDate.time
            MyLibraryItemDbAdapter.update(libraryItem)
        }
    }

    // True when there is no network connection or the default service is offline.
    private fun isOfflineMode(): Boolean {
        // A null default service is not treated as offline here, so only the network state decides
        // in that case.
        val service: Service? = serviceManage.defaultService
        val i = if (service?.isOffline == true) 1 else 0
        return !NetworkMonitor.isNetworkConnected() || i != 0
    }

    /**
     * A null license leaves the item unchanged.
     */
    private fun applyLicense(
        libraryItem: LibraryItem, license: License?, isSample: Boolean
    ) {
        license?.let {
            // The labels are replaced with the license's publication href, not added to.
            libraryItem.labels.clear()
            libraryItem.addLabel(it.publicationHref)
            libraryItem.isSampleContent = isSample
            // Getting a license clears an earlier renew-error mark, and an ItemDownloadEvent lets
            // library views refresh.
            if (libraryItem.isRenewError()) {
                libraryItem.setRenewError(false)
                RxBus.getInstance().post(ItemDownloadEvent())
            }
            libraryItem.updateLicense(it)
        }
    }

    /**
     * Emits Unit once the book may be opened. Paid books fail here, and free books are purchased
     * first.
     */
    private fun purchaseBook2(book: Book): Single<Unit> {
        return booksRepository.getBookInfo(book).flatMap { handleContentAvailability(book, it) }
    }

    /**
     * Maps failures to UI. PaidBookException shows purchase options anchored at the tapped view.
     * Renew or offline failures offer a jump to search. The download limit shows a dialog and
     * reloads permissions. Anything else shows a toast with the exception message.
     */
    private fun handleOpenError(activity: Activity, view: View, e: Throwable) {
        if (e is PaidBookException) {
            OptionsPopupWindow.show(view)
        } else if (e is RenewBookFailedException || e is BookCanNotBeOpenedOfflineException) {
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(StringIds.book_can_not_be_opened_title))
                .setMessage(activity.getString(StringIds.book_can_not_be_opened_message))
                .setPositiveButton(
                    activity.getString(StringIds.search)
                ) { dialog, _ ->
                    dialog.dismiss()
                    AppContainer.peekInstance().themeHolder.openSearch(
                        ScreenNavigator.findRouter(activity), null
                    )
                }
                .setNegativeButton(activity.getString(StringIds.ok)) { dialog, _ -> dialog.dismiss() }
                .show()
        } else if (e is BookDownloadingLimitException) {
            AlertDialog.Builder(activity)
                .setMessage(StringIds.book_downloading_limit_message)
                .setNegativeButton(
                    activity.getString(StringIds.ok)
                ) { dialog, _ -> dialog.dismiss() }
                .show()
            // Reloads permissions right after the dialog is shown, without waiting for it to be
            // dismissed.
            AppContainer.peekInstance().permissionsAdapter.reload()
        } else {
            Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears downloaded content and state so that the changed content is downloaded again. Unlike
     * dropSampleIfNeeded2, it keeps the sample flag and posts no event.
     */
    private fun resetBookItem(book: Book) {
        val item = getMyLibraryBookItem2(book)
        item?.apply {
            notifyDownload()
            clearDirectory()
            resetState()
            resetFlags()

            MyLibraryItemDbAdapter.update(this)
        }
    }

    /**
     * With no renewal message, doOnMessageClose runs at once. Otherwise it runs only when the user
     * taps OK, so the reader never opens over the dialog.
     */
    private fun showRenewMessage(
        activity: Activity,
        openBookDetails: OpenBookDetails,
        doOnMessageClose: () -> Unit
    ) {
        openBookDetails.licenseWithMessage.bookRenewLicenseMessage?.let {
            var msg = it.defaultValue
            // Each "{key}" placeholder is replaced with its value. For example, "Valid for {days}
            // days" with days=7 becomes "Valid for 7 days".
            it.args?.forEach { arg ->
                msg = msg.replace("{${arg.key}}", arg.value)
            }
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(StringIds.license_message_title))
                .setMessage(msg)
                .setPositiveButton(activity.getString(StringIds.ok)) { dialog, _ ->
                    doOnMessageClose.invoke()
                    // The callback has already run by the time the dialog is dismissed.
                    dialog.dismiss()
                }
                .show()
        } ?: doOnMessageClose.invoke()
    }

    /**
     * Maps book info to a purchase step. Available needs no action, and Free buys the book through
     * its purchase product.
     */
    private fun handleContentAvailability(
        book: Book, bookContentAvailability: BookContentAvailability
    ): Single<Unit> {
        return when (bookContentAvailability) {
            is BookContentAvailability.Paid -> {
                // A paid book that is already in the library is reported as a failed renewal. A
                // paid book that is not in the library is reported as needing a purchase.
                if (getMyLibraryBookItem2(book) != null) {
                    Single.error(RenewBookFailedException())
                } else {
                    Single.error(PaidBookException())
                }
            }
            is BookContentAvailability.Free -> booksRepository.purchaseBook(bookContentAvailability.bookPurchaseProduct)
            is BookContentAvailability.Available -> Single.just(Unit)
        }
    }

    /**
     * Pairs a license with the optional server renewal message. Equality and the hash use both
     * fields.
     */
    class LicenseeWithMessage(
        val license: License,
        val bookRenewLicenseMessage: BookRenewLicenseMessage? = null
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LicenseeWithMessage) return false

            if (license != other.license) return false
            if (bookRenewLicenseMessage != other.bookRenewLicenseMessage) return false

            return true
        }

        override fun hashCode(): Int {
            var result = license.hashCode()
            // A null message contributes 0, so two instances with equal licenses and no message
            // hash the same.
            result = 31 * result + (bookRenewLicenseMessage?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "LicenseeWithMessage(license=$license, bookRenewLicenseMessage=$bookRenewLicenseMessage)"
        }
    }

    /**
     * Result of a successful open: the saved library item and the license it was opened with.
     * Equality compares both fields.
     */
    class OpenBookDetails(
        val myLibraryBookItem: LibraryItem,
        val licenseWithMessage: LicenseeWithMessage
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OpenBookDetails) return false

            if (myLibraryBookItem != other.myLibraryBookItem) return false
            if (licenseWithMessage != other.licenseWithMessage) return false

            return true
        }

        override fun hashCode(): Int {
            var result = myLibraryBookItem.hashCode()
            result = 31 * result + licenseWithMessage.hashCode()
            return result
        }

        override fun toString(): String {
            return "OpenBookDetails(myLibraryBookItem=$myLibraryBookItem, licenseWithMessage=$licenseWithMessage)"
        }
    }

    /**
     * Online carries no data, and the online branch looks up everything again. Offline carries the
     * stored item and license used without network calls.
     */
    sealed class OpenBookDependingOnService {
        object Online : OpenBookDependingOnService()
        class Offline(val myLibraryBookItem: LibraryItem, val license: License) : OpenBookDependingOnService()
    }
}
