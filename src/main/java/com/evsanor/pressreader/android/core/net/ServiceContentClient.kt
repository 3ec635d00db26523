/*
 * Fetches service configuration, an image base URL and a thumbnail URL list from a service, each
 * wrapped in an RxJava Single. The XML loaders build an HttpRequestHelper and register android.sax
 * listeners on response elements. These listeners fill a local map, list or MutableRef, and the
 * loader then calls request(service) and returns what was collected. The image and thumbnail
 * lookups run on the io scheduler and fall back to built-in defaults on any error. They are shared
 * through CachedSingle under a key made of the service name plus a fixed suffix.
 */
package com.evsanor.pressreader.android.core.net

import android.sax.EndTextElementListener
import android.text.TextUtils
import com.google.gson.JsonElement
import com.evsanor.pressreader.android.core.MutableRef
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.CachedSingle
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Random

internal object ServiceContentClient {

    @JvmStatic
    val baseUrl: String = "https://www.newsstand.example/"

    @JvmStatic
    val imageBaseUrl: String = "https://img.newsstand.example/upload/"

    private val imageServerUrl: String = "https://ingress-cdn.newsstand.example/imageserver/v1/image/"

    private val GET_IMAGES_URL_CACHE_KEY = "/getImagesUrls"
    private val GET_THUMBNAIL_URLS_CACHE_KEY = "/getThumbnailUrls"
    private val DEFAULT_IMAGES_URL = "https://cdn-res.newsstand.example/res/en-us/g3/t259784075/images/"
    private val DEFAULT_THUMBNAIL_URLS = listOf("https://cdn-img.newsstand.example/display/docserver/getimage.aspx")

    fun fetchConfig(service: Service): Single<Map<String, String>> {
        // fromCallable defers the blocking request until subscription, and it runs on the io
        // scheduler; unlike the image lookups, an error here is passed on, not replaced by a
        // default.
        return Single.fromCallable { fetchConfigMap(service) }.subscribeOn(Schedulers.io())
    }

    @JvmStatic
    fun requestConfig(service: Service?): Single<JsonElement> {
        val apiRequest = ApiRequest(service, "config")
        return apiRequest.get()
    }

    @JvmStatic
    fun fetchImagesUrl(service: Service?): Single<String> {
        // onErrorReturnItem comes before compose, so a failed lookup, including the null-service
        // exception, yields DEFAULT_IMAGES_URL, and that value is what reaches CachedSingle.
        return Single.fromCallable { loadImagesUrl(service) }.subscribeOn(Schedulers.io()).onErrorReturnItem(DEFAULT_IMAGES_URL).compose(CachedSingle.getInstance(service?.name + GET_IMAGES_URL_CACHE_KEY))
    }

    // Picks a random thumbnail URL and publishes it to cachedThumbnailUrl
    @JvmStatic
    fun fetchThumbnailUrl(service: Service?): Single<String> {
        // An empty list falls back to the defaults; with three URLs, nextInt(3) picks index 0, 1
        // or 2. The map runs per subscription, so repeated calls can publish different URLs even
        // when the list is shared.
        return fetchThumbnailUrls(service).map { strings ->
            val urls = if (strings.isEmpty()) DEFAULT_THUMBNAIL_URLS else strings
            val s = urls[Random().nextInt(urls.size)]
            cachedThumbnailUrl.onNext(s)
            s
        }
    }

    private fun fetchConfigMap(service: Service): Map<String, String> {
        val rh = HttpRequestHelper("get-config")
        // Carries the name attribute from the start listener to the end-text listener, so each
        // string element's text is stored under its own name.
        val currentAttribute = MutableRef<String>()
        val resultMap = LinkedHashMap<String, String>()
        // LinkedHashMap keeps document order; a repeated name overwrites the earlier value but
        // keeps its first position.
        rh.getResponseElement().getChild("string").setEndTextElementListener(EndTextElementListener { content -> resultMap[currentAttribute.value] = content })
        rh.getResponseElement().getChild("string").setStartElementListener { attrs -> currentAttribute.value = attrs.getValue("name") }
        // Both listeners must be registered before this call so they are in place when the
        // response is parsed.
        rh.request(service)
        return resultMap
    }

    private fun loadImagesUrl(service: Service?): String {
        if (service == null) {
            throw IllegalArgumentException("Service is null")
        }
        // Starts as the default, so a response without images-url still returns a usable URL.
        val imagesUrl = MutableRef(DEFAULT_IMAGES_URL)
        val rh = HttpRequestHelper("get-images-url")
        // If images-url occurs more than once, the last text wins.
        rh.getResponseElement().getChild("images-url").setEndTextElementListener { imagesUrl.value = it }
        rh.request(service)
        return imagesUrl.value
    }

    private fun fetchThumbnailUrls(service: Service?): Single<List<String>> {
        // Same shape as fetchImagesUrl: an error becomes DEFAULT_THUMBNAIL_URLS before the result
        // reaches CachedSingle.
        return Single.fromCallable { loadThumbnailUrls(service) }.subscribeOn(Schedulers.io()).onErrorReturnItem(DEFAULT_THUMBNAIL_URLS).compose(CachedSingle.getInstance(service?.name + GET_THUMBNAIL_URLS_CACHE_KEY))
    }

    // Collects the distinct, non-empty thumbnail URLs from the response
    private fun loadThumbnailUrls(service: Service?): List<String> {
        val result = ArrayList<String>()
        val rh = HttpRequestHelper("get-thumbnail-urls")
                .setRequireService(false)
        // contains is a linear scan, so duplicates are dropped while first-seen order is kept.
        rh.getResponseElement().getChild("thumbnailUrls").getChild("thumbnailUrl").setEndTextElementListener { content -> if (!TextUtils.isEmpty(content) && !result.contains(content)) result.add(content) }
        rh.request(service)
        return result
    }

    @JvmStatic
    val cachedThumbnailUrl: BehaviorSubject<String> = BehaviorSubject.createDefault("")

    @JvmStatic
    fun requestClientConfig(): Single<JsonElement> {
        // Always uses the account's default service, and the result is cached under a fixed key
        // that is the same for every service.
        return ApiRequest(AppContainer.peekInstance().account.defaultService, "v1/clientconfig").get()
                .compose(
                        CachedSingle.getInstance("v1/clientconfig")
                )
    }
}
