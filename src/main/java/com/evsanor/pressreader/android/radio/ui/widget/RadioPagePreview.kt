/*
 * Shows one newspaper page as a preview image and dims everything outside the current article's
 * bounds. When the article changes on the same page, the clear region is animated. setSource must
 * supply the issue before binding, since issue is lateinit. bindArticle picks the image source in
 * order: a downloaded PDF page, then a network download, then locally stored page layers. After
 * rendering or downloading, refreshFog redraws the overlay using the issue's current section and
 * article indices.
 */
package com.evsanor.pressreader.android.radio.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Region
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.evsanor.pressreader.android.radio.LayoutIds
import com.evsanor.pressreader.android.radio.ViewIds
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.NetworkMonitor
import com.evsanor.pressreader.android.core.glide.BitmapDownloaderTask
import com.evsanor.pressreader.android.core.glide.ImageLoaderManager
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets
import com.evsanor.pressreader.android.core.glide.PageBitmaps
import com.evsanor.pressreader.android.core.glide.PageRenderCallback
import com.evsanor.pressreader.android.core.utils.IntegerUtils
import com.evsanor.pressreader.android.radio.fog.FogRectEvaluator
import com.evsanor.pressreader.android.radio.model.IssueData
import com.evsanor.pressreader.android.radio.model.RadioArticle
import pdf.odyssey.PdfDocumentController

open class RadioPagePreview(context: Context) : FrameLayout(context, null) {
    protected var pagePreview: ImageView
    protected var pagePreviewFog: ImageView

    private var pdfController: PdfDocumentController? = null
    private var libraryItem: MyLibraryItem? = null
    private lateinit var issue: IssueData
    /**
     * Last cutout in fog-bitmap pixels; null means the next fog is shown without animation.
     */
    private var fogRect: RectF? = null
    private var fogAnimator: ValueAnimator? = null
    /**
     * Starts at -1 so the first bind of a page numbered 0 or above proceeds.
     */
    private var currentPage = -1

    protected var fogBitmap: Bitmap? = null

    init {
        LayoutInflater.from(context).inflate(LayoutIds.radio_page_preview, this)

        pagePreview = findViewById(ViewIds.page_preview)
        pagePreviewFog = findViewById(ViewIds.page_preview_fog)
    }

    private fun renderPages(): Bitmap? {
        val item = libraryItem ?: return null

        val layers = PageBitmaps.loadPageLayers(item.pagesDir, currentPage)
        // Without a usable first layer there is no size for the result, so nothing is rendered.
        if (layers.isEmpty() || layers[0] == null) {
            return null
        }

        // The first layer fixes the size and config. Layers are drawn in list order, so later ones
        // paint over earlier ones.
        val finalBitmap = Bitmap.createBitmap(layers[0]!!.width, layers[0]!!.height,
                layers[0]!!.config)
        val canvas = Canvas(finalBitmap)

        layers.forEach {
            it?.apply { canvas.drawBitmap(this, Matrix(), null) }
        }

        return finalBitmap
    }

    open fun bindArticle(article: RadioArticle) {
        // Rebinding an article on the page already shown keeps the current image and fog.
        if (article.pageNumber == currentPage) {
            return
        }

        currentPage = article.pageNumber
        // Clearing fogRect makes the new page's first fog appear without animating from the
        // previous page's rect.
        fogRect = null
        pagePreviewFog.setImageBitmap(null)
        pagePreview.setImageBitmap(null)

        val radioPage = issue.getPageState(currentPage)
        // Width-to-height ratio. For example, a 1000x1500 page gives 0.667, so a 600 px tall
        // preview renders 400 px wide.
        val scale = radioPage.width.toFloat() / radioPage.height

        pdfController?.let { controller ->
            if (controller.isPageDownloaded(currentPage)) {
                ImageLoaderManager.getInstance().execute(
                    PageRenderCallback(controller.getDocument(currentPage),
                            pagePreview, libraryItem, currentPage,
                            (pagePreview.height * scale).toInt()) {
                        refreshFog()
                    })
                return

            }
        }

        if (NetworkMonitor.isNetworkConnected()) {
            // Picks a bucketed image size from the preview height and page ratio for the URL.
            val size = ImageSizeBuckets.nearestSizeForScale(pagePreview.height, scale)
            val url = issue.buildUrl(size, currentPage)
            ImageLoaderManager.getInstance().execute(BitmapDownloaderTask(pagePreview, url) {
                refreshFog()
            })
        } else if (libraryItem != null) {
            pagePreview.setImageBitmap(renderPages())
            pagePreview.visibility = View.VISIBLE
        }
    }

    fun setSource(controller: PdfDocumentController?, myLibraryItem: MyLibraryItem?,
            radioItem: IssueData) {
        pdfController = controller
        libraryItem = myLibraryItem
        issue = radioItem
    }

    fun refreshIfNeeded() {
        // Refreshes only when the preview's drawable reports an intrinsic height greater than 0.
        if (IntegerUtils.isGreater(pagePreview.drawable?.intrinsicHeight, 0)) {
            refreshFog()
        }
    }

    protected open fun refreshFog() {
        val article = issue.getArticle(issue.sectionIndex, issue.articleIndex) ?: return

        val radioPage = issue.getPageState(currentPage)
        // Maps page units to preview pixels. The scale is 0 before layout gives the view a height,
        // and then nothing is drawn.
        val scale = pagePreview.height.toDouble() / radioPage.height.toDouble()

        if (scale <= 0) {
            return
        }

        // For example, a 1200x1800 page in a 600 px tall preview gives scale 0.333 and a 400x600
        // fog bitmap.
        val fogWidth = Math.ceil(radioPage.width * scale).toInt()
        val fogHeight = Math.ceil(radioPage.height * scale).toInt()

        // The bitmap is reused when its size matches and reallocated otherwise. A failed
        // allocation hides the fog.
        if (fogBitmap?.width != fogWidth || fogBitmap?.height != fogHeight) {
            try {
                fogBitmap = Bitmap.createBitmap(fogWidth, fogHeight, Bitmap.Config.ARGB_4444)
            } catch (throwable: Throwable) {
                pagePreviewFog.setImageBitmap(null)
                return
            }
        }

        fogBitmap?.let {
            val oldRect = fogRect
            val newRect = article.bounds.toRectF(scale.toFloat())
            fogRect = newRect
            // Rounded rect with a 4 px radius around the article's scaled bounds.
            val clipPath = Path().apply {
                newRect?.let { rect -> addRoundRect(rect, 4f, 4f, Path.Direction.CW) }
            }

            // Clears the bitmap, then excludes the article path so the dim fill covers only the
            // area outside it. API 26 and up uses clipOutPath; older versions XOR the path.
            Canvas(it).apply {
                drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    clipOutPath(clipPath)
                } else {
                    clipPath(clipPath, Region.Op.XOR)
                }
                drawARGB(0x88, 0x00, 0x00, 0x00)
            }

            // Cancels any running transition before starting another on the same bitmap.
            fogAnimator?.cancel()
            if (oldRect == null) {
                pagePreviewFog.setImageBitmap(it)
            } else {
                // FogRectEvaluator receives the fog view and bitmap, and animates from the old
                // rect to the new one over 750 ms.
                fogAnimator = ValueAnimator.ofObject(FogRectEvaluator(pagePreviewFog, it), oldRect,
                        newRect).setDuration(750)
                fogAnimator?.start()
            }
        }
    }
}
