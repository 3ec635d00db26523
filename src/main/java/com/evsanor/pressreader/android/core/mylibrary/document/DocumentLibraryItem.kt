/*
 * Wraps a Document as a library item. One constructor keeps the object and stores its Moshi JSON
 * in externalId, the other rebuilds the object from that JSON, and most accessors read fields of
 * the held document. Download state lives in bits of flagState, and each change is written through
 * MyLibraryItemDbAdapter.updateState. notifyLoad registers downloadListener and starts the
 * download, notifyDownload unregisters it and clears bit 2, and the loading-flag methods call into
 * both, with isListening guarding against repeats.
 */
package com.evsanor.pressreader.android.core.mylibrary.document

import android.text.TextUtils
import com.evsanor.pressreader.android.util.FileHelper
import com.evsanor.pressreader.android.core.NetworkMonitor
import com.evsanor.pressreader.android.core.TaskExecutor
import com.evsanor.pressreader.android.core.article.Issue
import com.evsanor.pressreader.android.core.article.IssueLayout
import com.evsanor.pressreader.android.core.expunge.db.ExpungeDb
import com.evsanor.pressreader.android.core.pages.db.PageDb
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.downloading.DownloadTracker
import com.evsanor.pressreader.android.core.events.PageLoadRequest
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryStatsDbAdapter
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.publications.model.Document
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig
import com.squareup.moshi.Moshi
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException

class DocumentLibraryItem : MyLibraryItem {
    /**
     * This stays unset if the JSON constructor hits an IOException, and any later read then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var document: Document
    /**
     * Set while the item listens to the download manager for its own download.
     */
    private var isListening = false
    /**
     * The tracker reports item ids for downloads in general. Only events for this item's rowId
     * re-report the current progress value, with false as the second argument.
     */
    private val downloadListener = DownloadTracker.Listener { itemId ->
        if (itemId == rowId) {
            updateProgress(progressValue, false)
        }
    }
    private val layoutLazy: Issue by lazy { DocumentIssue(this) }


    constructor(document: Document) {
        publicationType = Publication.PublicationType.Document
        setDocument(document)
        // externalId holds the same JSON that the String constructor reads, so the item can be
        // rebuilt from it later.
        externalId = Moshi.Builder()
            .build()
            .adapter(Document::class.java)
            .toJson(document)
        initDefaults()
        synced = false
    }

    /**
     * Restores an item from the JSON kept in externalId. A null parse result makes the !! throw
     * NullPointerException, which the IOException handler does not catch.
     */
    constructor(documentJson: String) {
        publicationType = Publication.PublicationType.Document
        externalId = documentJson
        initDefaults()

        try {
            val moshi = Moshi.Builder().build()
            val adapter = moshi.adapter(Document::class.java)
            document = adapter.fromJson(documentJson)!!
        } catch (e: IOException) {
            e.printStackTrace()
        }

        synced = false
    }

    /**
     * Returns null when formats or its first entry is null. An empty formats list makes get(0)
     * throw IndexOutOfBoundsException.
     */
    fun getFirstContentId(): String? {
        return document.formats?.get(0)?.contentId;
    }

    fun getDocument(): Document {
        return document
    }

    override fun getIssueId(): String? {
        return "doc_id_${document.id}"
    }

    override fun getIssueInfo(): Issue? {
        return layoutLazy
    }

    override val cid: String get() {
        return document.id.toString()
    }

    override val serviceName: String? get() {
        return ""
    }

    override val title: String? get() {
        return document.title
    }

    fun getSubtitle(): String? {
        return ""
    }

    override fun getSectionName(): String? {
        return ""
    }

    override fun getThumbnailUrl(downloadMode: Int): String? {
        val config = ServiceConfig.getInstance().value
        val downloadUrl = config?.downloadUrl

        // The URL is the configured download URL followed directly by the thumbnail image id. With
        // no config or an empty URL, null is returned.
        return if (!TextUtils.isEmpty(downloadUrl)) {
            String.format("%s%s", downloadUrl, document.thumbnail?.imageId)
        } else {
            null
        }
    }

    override val previewWidth: Int get() {
        return document.thumbnail?.width ?: 0
    }

    override val previewHeight: Int get() {
        return document.thumbnail?.height ?: 0
    }

    override fun getPageCount(): Int {
        // A stored 0 means not yet computed, so for a document without pages the search runs again
        // on each call.
        if (pageCount == 0){
            // Takes the first format whose page count is not 0; a null pages list also matches
            // (null != 0) and yields 0. If nothing matches, the count is 0.
            pageCount = document.formats
                ?.firstOrNull { it?.pages?.size != 0 }?.pages?.size ?: 0
        }

        return pageCount
    }

    override fun getMessageId(): Long {
        val id = document.id.hashCode()
        // Appends the owner id, or 0 when it is absent, to the decimal text of the id's hash code
        // and parses the result. Hash 123 with owner 45 gives 12345, and hash -7 with owner 3
        // gives -73. Text too long for a Long makes toLong throw NumberFormatException.
        return (id.toString() + (document.ownerId ?: 0)).toLong()
    }

    override val issueVersion: Int get() {
        return 0
    }

    override fun isRightToLeft(): Boolean {
        return document.readingDirection == "RTL"
    }

    override fun loadContentsAsync(is2gOnly: Boolean): Single<IssueLayout> {
        return Single.fromCallable { createLayout(this) }
            .subscribeOn(Schedulers.computation())
    }

    override fun notifyLoad(isUpdate: Boolean) {

        // Nothing happens while a download is running, while this item already listens, or when
        // the item is loaded and this is not an update.
        if (!isInProgress && !isListening && (!isLoaded || isUpdate)) {
            // For an item not kept offline, with no Wi-Fi while the user limits data to Wi-Fi, the
            // loading flags are set and a PageLoadRequest is posted instead of bit 2. In both
            // branches the download is still started.
            if (!isKeepOffline && !NetworkMonitor.isWifiConnected()
                && AppContainer.peekInstance().userProvider.isDataAccessWifi()
            ) {
                notifyReadingChanged()
            } else {
                flagState.set(flags or 2)
            }

            val manager = AppContainer.peekInstance().downloadManager
            manager.addListener(downloadListener)
            // isListening is set before startDownload, so a nested notifyLoad returns early and
            // notifyDownload will clean up.
            isListening = true
            manager.startDownload(rowId)
        }
    }

    override fun notifyReadingChanged() {
        setLoadingFlag( true)
    }

    override fun notifyFavoritesChanged() {
        clearLoadingFlag( true)
    }

    override fun notifyDownload() {
        // This only acts while listening, so the call from setLoadingFlag does nothing when no
        // download was started.
        if (!isListening) {
            return
        }

        progressListener = null

        val manager = AppContainer.peekInstance().downloadManager
        manager.removeListener(downloadListener)
        isListening = false

        flagState.set(flags and 2.inv())
        MyLibraryItemDbAdapter.updateState(rowId, flags)
    }

    override fun setProgressListener(progressListener: ProgressListener): MyLibraryItem? {
        this@DocumentLibraryItem.progressListener = progressListener
        return this
    }

    override fun clearProgressListener() {
        progressListener = null
    }

    //region Layout creation

    private companion object LayoutFactory {
        fun createLayout(document: DocumentLibraryItem): IssueLayout {
            // with(document) reads and writes the item's contents. initPages runs inside apply
            // before the assignment, so contents is only set to a layout whose pages are
            // initialized.
            with(document) {
                if (contents == null) {
                    contents = DocumentIssueLayout(document).apply {
                        initPages()
                    }
                }

                return contents!!
            }
        }
    }

    //endregion

    //region SelfManaged

    override fun setLoadingFlag(notify: Boolean) {

        if (notify) {
            flagState.set(flags or 0x1000 or 0x100)
        } else {
            flagState.set((flags or 0x100) and 0x1000.inv())
        }

        if (notify) {
            RxBus.getInstance().post(PageLoadRequest(this))
        }

        MyLibraryItemDbAdapter.updateState(rowId, flags)
        notifyDownload()
    }

    override fun clearLoadingFlag(notify: Boolean) {
        // Clears both loading bits, and then notifyLoad(true) starts a download even if the item
        // is already loaded.
        this.flagState.set(flags and 0x1000.inv() and 0x100.inv())

        MyLibraryItemDbAdapter.updateState(rowId, flags)

        notifyLoad(true)
    }

    //endregion

    private fun initDefaults() {
        // Overwrites all flags. 132 has none of the bits 2, 0x100 or 0x1000 set, so a new item
        // starts with the download and loading bits clear.
        flagState.set(132)
    }


    override fun deleteIssue() {
        if (isListening) {
            notifyDownload()
        }

        // The item leaves the library and its database row at once. Pages, expunges, reported
        // stats, files, the cache directory and the search entry are removed later on a background
        // task.
        AppContainer.peekInstance().library.removeItem(this)
        MyLibraryItemDbAdapter.delete(this)
        TaskExecutor.getShared().execute(object : TaskExecutor.CancellableTask(
            "MyLibraryItem delete"
        ) {
            override fun run() {
                PageDb.deletePages(this@DocumentLibraryItem)
                ExpungeDb.deleteExpunges(this@DocumentLibraryItem)
                MyLibraryStatsDbAdapter.deleteReported(issueId)
                clearDirectory()
                FileHelper.delete(cacheDir)
                AppContainer.peekInstance().searchProvider.removeIssue(this@DocumentLibraryItem)
            }
        })
    }


    fun setDocument(document: Document) {
        this.document = document
    }

    fun getPdfFile2(): File {
        return File(getDirectory(true), "pdf")
    }

    fun getReadingDirection2(): String? {
        return document.readingDirection
    }


}
