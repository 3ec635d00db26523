/*
 * Drives a My Library cover. It follows edit mode and the current selection from two observables,
 * listens on RxBus for change events about the same issue, and picks a preview source by item
 * type. Taps are routed to selection, a details screen or opening the item. The edit-mode and
 * selection flags combine into isItemSelectedInEditMode, which editModeSubject publishes, while
 * itemChangeSubject relays change types after the new item is stored. All three subscriptions go
 * into the shared CompositeDisposable, so disposing it stops every update.
 */
package com.evsanor.pressreader.android.download.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import com.bumptech.glide.load.model.GlideUrl
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.core.PublicationConfig
import com.evsanor.pressreader.android.core.UrlBuilder
import com.evsanor.pressreader.android.core.article.Page
import com.evsanor.pressreader.android.core.article.PageRegion
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.AccessChecker
import com.evsanor.pressreader.android.core.events.MyLibraryItemChangedEvent
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets
import com.evsanor.pressreader.android.core.glide.cachekey.CacheKey
import com.evsanor.pressreader.android.core.glide.util.ThumbnailKey
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.mylibrary.book.MyLibraryBookItem
import com.evsanor.pressreader.android.core.mylibrary.document.DocumentLibraryItem
import com.evsanor.pressreader.android.core.utils.isNotNullOrBlank
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.download.event.LibraryItemState
import com.evsanor.pressreader.android.download.event.PlaceholderHolder
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.publications.model.Document
import com.evsanor.pressreader.android.transform.RoundedBitmapTransform
import pdf.odyssey.PdfDocument
import pdf.odyssey.PdfDocumentController
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class MyLibraryItemCover(
    newspaper: PublicationConfig,
    subscription: CompositeDisposable,
    baseUrl: String,
    thumbnailWidth: Int,
    thumbnailHeight: Int,
    selectedItemsObservable: Observable<Set<MyLibraryItem>>,
    isInEditModeObservable: Observable<Boolean>,
    private val libraryHost: OpenBookHelper?,
    private val coverSource: BookService?
) : RoundedBitmapTransform(
    newspaper,
    subscription,
    baseUrl,
    thumbnailWidth,
    thumbnailHeight,
    mode = NewspaperFilter.Mode.Downloaded
) {

    /**
     * Splits document thumbnail URLs and builds book preview URLs in getPreviewImage.
     */
    private val previewLoader = UrlBuilder()
    /**
     * Whether this issue was in the latest selected set; cleared when edit mode ends.
     */
    private var isSelected: Boolean = false
    private var inEditMode: Boolean = false
    private var available: Boolean = false
    /**
     * Being a BehaviorSubject, it replays the latest selected-in-edit-mode value to each new
     * subscriber.
     */
    private val editModeSubject = BehaviorSubject.create<Boolean>()
    /**
     * Being a PublishSubject, it delivers only change types emitted after a subscriber joins.
     */
    private val itemChangeSubject = PublishSubject.create<MyLibraryItemChangedEvent.ItemChangeType>()

    init {
        subscription.add(isInEditModeObservable.subscribe(::onEditModeChanged))
        // The lambda captures the constructor's newspaper argument, so later setNewspaper calls do
        // not change which items count as selected.
        subscription.add(selectedItemsObservable.subscribe {
            onSelectionChanged(
                newspaper,
                it
            )
        })

        // Only change events that filterByPub accepts for this newspaper reach onItemChanged.
        subscription.add(
            RxBus.getInstance()
                .ofType(MyLibraryItemChangedEvent::class.java)
                .filter(::filterItemChange)
                .subscribe(::onItemChanged)
        )
    }

    /**
     * Entering edit mode emits nothing; only leaving it clears the selection and emits false.
     */
    private fun onEditModeChanged(editMode: Boolean) {
        inEditMode = editMode
        if (!inEditMode) {
            isSelected = false
            editModeSubject.onNext(isItemSelectedInEditMode)
        }
    }

    private fun onSelectionChanged(newspaper: PublicationConfig, selectedItems: Set<MyLibraryItem>) {
        // A match needs the same cid and an issueInfo.date equal to issueDate, so another date of
        // the same title is not selected.
        isSelected = selectedItems.any { it.cid == newspaper.cid && it.issueInfo.date == newspaper.issueDate }
        // Outside edit mode this emits false even when the item is in the set.
        editModeSubject.onNext(isItemSelectedInEditMode)
    }

    /**
     * Keeps only events whose item isSameIssue accepts.
     */
    private fun filterItemChange(event: MyLibraryItemChangedEvent): Boolean = isSameIssue(event.item)

    private fun onItemChanged(event: MyLibraryItemChangedEvent) {
        val item = event.item
        // The new item is stored before the change type is emitted, so subscribers already see it.
        setNewspaper(item)
        itemChangeSubject.onNext(event.event)
    }

    fun getItemChangeSubject(): PublishSubject<MyLibraryItemChangedEvent.ItemChangeType> = itemChangeSubject

    fun getEditModeSubject(): BehaviorSubject<Boolean> = editModeSubject

    fun toggleSelection() {
        // The placeholder event is posted before the selection toggle, so bus listeners receive
        // them in that order.
        RxBus.getInstance().post(PlaceholderHolder())
        postSelectionToggle()
    }

    fun isBook(): Boolean {
        return newspaper is MyLibraryBookItem
    }

    fun isDownloadable(): Boolean {
        // True only for a MyLibraryItem whose isOpened flag is set.
        return newspaper is MyLibraryItem && (newspaper as MyLibraryItem).isOpened
    }

    fun isReadOnly(): Boolean {
        return newspaper is MyLibraryItem && (newspaper as MyLibraryItem).isSampleContent
    }

    /**
     * Branches are tested in order, and the first matching type wins. The local thumbnailWidth
     * hides the property with its bucketed value.
     */
    override fun getPreviewImage(): Any? {
        val thumbnailWidth = ImageSizeBuckets.nearestLargeSize(thumbnailWidth)
        when (val item = newspaper) {
            is DocumentLibraryItem -> {
                // A present previewUrl is used as is. Otherwise the thumbnail URL at previewWidth,
                // or an empty string when there is none, is split with the cid and bucketed width,
                // and a failed split yields null.
                return item.previewUrl?.let { GlideUrl(it) }
                    ?: run {
                        val url = item.run { getThumbnailUrl(previewWidth) ?: "" }
                        val params = UrlBuilder.Parameters(
                            cid = item.cid,
                            width = thumbnailWidth
                        )
                        val split = previewLoader.splitUrl(url, params) ?: return null
                        return ThumbnailKey.create(split.first, split.second)
                    }
            }
            is MyLibraryBookItem -> {
                val params = UrlBuilder.Parameters(
                    width = thumbnailWidth
                )
                val thumbnail =
                    previewLoader.buildUrl(item.previewUrl, params)
                // A null or blank built URL means no preview.
                return if (thumbnail.isNotNullOrBlank()) GlideUrl(thumbnail) else null
            }
            is MyLibraryItem -> {
                // Render the first page locally when the PDF is available
                if (PdfDocument.isPDFSupported() && item.isPdfAvailable && !item.isDownloading) {
                    // Page(1) gets bounds spanning the item's full preview width and height for
                    // the local render.
                    val page = Page(1).apply {
                        this.issue = item
                        this.bounds = PageRegion(0, 0, item.previewWidth, item.previewHeight)
                    }
                    // A controller that is not ready falls through to the base preview, as does
                    // any item failing the checks above.
                    PdfDocumentController(item, false)
                        .takeIf { it.isReady() }?.let { return CacheKey(it, page, false, true) }
                }
                return super.getPreviewImage()
            }
            else -> {
                return super.getPreviewImage()
            }
        }
    }

    /**
     * Both overrides hand the base class the injected service and helper, either of which may be
     * null.
     */
    override val contentSource: BookService? get() = coverSource
    override val actionHandler: OpenBookHelper? get() = libraryHost
    /**
     * Example: an opened sample book is downloadable and read-only, so the first case fails and it
     * gets SampleBook. An opened full issue gets None, and an unopened full issue gets New.
     */
    override fun getAccessType(): NewspaperItemPresenter.AccessType {
        return when {
            !isDownloadable() && !isReadOnly() -> NewspaperItemPresenter.AccessType.New
            isReadOnly() && isBook() -> NewspaperItemPresenter.AccessType.SampleBook
            else -> NewspaperItemPresenter.AccessType.None
        }
    }

    override val isSmartEnabled: Boolean get() = available

    /**
     * There are three paths in order. Edit mode toggles selection. A tap not from an action, with
     * presentIssueAsExemplar set, opens a details screen. Everything else opens the item itself.
     */
    override fun bindView(context: Context, view: View, fromAction: Boolean) {
        if (inEditMode) {
            postSelectionToggle()
        } else if (!fromAction && AppContainer.peekInstance().coreServices.catalogSettings.presentIssueAsExemplar) {
            val item = newspaper
            when {
                // The title!! throws when the item has no title, and the context must be a
                // BaseActivity.
                item is DocumentLibraryItem -> OpenNewspaperHelper.openDocumentInReader(
                    context as BaseActivity,
                    Document(
                        id = item.cid,
                        title = newspaper.title!!,
                        language = null,
                        readingDirection = item.getReadingDirection2(),
                        ownerId = null,
                        thumbnail = null,
                        formats = null
                    )
                )
                item is MyLibraryBookItem -> {
                    // The book travels in the Bundle under a fixed key, and the router is passed
                    // even when findRouter returns null.
                    val params =
                        Bundle().also { it.putSerializable("BookDetailsViewController.Book", item.book) }
                    AppContainer.peekInstance()
                        .themeHolder.openControllerWithBundle(
                            ScreenNavigator.findRouter(context),
                            params
                        )
                }
                else -> {
                    // Without a router, nothing is opened.
                    val router = ScreenNavigator.findRouter(context)
                    if (router != null) {
                        AppContainer.peekInstance().themeHolder.openIssueDetails(
                            router,
                            newspaper.cid,
                            newspaper.serviceName,
                            newspaper.issueDate
                        )
                    }
                }
            }
        } else {
            if (isBook()) {
                val router =
                    ScreenNavigator.findRouter(context)
                // Nothing happens when there is no router or no actionHandler; isBook has already
                // confirmed the cast.
                router?.let { actionHandler?.openBookItem(newspaper as MyLibraryBookItem, router, context as Activity, view, subscription) }
            } else {
                val activity = ScreenNavigator.findActivity(context)
                if (activity != null) {
                    // The intent is built and started only in the checkAccess callback, and this
                    // path requires newspaper to be a MyLibraryItem.
                    AccessChecker.checkAccess(activity, subscription, newspaper) {
                        val intent =
                            AppContainer.peekInstance().themeHolder.createItemIntent(newspaper as MyLibraryItem)
                        activity.startActivity(intent)
                    }
                }
            }
        }

    }

    /**
     * Posts the opposite of the current selected-in-edit-mode state, and other config types post
     * nothing. Example: an item selected in edit mode posts false, while outside edit mode it
     * always posts true.
     */
    private fun postSelectionToggle() {
        when (val item = newspaper) {
            is MyLibraryItem -> RxBus.getInstance()
                .post(LibraryItemState(item, !isItemSelectedInEditMode))
        }
    }

    /**
     * Selection counts only while edit mode is on.
     */
    private val isItemSelectedInEditMode get() = inEditMode && isSelected

}
