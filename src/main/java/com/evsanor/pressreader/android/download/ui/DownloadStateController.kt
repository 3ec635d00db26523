/*
 * Tracks the download status of one publication and publishes it as a State through a
 * BehaviorSubject. The starting value and most refreshes come from looking the publication up in
 * the app library and classifying the found item in stateFor. Page-load requests for the same
 * publication and any item download event on the RxBus trigger refreshes. Subscriptions are added
 * to the caller's CompositeDisposable, so disposing it stops the updates. render hands the latest
 * State, with the activity and view, to the onClick callback supplied by the caller.
 */
package com.evsanor.pressreader.android.download.ui

import android.app.Activity
import android.view.View
import com.evsanor.pressreader.android.core.PublicationConfig
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.core.events.PageLoadRequest
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.mylibrary.book.MyLibraryBookItem
import com.evsanor.pressreader.android.core.mylibrary.document.DocumentLibraryItem
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.thumbnail.NewspaperDownloadProgress.ProgressState
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

/**
 * downloadChecker may be null; then canReadBook is never consulted, so book items cannot reach the
 * Cloud state through that check.
 */
class DownloadStateController(
    val newspaper: PublicationConfig,
    private val subscription: CompositeDisposable,
    private val downloadChecker: BookService?,
    val onClick: (Activity, View, State) -> Unit
) {

    /**
     * Snapshot of one classification: the library item (null when none was found), its progress
     * category, and whether it holds sample content; isSample stays false when there is no item.
     */
    data class State(
        val item: MyLibraryItem?,
        val status: ProgressState,
        val isSample: Boolean = false
    )

    /**
     * Seeded synchronously from the library at construction, so subscribers and render see a value
     * before any event arrives.
     */
    val state: BehaviorSubject<State> = BehaviorSubject.createDefault(getCurrentState())

    /**
     * Last progressValue taken from an item classified as Downloading; only stateFor writes it,
     * and other states leave the previous value in place.
     */
    var progress: Int = 0
        private set

    init {
        // Refreshes from the publication carried by the request rather than from a new library
        // lookup.
        subscription.add(
            RxBus.getInstance()
                .ofType(PageLoadRequest::class.java)
                .filter {
                    // Documents and book items match on cid alone, while other publications must
                    // also match issueDate; a newspaper request with the same cid but another
                    // issueDate is ignored.
                    when (it.publication) {
                        is DocumentLibraryItem,
                        is MyLibraryBookItem -> it.publication.cid == newspaper.cid
                        else -> (it.publication.cid == newspaper.cid && it.publication.issueDate == newspaper.issueDate)
                    }
                }
                .subscribe {
                    state.onNext(stateFor(it.publication))
                }
        )

        subscription.add(
            RxBus.getInstance()
                .ofType(PageLoadRequest::class.java)
                .filter {
                    when (it.publication) {
                        is DocumentLibraryItem,
                        is MyLibraryBookItem -> it.publication.cid == newspaper.cid
                        else -> (it.publication.cid == newspaper.cid && it.publication.issueDate == newspaper.issueDate)
                    }
                }
                .subscribe {
                    state.onNext(stateFor(it.publication))
                }
        )

        // Any item download event, for any item, triggers a fresh library lookup for this
        // publication, so unrelated downloads also re-emit the current state.
        subscription.add(RxBus.getInstance()
            .ofType(MyLibraryEvents.ItemDownloadEvent::class.java)
            .subscribe {
                state.onNext(getCurrentState())
            })
    }

    /**
     * Does nothing without an activity; state.value is non-null because the subject was created
     * with a default.
     */
    fun render(view: View, activity: Activity?) {
        if (activity != null) {
            onClick(activity, view, state.value!!)
        }
    }

    /**
     * False for any config that is not also a library item.
     */
    fun isExpired() = newspaper is MyLibraryItem && newspaper.isExpired()

    /**
     * Picks the library key by runtime type, with the first matching branch winning: document and
     * book items by issueId, Document-type Publications by documentCid, Books by bookKey,
     * everything else by cid and issue date.
     */
    private fun getCurrentState(): State = when (newspaper) {
        is DocumentLibraryItem -> stateFor(
            AppContainer.peekInstance().library.findByKeyIgnoreCase(
                newspaper.issueId
            )
        )
        is Publication -> {
            if (newspaper.type == Publication.PublicationType.Document) {
                stateFor(AppContainer.peekInstance().library.findByKeyIgnoreCase(newspaper.documentCid))
            } else {
                stateFor(
                    AppContainer.peekInstance().library.findByCidAndDate(
                        newspaper.cid,
                        newspaper.issueDate
                    )
                )
            }
        }
        is MyLibraryBookItem -> stateFor(AppContainer.peekInstance().library.findByKeyIgnoreCase(newspaper.issueId))
        is Book -> stateFor(AppContainer.peekInstance().library.findByKeyIgnoreCase(newspaper.bookKey))
        else -> stateFor(
            AppContainer.peekInstance().library.findByCidAndDate(
                newspaper.cid,
                newspaper.issueDate
            )
        )
    }

    /**
     * Flags are checked in a fixed priority: a renew error outranks a finished download,
     * processing shows as Stopped, and downloading outranks in-progress, archived or readable-book
     * items, which show as Cloud; anything left is Stopped.
     */
    private fun stateFor(item: MyLibraryItem?): State {
        return when {
            // No library entry counts as Stopped, with isSample false.
            item == null -> State(item, ProgressState.Stopped)
            item.isRenewError -> State(item, ProgressState.Error)
            item.isDownloaded -> State(item, ProgressState.Ready, item.isSampleContent)
            item.isProcessing -> State(
                item,
                ProgressState.Stopped,
                item.isSampleContent
            )
            item.isDownloading -> {
                // Side effect that records progress alongside the Downloading state; progressValue
                // 40 gives progress 40 and State(item, Downloading, isSampleContent).
                progress = item.progressValue
                State(item, ProgressState.Downloading, item.isSampleContent)
            }
            (item.isInProgress || item.isArchived
                || (item is MyLibraryBookItem && downloadChecker?.canReadBook(item) == true)) -> State(
                item,
                ProgressState.Cloud,
                item.isSampleContent
            )
            else -> State(item, ProgressState.Stopped, item.isSampleContent)
        }
    }
}
