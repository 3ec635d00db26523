/*
 * Keeps the My Library screen's item list, selection, loading flag and pending navigation target
 * in RxJava subjects and LiveData for the UI to observe. Items come from the library, filtered by
 * cid, sorted, given preview sizes and sometimes led by a newer catalog issue. loadIssues also
 * fetches the thumbnail base URL, while refresh, updateReadStatus and bus events reload the list
 * without it. Event-bus subscriptions made in init drive the download flag, selection and reloads,
 * and all go into the inherited disposables, which onCleared clears. The selection and loading
 * subjects are handed to each cover built by createDownloadTask, so the covers and this model
 * share that state.
 */
package com.evsanor.pressreader.android.mylibrary.filter

import androidx.lifecycle.MutableLiveData
import com.evsanor.pressreader.android.core.PublicationConfig as NewspaperIssueDescription
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Page
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents.ItemDownloadEvent
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents.ItemRefreshEvent
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.mylibrary.book.MyLibraryBookItem
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter
import com.evsanor.pressreader.android.core.net.ServiceContentClient
import com.evsanor.pressreader.android.core.net.SubscriptionApi
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.download.event.LibraryItemState
import com.evsanor.pressreader.android.download.event.PlaceholderHolder
import com.evsanor.pressreader.android.download.ui.MyLibraryItemCover
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.localstore.LocalStoreViewMode
import com.evsanor.pressreader.android.mylibrary.DatedEntry
import com.evsanor.pressreader.android.mylibrary.LibraryItemEntry
import com.evsanor.pressreader.android.mylibrary.BaseEntry as MyLibraryNavigation
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import com.evsanor.pressreader.android.payment.threeds.view.ServiceDialogs
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

class MyLibraryViewModel(
    private val openBookHelper: OpenBookHelper,
    private val booksRepository: BookService
) : PreviewSizeViewModel() {

    /**
     * Holds the loading flag, also exposed as editMode and handed to every cover. It is set true
     * by onDownloadStarted and setLoading(true), and false by loadItems, setLoading(false) and the
     * reload callbacks.
     */
    private val loadingSubject = BehaviorSubject.create<Boolean>()
    /**
     * Emits the live selectedItems set itself, not a copy, so a subscriber that keeps the value
     * sees later changes made here.
     */
    private val selectedItemsSubject = BehaviorSubject.create<Set<MyLibraryItem>>()
    private val itemsSubject = BehaviorSubject.create<List<NewspaperIssueDescription>>()
    private val navigationSubject = BehaviorSubject.create<MyLibraryNavigation>()
    val openItem = MutableLiveData<MyLibraryItem?>()
    val services = MutableLiveData<Service?>()

    /**
     * Copy-on-write collections, because they are changed both by io-scheduler work and by bus
     * callbacks while other code may read them.
     */
    private val allItems: MutableList<MyLibraryItem> = CopyOnWriteArrayList()
    private val selectedItems: MutableSet<MyLibraryItem> = CopyOnWriteArraySet()

    /**
     * One-shot filter: while set, loads keep only items with this cid. updateNavigation clears it
     * after the next loadIssues result, so later loads return every item.
     */
    var cid: String? = null
    private var selectedDate: String? = null

    private var loading = false
    private var maxWidth = 0
    private var maxHeight = 0
    private var viewMode: LocalStoreViewMode? = null

    val downloadedNavigation: BehaviorSubject<MyLibraryNavigation>
        get() = navigationSubject

    val items: BehaviorSubject<List<NewspaperIssueDescription>>
        get() = itemsSubject

    init {
        subscribeToDownload()
        subscribeToSelection()
        subscribeToReload()
        observeServices()
    }

    fun myLibraryItems(): List<MyLibraryItem> = AppContainer.peekInstance().library.itemsCopy

    val editMode: BehaviorSubject<Boolean>
        get() = loadingSubject

    val openItem1: MutableLiveData<MyLibraryItem?>
        get() = openItem

    val selectedItems1: BehaviorSubject<Set<MyLibraryItem>>
        get() = selectedItemsSubject

    val services1: MutableLiveData<Service?>
        get() = services


    fun setViewMode(mode: LocalStoreViewMode) {
        viewMode = mode
    }


    fun openItem(item: MyLibraryItem) {
        openItem.postValue(item)
    }


    /**
     * Adds only what the last load prepared; items loaded afterwards are not included.
     */
    fun selectAll() {
        selectedItems.addAll(allItems)
        selectedItemsSubject.onNext(selectedItems)
    }

    fun setSelectedDate(date: String?) {
        selectedDate = date
    }

    /**
     * Reads and clears the pending cid and date before matching, so a target fires at most once.
     * For cid x and date d, an item with that cid and issueDateString d gives a LibraryItemEntry;
     * if none matches, DatedEntry(x, d, true) is sent instead. If either value is missing, nothing
     * is emitted, but both are still cleared.
     */
    private fun updateNavigation(list: List<NewspaperIssueDescription>) {
        val targetCid = cid
        cid = null
        val targetDate = selectedDate
        selectedDate = null

        if (targetCid != null && targetDate != null) {
            val item = list.firstOrNull { it.cid == targetCid && (it as? MyLibraryItem)?.issueDateString == targetDate }
            val navigationTarget: MyLibraryNavigation =
                if (item != null) LibraryItemEntry(item as MyLibraryItem)
                else DatedEntry(targetCid, targetDate, true)

            navigationSubject.onNext(navigationTarget)
        }
    }

    /**
     * Must be called before loadIssues for the filter and the navigation target to apply to its
     * result.
     */
    fun setFilter(cid: String?, date: String?) {
        this.cid = cid
        selectedDate = date
    }


    private fun onServiceChanged(event: ServicePair) {
        subscribeToService(event.first)
    }

    /**
     * Posts the service only when ServiceDialogs.canPurchase accepts it for this payment-declined
     * result; otherwise the UI hears nothing.
     */
    private fun onServiceFailureChecked(service: Service, isFailed: Boolean) {
        if (ServiceDialogs.canPurchase(service, isFailed)) {
            services.postValue(service)
        }
    }
    private fun zipItems(baseUrl: String, items: List<NewspaperIssueDescription>): Pair<String, List<NewspaperIssueDescription>> {
        return Pair(baseUrl, items)
    }

    /**
     * Side effect: stores the fetched thumbnail base URL, which createDownloadTask later passes to
     * each cover.
     */
    private fun extractItems(data: Pair<String, List<NewspaperIssueDescription>>): List<NewspaperIssueDescription> {
        baseUrl = data.first
        return data.second
    }

    /**
     * Unlike the other result handlers, this one also resolves the pending navigation target, and
     * it leaves the loading flag untouched.
     */
    private fun onIssuesLoaded(list: List<NewspaperIssueDescription>) {
       itemsSubject.onNext(list)
        updateNavigation(list)
    }

    /**
     * Asks whether payment was declined for this service and handles the answer on the main
     * thread.
     */
    private fun subscribeToService(service: Service) {
        disposables.add(
            SubscriptionApi.hasPaymentDeclined(service)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { isFailed: Boolean -> onServiceFailureChecked(service, isFailed) }
        )
    }

    /**
     * Deletes each selected issue except those marked isShowing, so an item currently on screen is
     * kept.
     */
    private fun releaseSelectedItems() {
        selectedItems.filter { !it.isShowing }.forEach(MyLibraryItem::deleteIssue)
    }


    private fun onItemsUpdated(list: List<NewspaperIssueDescription>) {
       itemsSubject.onNext(list)
    }


    private fun onItemsLoaded(list: List<NewspaperIssueDescription>) {
        loading = false
        loadingSubject.onNext(loading)
        itemsSubject.onNext(list)
    }

    /**
     * Sets the preview height to 1.29 times the width (width 200 gives 258) and keeps maxWidth and
     * maxHeight for later size fitting. The thumbnail base URL and the items are fetched in
     * parallel, and the list is emitted only when both succeed; a failure of either is only
     * printed. itemsSubject is returned at once, so callers see the result when it arrives, along
     * with any earlier value it holds.
     */
    fun loadIssues(width: Int, maxWidth: Int, maxHeight: Int): Observable<List<NewspaperIssueDescription>> {
        this.maxWidth = maxWidth
        this.maxHeight = maxHeight
        previewWidth = width
        previewHeight = (previewWidth * 1.29f).toInt()

        val service = AppContainer.peekInstance().account.currentService
        disposables.add(
            Single.zip(
                ServiceContentClient.fetchThumbnailUrl(service),
                loadItems()
            ) { baseUrl, list ->
                return@zip zipItems(baseUrl, list)
            }
                .map { data -> extractItems(data) }
                .subscribeOn(Schedulers.io())
                .subscribe({ list ->
                    onIssuesLoaded(list)
                }, { error -> error.printStackTrace() })
        )
        return itemsSubject
    }

    /**
     * Writes the flag to every selected item in memory first, then persists all of them in one
     * database call.
     */
    private fun applyReadStatus(isPrivate: Boolean) {
        for (item in selectedItems) {
            item.isPreventCleanup = isPrivate
        }

        MyLibraryItemDbAdapter.updatePreventCleanup(selectedItems.toList())
    }

    /**
     * Runs the update on io, then reloads; the reload clears the selection in
     * collectMyLibraryItems.
     */
    fun updateReadStatus(isPrivate: Boolean) {
        disposables.add(
            Completable.fromAction { this.applyReadStatus(isPrivate) }
                .andThen(loadItems())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe{ list ->
                    onItemsReloaded(list)
                }
        )
    }

    private fun onItemsReloaded(list: List<NewspaperIssueDescription>) {
        loading = false
        loadingSubject.onNext(loading)
        itemsSubject.onNext(list)
    }

    /**
     * The false loading value is emitted at call time, but collection and preparation run on io
     * only when the returned Single is subscribed.
     */
    private fun loadItems(): Single<List<NewspaperIssueDescription>> {
        loadingSubject.onNext(false)
        return Single.fromCallable { this.collectMyLibraryItems() }
            .map { result ->
                prepareItems(result) }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Clears the selection and allItems before each load. prepareItems refills allItems, while
     * selectedItems stays empty until new selections arrive. Keeps only items matching cid when
     * one is set, highest rowId first.
     */
    private fun collectMyLibraryItems(): List<MyLibraryItem> {
        selectedItems.clear()
        allItems.clear()
        return myLibraryItems().filter { item -> cid == null || item.cid == cid }
            .sortedByDescending { it.rowId }
    }

    private fun onDownloadStarted(event: PlaceholderHolder) {
        loading = true
        loadingSubject.onNext(loading)
    }

    /**
     * An item without a stored preview size gets its bounds from Page.readBounds and stays unsized
     * if that returns null. Only sized items can set the shared preview size. allItems receives
     * the library items only, never the catalog issue that addRecentIssuesIfNeeded may prepend.
     */
    private fun prepareItems(items: List<MyLibraryItem>): List<NewspaperIssueDescription> {
        items.forEach { item ->
            if (item.previewWidth == 0 || item.previewHeight == 0) {
                val size = Page.readBounds(item)
                if (size != null) {
                    item.setPreviewWidth(size.width)
                    item.setPreviewHeight(size.height)
                }
            }

            if (item.previewWidth != 0 && item.previewHeight != 0) {
                calculatePageSizeIfNeeded(item)
            }
        }
        allItems.addAll(items)
        return addRecentIssuesIfNeeded(items)
    }

    /**
     * event.sample true adds the item and false removes it; the set ignores duplicates, and the
     * live set is emitted after each change.
     */
    private fun onItemSelectionChanged(event: LibraryItemState) {
        if (event.sample) selectedItems.add(event.item) else selectedItems.remove(event.item)
        selectedItemsSubject.onNext(selectedItems)
    }

    private fun zipEvents(
        downloadEvent: ItemDownloadEvent,
        refreshEvent: ItemRefreshEvent
    ): Pair<ItemDownloadEvent, ItemRefreshEvent> {
        return Pair(downloadEvent, refreshEvent)
    }

    /**
     * The paired events carry nothing used here; they only trigger a reload of the list.
     */
    private fun onReload(events: Pair<ItemDownloadEvent, ItemRefreshEvent>) {
        disposables.add(
            loadItems()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe{ list ->
                    onItemsUpdated(list) }
        )
    }

    // When all items belong to one publication and none is as recent as the catalog's issue, that issue is put first.
    private fun addRecentIssuesIfNeeded(list: List<MyLibraryItem>): List<NewspaperIssueDescription> {
        // seen.add returns false for a repeated cid, so roomItems keeps one item per distinct cid
        // and its size counts publications. An empty list gives 0 and is returned unchanged.
        val seen = HashSet<String?>()
        val roomItems = list.filter { item ->
            seen.add(item.cid)
        }

        if (roomItems.size != 1) {
            return list
        }

        // Null when every item is a MyLibraryBookItem; then there is no catalog lookup.
        val cid = list.firstOrNull { it !is MyLibraryBookItem }?.cid

        val catalogItem = cid?.let { AppContainer.peekInstance().catalogMetaProvider.findByCid(it) }
        // Every item needs a non-null issueDate here, because !! throws otherwise. With item times
        // 100 and 200 and a catalog time of 250, the catalog issue goes first; a catalog time of
        // 200 leaves the list as it is.
        if (catalogItem != null && list.none { item -> item.issueDate!!.time >= catalogItem.issueDate.time }) {
            return buildList<NewspaperIssueDescription> {
                add(catalogItem)
                addAll(list)
            }
        }

        return list
    }

    /**
     * Fits the shared preview size to this item only while one side is still 0; once both sides
     * are set, later items do not change it.
     */
    private fun calculatePageSizeIfNeeded(item: MyLibraryItem) {
        if (previewWidth == 0 || previewHeight == 0) {
            updatePreviewSize(item, maxWidth, maxHeight)
        }
    }

    /**
     * Checks each service known now, then the first service of every later ServicePair event on
     * the bus.
     */
    private fun observeServices() {
        AppContainer.peekInstance().account.allServices.forEach(::subscribeToService)
        disposables.add(
            RxBus.getInstance().ofType(ServicePair::class.java)
                .subscribe{ event ->
                    onServiceChanged(event) }
        )
    }

    /**
     * Deletes the selected issues that are not showing on io, then reloads and clears the loading
     * flag on the main thread.
     */
    fun refresh() {
        disposables.add(
            Completable.fromAction { this.releaseSelectedItems() }
                .andThen(loadItems())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe { onItemsLoaded(it) }
        )
    }

    /**
     * Passing false also empties the selection, but does not emit to selectedItemsSubject.
     */
    fun setLoading(loading: Boolean) {
        this.loading = loading
        loadingSubject.onNext(loading)
        if (!loading) selectedItems.clear()
    }


    /**
     * Any PlaceholderHolder on the bus turns the loading flag on; the event's contents are not
     * read.
     */
    private fun subscribeToDownload() {
        disposables.add(
            RxBus.getInstance().ofType(PlaceholderHolder::class.java)
                .subscribe() { onDownloadStarted(it) }
        )
    }


    private fun subscribeToSelection() {
        disposables.add(
            RxBus.getInstance().ofType(LibraryItemState::class.java)
                .subscribe { onItemSelectionChanged(it) }
        )
    }

    /**
     * zipWith pairs the nth download event with the nth refresh event. A reload runs only once
     * both kinds have arrived, and unmatched events of one kind wait in the buffer.
     */
    private fun subscribeToReload() {
        disposables.add(
            RxBus.getInstance().ofType(ItemDownloadEvent::class.java)
                .zipWith(
                    RxBus.getInstance().ofType(ItemRefreshEvent::class.java)
                ) { download, refresh -> zipEvents(download, refresh) }
                .subscribe { events -> onReload(events) }
        )
    }

    /**
     * The cover receives baseUrl and the preview size by value, which are empty and zero until
     * loadIssues has run. It receives the selection and loading subjects by reference.
     */
    fun createDownloadTask(
        newspaper: NewspaperIssueDescription,
        subscription: CompositeDisposable
    ): MyLibraryItemCover {
        return MyLibraryItemCover(
            newspaper, subscription, baseUrl,
            previewWidth, previewHeight,
            selectedItemsSubject, loadingSubject,
            openBookHelper, booksRepository
        )
    }

    /**
     * Emits the now empty live set so subscribers see no selection.
     */
    fun clearSelection() {
        selectedItems.clear()
        selectedItemsSubject.onNext(selectedItems)
    }

}
