/*
 * Turns ads off: both enabled checks return false and the title is ignored. Each builder returns a
 * new empty View on the given context and never invokes any of the callbacks.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads

import android.content.Context
import android.view.View
import com.evsanor.pressreader.android.core.ads.AdItem

class NoOpAdViewFactory : AdViewFactory {
    override fun isBannerEnabled(): Boolean = false

    override fun setArticleTitle(articleTitle: String) = Unit

    /**
     * A caller that skips isBannerEnabled still gets a non-null View it can place in the layout.
     */
    override fun buildBanner(
        context: Context,
        item: AdItem,
        onAdSize: (width: Int, height: Int) -> Unit,
        onPreLoadAction: () -> Unit,
        onReadyAction: () -> Unit,
        onFailAction: () -> Unit
    ): View = View(context)

    override fun isInterstitialEnabled(): Boolean = false

    override fun buildInterstitial(
        context: Context,
        item: AdItem.InterstitialAdUnit,
        onAdSize: (width: Int, height: Int) -> Unit,
        onPreLoadAction: () -> Unit,
        onReadyAction: () -> Unit,
        onFailAction: () -> Unit
    ): View = View(context)
}
