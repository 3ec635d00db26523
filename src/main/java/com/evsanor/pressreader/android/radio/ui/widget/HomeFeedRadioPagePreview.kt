/*
 * Home-feed page preview that shows the source page image of a RadioArticle under a uniform dim
 * overlay. Binding clears both images and builds the image URL on a worker thread, because the
 * base URL comes from a blocking thumbnail-URL fetch. The worker then posts back to the view to
 * start the download. The bound article is kept so that a result for a replaced article is
 * dropped. When the download finishes, refreshFog draws a new overlay bitmap sized to the view.
 */
package com.evsanor.pressreader.android.radio.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import com.evsanor.pressreader.android.core.UrlBuilder
import com.evsanor.pressreader.android.core.glide.BitmapDownloaderTask
import com.evsanor.pressreader.android.core.glide.ImageLoaderManager
import com.evsanor.pressreader.android.core.net.ServiceContentClient
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.radio.model.RadioArticle

class HomeFeedRadioPagePreview(context: Context) : RadioPagePreview(context) {
    /**
     * Latest bound article, compared by identity on the main thread to reject stale URL results.
     */
    private var boundArticle: RadioArticle? = null

    override fun bindArticle(article: RadioArticle) {
        pagePreviewFog.setImageBitmap(null)
        pagePreview.setImageBitmap(null)
        boundArticle = article

        // The source URL may need a network call, so it is built off the main thread.
        Thread {
            val sourceTitle = buildSourceTitle(article)
            pagePreview.post {
                // Skips loading if bindArticle ran again while the URL was being built.
                if (boundArticle === article) {
                    ImageLoaderManager.getInstance().execute(BitmapDownloaderTask(pagePreview,
                            sourceTitle) {
                        refreshFog()
                    })
                }
            }
        }.start()
    }

    private fun buildSourceTitle(article: RadioArticle): String? {
        // Without a source article and its source there is nothing to build a URL from, so null is
        // returned.
        return if (article.sourceArticle != null && article.sourceArticle.source != null) {
            UrlBuilder().buildUrlFromProvider(ArticleSource(article))
        } else {
            null
        }
    }

    override fun refreshFog() {
        try {
            // The old overlay is recycled before a view-sized one replaces it. A zero-sized view
            // or a failed allocation throws, and then no fog is shown.
            fogBitmap?.recycle()
            fogBitmap = Bitmap.createBitmap(pagePreview.width, pagePreview.height,
                    Bitmap.Config.ARGB_4444)
        } catch (throwable: Throwable) {
            pagePreviewFog.setImageBitmap(null)
            return
        }
        fogBitmap?.let {
            Canvas(it).apply {
                drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                // No article region is clipped out here, so the whole preview is dimmed evenly.
                drawARGB(0x88, 0x00, 0x00, 0x00)
            }
            pagePreviewFog.setImageBitmap(it)
        }
    }

    private class ArticleSource(val article: RadioArticle) : UrlBuilder.UrlProvider {
        override val baseUrl: String?
            get() = AppContainer
                        .peekInstance()
                        .account
                        .currentService
                        ?.let { ServiceContentClient.fetchThumbnailUrl(it).blockingGet() }

        override val parameters: UrlBuilder.Parameters
            get() {
                // Every parameter except height can be null when the article lacks source data or
                // an alternate layout.
                val issueData = article.sourceArticle?.source
                return UrlBuilder.Parameters(
                        cid = issueData?.getNewspaperId(),
                        page = article.sourceArticle?.altLayout?.number,
                        dateAsString = issueData?.getDateString(),
                        version = issueData?.getSmartVersion(),
                        height = 550)
            }
    }

    companion object
}
