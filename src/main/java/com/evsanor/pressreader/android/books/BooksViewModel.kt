/*
 * Holds state for the books screen in a ViewModel built from a book service, a book-opening helper
 * and an analytics dispatcher. It keeps LiveData holders for errors, book lists and download
 * detail state.
 */
package com.evsanor.pressreader.android.books

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher
import com.evsanor.pressreader.android.core.books.BookService
import com.evsanor.pressreader.android.download.ui.DownloadStateController
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper
import io.reactivex.disposables.CompositeDisposable

class BooksViewModel(
        private val booksRepository: BookService,
        private val openBookHelper: OpenBookHelper,
        private val analyticsService: TrackerDispatcher) : ViewModel() {

    companion object {
    }

    private val disposables = CompositeDisposable()
    private val errorState = MutableLiveData<Resource<Nothing>>()
    private val booksState = MutableLiveData<Resource<List<Nothing>>>()
    private val detailState = MutableLiveData<DownloadStateController.State>()

    /**
     * Clears every Rx subscription added to disposables when the ViewModel is destroyed, so none
     * of them outlive it.
     */
    override fun onCleared() {
        disposables.clear()
    }

}
