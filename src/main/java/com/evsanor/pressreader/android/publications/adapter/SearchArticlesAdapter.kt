/*
 * Feeds article search results from a SearchViewModel into the DataProvider paging flow. It
 * observes the view model's articlesSearchResult LiveData. Each createSource call opens a fresh
 * PublishSubject, and the next successful result either emits its new items on it and completes
 * it, or marks the provider exhausted when there are none. The view model and lifecycle owner are
 * held weakly, so calls quietly do nothing once either is gone.
 */
package com.evsanor.pressreader.android.publications.adapter

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.publications.model.ArticlesSearchResult
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider
import com.evsanor.pressreader.android.search.viewmodel.SearchViewModel

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.lang.ref.WeakReference

class SearchArticlesAdapter(
    service: Service?,
    lifecycleOwner: WeakReference<LifecycleOwner>,
    vm: WeakReference<SearchViewModel>
) : DataProvider(service) {
    private val resultObserver = Observer<Resource<ArticlesSearchResult>> { onSearchResult(it) }
    /**
     * Null until createSource runs, so results arriving before then are dropped. Each call
     * replaces it, so only the latest subject receives a page.
     */
    private var articlesEmiter: PublishSubject<List<ListItem>>? = null
    /**
     * Set once a page brings no new items; nothing in this class sets it back to false.
     */
    private var hasReachedEnd = false
    private val lifecycleOwnerRef = lifecycleOwner
    private val viewModelRef = vm

    init {
        // If the lifecycle owner or the view model is already gone, no observer is registered and
        // no pages arrive.
        lifecycleOwnerRef.get()?.let { lifecycleOwner ->
            vm.get()?.articlesSearchResult?.observe(lifecycleOwner, resultObserver)
        }
    }

    private fun onSearchResult(res: Resource<ArticlesSearchResult>?) {
        if (res is Resource.Success) {
            val items: List<ListItem> = res.value.items ?: arrayListOf()
            // Only the items after the start offset are new for this page
            val subList = items.subList(res.value.startOffset, items.size)
            if (subList.isEmpty()) {
                // In this case the subject is neither fed nor completed; isExhausted reports true
                // instead.
                hasReachedEnd = true
            } else {
                articlesEmiter?.onNext(subList)
                // Completing right after one emission makes each subject carry a single page, so
                // the next page needs a new createSource call.
                articlesEmiter?.onComplete()
            }
        }
    }

    override fun isExhausted(): Boolean = hasReachedEnd

    override fun onCleared() {
        super.onCleared()
        // Detaches the observer added in init, so the view model stops calling into this provider.
        viewModelRef.get()?.articlesSearchResult?.removeObserver(resultObserver)
    }

    override fun createSource(): Observable<List<ListItem>> {
        return PublishSubject.create<List<ListItem>>().also {
            articlesEmiter = it
            // The view model cache is cleared every time a new source is opened.
            viewModelRef.get()?.clearCache()
        }
    }

    override fun refresh() {}

    override fun getEndpoint() = "search_article_list"

    private fun getCurrentItems(): List<ListItem>? {
        return viewModelRef.get()?.articlesSearchResult?.value?.data?.items
    }

    /**
     * Keeps only ArticleBlock entries from the view model's current result and unwraps their
     * articles; gives an empty list when no result is available.
     */
    override fun getSavedArticles(): List<Article> =
        getCurrentItems()?.asSequence()?.filter { it is ArticleBlock }?.map { (it as ArticleBlock).article }?.toList() ?: arrayListOf()

    override fun getItems(): List<ListItem> =
        getCurrentItems() ?: arrayListOf()
}
