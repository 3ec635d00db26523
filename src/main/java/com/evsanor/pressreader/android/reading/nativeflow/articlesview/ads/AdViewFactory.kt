/*
 * Declares what an ad provider must supply for banner and interstitial ads. It has enabled checks,
 * an article-title setter, and builders that return a View and report size, preload, ready and
 * failure through callbacks. Each callback defaults to a no-op.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads

import android.content.Context
import android.view.View
import com.evsanor.pressreader.android.core.ads.AdItem

/**
 *  Factory for Banner|Interstitial views
 */
interface AdViewFactory {
    fun isBannerEnabled(): Boolean
    fun setArticleTitle(articleTitle: String)
    fun buildBanner(
        context: Context,
        item: AdItem,
        onAdSize: (width: Int, height: Int) -> Unit = { _, _ -> },
        onPreLoadAction: () -> Unit = {},
        onReadyAction: () -> Unit = {},
        onFailAction: () -> Unit = {}
    ): View

    fun isInterstitialEnabled(): Boolean
    /**
     * Accepts only InterstitialAdUnit items, while buildBanner takes any AdItem.
     */
    fun buildInterstitial(
        context: Context,
        item: AdItem.InterstitialAdUnit,
        onAdSize: (width: Int, height: Int) -> Unit = { _, _ -> },
        onPreLoadAction: () -> Unit = {},
        onReadyAction: () -> Unit = {},
        onFailAction: () -> Unit = {}
    ): View
}
