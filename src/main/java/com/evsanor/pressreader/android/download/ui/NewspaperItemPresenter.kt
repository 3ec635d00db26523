/*
 * Presents one publication tile in a download or library list, wrapping a PublicationConfig that
 * can be swapped with setNewspaper. From it, the class derives the title, an access badge, a
 * thumbnail image key and a formatted issue date. Subclasses supply bindView and may override
 * contentSource, actionHandler, the access rule, the preview image and the thumbnail transform.
 * createItemAction wraps the item in a DownloadStateController whose tap callback picks an action
 * from the download state. Depending on that state it notifies progress, opens a book, opens a
 * document in the reader or opens the newspaper info screen. Global state comes from
 * AppContainer.peekInstance(): once at construction for the free-icon flag, and on every
 * getAccessType call.
 */
package com.evsanor.pressreader.android.download.ui

import android.content.Context
import android.graphics.Bitmap
import android.text.format.DateFormat
import android.view.View
import com.bumptech.glide.load.model.GlideUrl
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.core.PublicationConfig
import com.evsanor.pressreader.android.core.UrlBuilder
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets
import com.evsanor.pressreader.android.core.glide.util.ThumbnailKey
import com.evsanor.pressreader.android.core.isInCollection
import com.evsanor.pressreader.android.core.mylibrary.book.MyLibraryBookItem
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.publications.model.Document
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig
import com.evsanor.pressreader.android.thumbnail.NewspaperDownloadProgress
import io.reactivex.disposables.CompositeDisposable
import java.text.SimpleDateFormat
import java.util.Locale

abstract class NewspaperItemPresenter(
    newspaper: PublicationConfig,
    val subscription: CompositeDisposable,
    val baseUrl: String,
    @get:JvmName("thumbnailWidthValue") protected val thumbnailWidth: Int,
    val thumbnailHeight: Int,
    private val mode: NewspaperFilter.Mode
) {
    /**
     * Renamed accessors for the same reason, because getNewspaper/setNewspaper are declared
     * explicitly below.
     */
    @get:JvmName("newspaperValue") @set:JvmName("newspaperValue") protected var newspaper: PublicationConfig = newspaper
    private val urlBuilder = UrlBuilder()
    /**
     * Read once per presenter, so later changes to the build flag do not reach existing
     * presenters.
     */
    private val freeAccessAllowed =
        AppContainer.peekInstance().coreServices.oemBuildParams.showFreeIcon

    enum class AccessType {
        None,
        Free,
        SampleIssue,
        SampleBook,
        New
    }

    /**
     * Cached on first access: after setNewspaper the title and isSmartEnabled still reflect the
     * item that was read first. A null title becomes "".
     */
    private val titleLazy = lazy { this.newspaper.title ?: "" }

    private val smartEnabledLazy = lazy {
        this.newspaper.enableSmart
    }
    protected open val contentSource: BookService? = null

    fun getCatalogId(): String {
        // Explicit casts are needed because newspaper is a mutable property, so Kotlin will not
        // smart-cast it. Non-book items give "".
        return when (newspaper) {
            is Book -> (newspaper as Book).author
            is MyLibraryBookItem -> (newspaper as MyLibraryBookItem).author
            else -> ""
        }
    }

    protected open val actionHandler: OpenBookHelper? = null

    val title: String
        get() = titleLazy.value

    open val isSmartEnabled: Boolean
        get() = smartEnabledLazy.value

    fun getMode(): NewspaperFilter.Mode {
        return mode
    }

    fun getNewspaper(): PublicationConfig = newspaper

    fun setNewspaper(item: PublicationConfig) {
        newspaper = item
    }

    fun isSameIssue(item: PublicationConfig): Boolean {
        // Two items are the same issue when both cid and issueDate are equal, including when both
        // dates are null.
        return newspaper.cid == item.cid &&
                newspaper.issueDate == item.issueDate
    }

    fun getIndex(): Int = thumbnailHeight

    fun getThumbnailWidth(): Int {
        return thumbnailWidth
    }

    open fun getAccessType(): AccessType {
        val hotZoneProvider = AppContainer.peekInstance().networkProvider
        // Free access is withheld while a hotzone is both enabled and active.
        val hotZoneActive =
            hotZoneProvider.isHotzoneEnabled && hotZoneProvider.state.isActive()
        val service = AppContainer.peekInstance().account.currentService
        var trial = false
        // Any missing link (no service, no library data, no data) leaves trial false.
        if (service != null) {
            val libraryData = AppContainer.peekInstance().libraryRepo.getCurrentValue(service)
            if (libraryData != null) {
                val data = libraryData.data
                if (data != null) {
                    trial = data.trial
                }
            }
        }

        return when {
            // Collection membership wins over free status. A free issue with an active hotzone or
            // a trial account gets None.
            newspaper.isInCollection() -> {
                return AccessType.SampleIssue
            }
            newspaper.isFree && freeAccessAllowed && !hotZoneActive && !trial -> {
                return AccessType.Free
            }
            else -> AccessType.None
        }
    }

    open fun createItemAction(): DownloadStateController {
        return DownloadStateController(
            newspaper,
            subscription,
            contentSource
        ) { activity, itemView, state ->
            if (state.status == NewspaperDownloadProgress.ProgressState.Downloading) {
                state.item?.notifyReadingChanged()
            } else if (state.status == NewspaperDownloadProgress.ProgressState.Cloud) {
                // Compared with == false so that a null item also falls into the else branch,
                // where notifyLoad is then skipped by the safe call.
                if (state.item?.isInProgress == false) {
                    // Only Book and MyLibraryBookItem open here; other types do nothing in this
                    // state. A missing router or a null actionHandler (the base default) also
                    // makes the tap do nothing.
                    val router = ScreenNavigator.findRouter(activity)
                    if (newspaper is Book) {
                        router?.let {
                            actionHandler?.openBook(
                                newspaper as Book,
                                it,
                                activity,
                                itemView,
                                subscription
                            )
                        }
                    } else if (newspaper is MyLibraryBookItem) {
                        val book = (newspaper as MyLibraryBookItem).book
                        router?.let {
                            actionHandler?.openBook(
                                book,
                                it,
                                activity,
                                itemView,
                                subscription
                            )
                        }
                    }
                } else {
                    state.item?.notifyLoad(false)
                }
            } else {
                // The let is equivalent to type == Document. Document items bypass the router and
                // go straight to the reader.
                if (newspaper is Publication && (newspaper as Publication).type.let { it != null && it == Publication.PublicationType.Document }) {
                    // When the publication carries no Document, one is built from cid, title and
                    // direction; a null title throws here.
                    val doc = (newspaper as Publication).document ?: Document(
                        newspaper.cid,
                        newspaper.title!!,
                        null,
                        (newspaper as Publication).direction, null, null, null
                    )
                    OpenNewspaperHelper.openDocumentInReader(activity as BaseActivity, doc)
                } else {
                    val router = ScreenNavigator.findRouter(activity)
                    if (newspaper is Book) {
                        router?.let {
                            actionHandler?.openBook(
                                newspaper as Book,
                                it,
                                activity,
                                itemView,
                                subscription
                            )
                        }
                    } else if (newspaper is MyLibraryBookItem) {
                        val book = (newspaper as MyLibraryBookItem).book
                        router?.let {
                            actionHandler?.openBook(
                                book,
                                it,
                                activity,
                                itemView,
                                subscription
                            )
                        }
                    } else {
                        // Non-book, non-document items open the info screen keyed by cid, issue
                        // date and service, with frequency parsed from the schedule.
                        val newspaperInfo = NewspaperInfo()
                        newspaperInfo.cid = newspaper.cid
                        newspaperInfo.date = newspaper.issueDate
                        newspaperInfo.serviceName = newspaper.serviceName
                        newspaperInfo.frequency =
                            Publication.parseFrequency(newspaper.schedule)
                        OpenNewspaperHelper.openInfo(activity as BaseActivity?, newspaperInfo)
                    }
                }
            }
        }
    }

    open fun getPreviewImage(): Any? {
        val previewUrl = newspaper.previewUrl
        // Sources are tried in order: an explicit preview URL, then a document thumbnail, then a
        // page-1 thumbnail from baseUrl. Each requests a width rounded to a size bucket so cached
        // images can be shared.
        if (previewUrl != null) {
            val src = urlBuilder.buildUrl(
                previewUrl, UrlBuilder.Parameters(
                    width = ImageSizeBuckets.nearestLargeSize(thumbnailWidth)
                )
            )
            return GlideUrl(src)
        } else if (newspaper is Publication &&
            (newspaper as Publication).type == Publication.PublicationType.Document
        ) {
            // Throws if ServiceConfig has no value yet.
            val downloadUrl = ServiceConfig.getInstance().value!!.downloadUrl
            val source = String.format(
                "%s%s",
                downloadUrl,
                (newspaper as Publication).thumbnailImageId
            )
            // The cid after "?" separates cache keys for documents whose thumbnail source strings
            // would otherwise match.
            return ThumbnailKey.create(source, "?" + newspaper.cid)
        }

        var r: PublicationConfig = newspaper
        if (newspaper is Publication) {
            val nightEdition = (newspaper as Publication).parent
            // A Publication with a parent uses the parent's cid, date and versions for its
            // thumbnail, except in LatestIssueDates mode, which keeps the item itself.
            if (nightEdition != null && mode != NewspaperFilter.Mode.LatestIssueDates) {
                r = nightEdition
            }
        }

        val thumb = urlBuilder.splitUrl(
            baseUrl, UrlBuilder.Parameters(
                cid = r.cid,
                page = 1,
                date = r.issueDate,
                version = r.issueVersion,
                expungeVersion = r.expungeVersion,
                width = ImageSizeBuckets.nearestLargeSize(thumbnailWidth)
            )
        ) ?: return null
        return ThumbnailKey.create(thumb.first, thumb.second)
    }

    /**
     * Identity by default; subclasses override it to alter the loaded bitmap.
     */
    open fun transformThumbnail(source: Bitmap): Bitmap {
        return source
    }

    abstract fun bindView(context: Context, v: View, isVisible: Boolean)

    fun formatIssueDate(isMonthYearOnly: Boolean): String {
        return if (newspaper.issueDate != null) {
            // Month-only form is the full month name and four-digit year in the device locale.
            // Otherwise it is the short weekday, a comma, then the system's medium date format.
            if (isMonthYearOnly) {
                val f = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
                f.format(newspaper.issueDate)
            } else {
                val dayOfWeek = SimpleDateFormat("EEE", Locale.getDefault())
                dayOfWeek.format(newspaper.issueDate) + ", " + DateFormat.getMediumDateFormat(
                    AppContainer.peekInstance().appContext
                ).format(newspaper.issueDate)
            }
        } else {
            ""
        }
    }

    companion object {
        /**
         * Fixed US locale keeps the eight-digit yyyyMMdd form independent of device language.
         */
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
    }
}
