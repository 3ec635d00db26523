/*
 * Holds the state behind an article reader as LiveData: the article list mirrored from a bound
 * ArticleListAdapter, a trial-eligible service, services whose payment failed, an ad request flag
 * and a missing-article flag. bindArticlesView must come first, because until it runs
 * indexOfArticle returns -1, navigation tracking finds no previous article and bindViewAt does
 * nothing. RxBus ServicePair events and SubscriptionApi checks feed the service streams, and all
 * Rx subscriptions share one CompositeDisposable that onCleared clears. Values go out through
 * postValue, so observers receive them later on the main thread.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlesview

import android.view.View

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView

import com.evsanor.pressreader.android.core.NetworkMonitor
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.core.net.SubscriptionApi
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.payment.threeds.view.ServiceDialogs
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory
import com.evsanor.pressreader.android.reading.nativeflow.feed.ServiceArticleProvider
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController.ViewMode
import com.evsanor.pressreader.android.util.Values

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class ArticlesViewModel(
    private val analyticsService: TrackerDispatcher,
    private val advertisementFramework: AdViewFactory,
) : ViewModel() {

    val articles: LiveData<List<Article>>
        get() = articlesLiveData
    val articleMissing: LiveData<Boolean>
        get() = articleMissingLiveData
    val service: LiveData<Service>
        get() = serviceLiveData
    /**
     * Unlike the other streams this one is public and mutable; observeServiceFailure posts a
     * service here when ServiceDialogs.canPurchase accepts it together with its declined-payment
     * flag.
     */
    val serviceFailed = MutableLiveData<Service>()
    val adRequired: LiveData<Boolean>
        get() = adRequiredLiveData
    /**
     * Each private MutableLiveData below has a second name that points to the same object, and the
     * public getters hand it out as read-only LiveData.
     */
    private val articlesData = MutableLiveData<List<Article>>()
    private val articlesLiveData = articlesData
    private val serviceData = MutableLiveData<Service>()
    private val serviceLiveData = serviceData
    private val adRequiredData = MutableLiveData<Boolean>()
    private val adRequiredLiveData = adRequiredData
    private val articleMissingData = MutableLiveData<Boolean>()
    private val articleMissingLiveData = articleMissingData
    private val disposables = CompositeDisposable()
    /**
     * Null until bindArticlesView receives a non-null adapter, and the calls that go through it do
     * nothing while it is null.
     */
    private var articlesView: ArticleListAdapter? = null

    fun bindArticlesView(view: ArticleListAdapter?) {
        // A null adapter returns at once and leaves any earlier binding and observer in place.
        if (view == null) return
        articlesView = view
        // Seeds the list right away; a null source posts null, which makes indexOfArticle return
        // -1.
        articlesData.postValue(view.source?.savedArticles)
        // Every kind of adapter change reposts the whole saved list instead of applying the
        // changed range, and postValue keeps only the latest value if several arrive before
        // delivery.
        val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                articlesData.postValue(view.source?.savedArticles)
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                super.onItemRangeChanged(positionStart, itemCount)
                articlesData.postValue(view.source?.savedArticles)
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                super.onItemRangeChanged(positionStart, itemCount, payload)
                articlesData.postValue(view.source?.savedArticles)
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                articlesData.postValue(view.source?.savedArticles)
            }

            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount)
                articlesData.postValue(view.source?.savedArticles)
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                articlesData.postValue(view.source?.savedArticles)
            }
        }
        view.registerAdapterDataObserver(adapterDataObserver)

        disposables.add(
            RxBus.getInstance().ofType(ServicePair::class.java)
                .filter { serviceAdded -> serviceAdded.first.isTrialEligible }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { serviceData.postValue(it.first) }
        )
    }

    fun trackArticleNavigation(event: String, direction: String, article: Article) {
        // Finds the index of the article before this one by equality, not by displayName as
        // indexOfArticle does. For an article at position 3 it is 2, and for an article at
        // position 0 or one that is absent it is null, so no previous article is sent.
        val previousArticleIndex = articlesLiveData.value?.indexOf(article)?.takeIf { it > 0 }?.let { it - 1 }
        // The last argument tells the tracker whether the bound list comes from a
        // ServiceArticleProvider, and it is false when nothing is bound.
        analyticsService.trackMove(
            event,
            direction,
            article,
            previousArticleIndex?.let { index -> articlesLiveData.value?.get(index) },
            articlesView?.source is ServiceArticleProvider,
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing first stops bus and payment callbacks from posting after the adapter has been
        // released.
        disposables.clear()
        articlesView?.release()
        bindArticlesView(null)
    }

    fun loadAdvertisement(currentArticleId: String) {
        // Interstitials are requested only when banners are enabled as well; this class only ever
        // posts true to adRequired and never resets it.
        if (advertisementFramework.isBannerEnabled()) {
            // The article id is the value passed as the title.
            advertisementFramework.setArticleTitle(currentArticleId)

            if (advertisementFramework.isInterstitialEnabled()) {
                adRequiredData.postValue(true)
            }
        }
    }

    fun observeServices() {
        // Checks every account service known now, then each service announced on the bus
        // afterwards with no trial filter, so a service announced more than once gets one check
        // per announcement.
        val allServices = AppContainer.peekInstance().account.allServices

        for (service in allServices) {
            observeServiceFailure(service)
        }

        disposables.add(
            RxBus.getInstance().ofType(ServicePair::class.java)
                .subscribe {
                    observeServiceFailure(it.first)
                }
        )
    }

    private fun observeServiceFailure(service: Service) {
        // hasPaymentDeclined emits a declined flag, and ServiceDialogs.canPurchase decides from
        // the service and that flag whether the service goes to serviceFailed.
        disposables.add(SubscriptionApi.hasPaymentDeclined(service)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { isFailed ->
                if (ServiceDialogs.canPurchase(service, isFailed)) {
                    serviceFailed.postValue(service)
                }
            })
    }

    fun findArticleIndex(article: Article): Int {
        val articlePosition = indexOfArticle(article)

        // Not in the list, or no list loaded yet (an article opened by id): the missing flag.
        if (articlePosition == -1) {
            articleMissingData.postValue(true)

        }

        // Callers get -1 back as well, and this class only sets the missing flag to true and never
        // clears it.
        return articlePosition
    }

    fun bindViewAt(view: View, index: Int) {
        // Forwarded to the bound adapter, and ignored before bindArticlesView.
        articlesView?.onScrolled(view, index)
    }

    // -1 when the article is not in the list, or while no article list is loaded.
    fun indexOfArticle(article: Article): Int = articlesLiveData.value
        ?.indexOfFirst { it.displayName == article.displayName }
        ?: -1

    /**
     * A null article, or a null at any step through source, libraryItem and serviceName, passes a
     * null name to getServiceOrDefault.
     */
    fun findServiceForArticle(article: Article?): Service? =
        AppContainer.peekInstance().account.getServiceOrDefault(article?.source?.libraryItem?.serviceName)

    fun isAdsEnabledFor(mode: ViewMode): Boolean {
        // Ads need a live connection and one of three modes, Profile, TopNews or TextView; any
        // other mode returns false even when online.
        return NetworkMonitor.isNetworkConnected() && Values.containsObject(
            mode,
            *arrayOf(ViewMode.Profile, ViewMode.TopNews, ViewMode.TextView),
        )
    }
}
