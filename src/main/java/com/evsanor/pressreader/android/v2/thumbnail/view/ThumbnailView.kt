/*
 * Shows one publication cover in an inflated layout, with a Glide-loaded image, a rotated access
 * ribbon and a control panel that holds the title, date, author and download progress. The display
 * flags must be set before bind, because bind reads them once. bind resets the image and then
 * binds the image, ribbon, control panel and click handling in that order. While the view is
 * attached, catalog-change events from the event bus redraw the ribbon. A nested Glide
 * transformation lets the presenter post-process the bitmap and keys the cache on the presenter
 * and the image source.
 */
package com.evsanor.pressreader.android.v2.thumbnail.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.util.Util
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.events.CatalogChangedEvent
import com.evsanor.pressreader.android.core.glide.transform.ResizeTransformation
import com.evsanor.pressreader.android.core.mylibrary.document.DocumentLibraryItem
import com.evsanor.pressreader.android.core.utils.emptyString
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.download.ui.NewspaperItemPresenter
import com.evsanor.pressreader.android.onboarding.WatermarkDrawable
import com.evsanor.pressreader.android.ui.R
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.security.MessageDigest

open class ThumbnailView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * This is the last presenter passed to bind. onAttachedToWindow uses it to redraw the ribbon
     * and to resubscribe.
     */
    private var model: NewspaperItemPresenter? = null

    /**
     * This is the catalog-change subscription made on attach and disposed on detach.
     */
    private var disposable: Disposable? = null

    var monthYearDateFormat: Boolean = false

    /**
     * This is computed in init from the inflated layout. When false, bindImage sizes the image
     * from the model.
     */
    var isThumbnailSizeExplicit: Boolean = false

    var thumbnailFitXy: Boolean = false

    var showSingleLineTitle: Boolean = false

    var showControlPanel: Boolean = true

    var showTitle: Boolean = true

    var showDate: Boolean = true

    var showAuthor: Boolean = false

    var replaceTitleWithDate: Boolean = false

    var showDownload: Boolean = true

    var fakeThumbnailName: Boolean = false

    var fakeThumbnailAuthor: Boolean = false

    /**
     * Only null versus non-null is read. Non-null selects the fake_thumbnail drawable when there
     * is no preview image.
     */
    var fakeThumbnailBackground: Int? = null

    /**
     * The layout must be inflated before computeSizeExplicit runs, because that method reads the
     * thumbnail's layout params.
     */
    init {
        LayoutInflater.from(context).inflate(getLayoutId(), this)
        computeSizeExplicit()
    }

    /**
     * Access counts as active when the current service's library data is active, or when the
     * model's mode is Recently or Downloaded. After the click is passed on, the ribbon is redrawn
     * from the model's current access type.
     */
    private fun handleClick(model: NewspaperItemPresenter, view: ThumbnailView, v: View) {
        val sub = AppContainer.peekInstance().libraryRepo.getCurrentValue(AppContainer.peekInstance().account.currentService);

        val isSubscrActivated = sub?.data?.isActive == true ||
                model.getMode() == NewspaperFilter.Mode.Recently ||
                model.getMode() == NewspaperFilter.Mode.Downloaded

        model.bindView(view.context, v, isSubscrActivated)
        view.bindRibbon(model)
    }

    /**
     * When the panel is hidden, nothing inside it is bound. The panel height uses the taller
     * title-only dimension when isControlPanelOnly is true.
     */
    private fun bindControlPanel(model: NewspaperItemPresenter) {
        val controlPanel = findViewById<LinearLayout>(R.id.controlPanel)

        controlPanel.isVisible = showControlPanel
        if (!showControlPanel) return

        val params = controlPanel.layoutParams
        params.height = computeOffset(context, isControlPanelOnly)

        bindTitles(model)

        val downloadProgressView = findViewById<DownloadProgressView>(R.id.downloadProgress)

        downloadProgressView.isVisible = showDownload
        if (showDownload) {
            downloadProgressView.bind(model.createItemAction())
        }

        controlPanel.setOnClickListener { onControlPanelClick(model, this, it) }
    }

    /**
     * The panel click always passes false as the activation flag, unlike the whole-view click.
     */
    private fun onControlPanelClick(model: NewspaperItemPresenter, view: ThumbnailView, v: View) {
        model.bindView(view.context, v, false)
    }

    /**
     * Example: showTitle false, showDate true and replaceTitleWithDate true show the issue date in
     * the title view and hide the date view. Example: showTitle and showDate true, with
     * replaceTitleWithDate false, show both views, except for DocumentLibraryItem content, where
     * the date view stays hidden. When there is no title, the container keeps a fixed height so
     * that layouts stay aligned.
     */
    private fun bindTitles(model: NewspaperItemPresenter) {
        val scrollTitle = findViewById<LinearLayout>(R.id.titleContainer)
        val lp = scrollTitle.layoutParams as LinearLayout.LayoutParams

        val hasTitle = showTitle || (showDate && replaceTitleWithDate)
        val isOwnContent = model.getNewspaper() is DocumentLibraryItem
        val hasOutsideTitle = showDate && !replaceTitleWithDate && !isOwnContent

        val titleView = findViewById<TextView>(R.id.title)
        val dateView = findViewById<TextView>(R.id.date)
        val authorView = findViewById<TextView>(R.id.author)

        titleView.isVisible = hasTitle
        dateView.isVisible = hasOutsideTitle
        authorView.isVisible = showAuthor

        if (hasTitle) {
            if (showTitle) {
                titleView.text = model.title
            } else if (replaceTitleWithDate) {
                titleView.text = model.formatIssueDate(monthYearDateFormat)
            }

            titleView.maxLines = if (showSingleLineTitle) 1 else 2
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            lp.height = resources.getDimensionPixelOffset(R.dimen.thumbnail_title_height)
        }

        if (hasOutsideTitle) {
            dateView.text = model.formatIssueDate(monthYearDateFormat)
        }

        if (showAuthor) {
            authorView.text = model.getCatalogId()
        }
    }

    private fun onCatalogChanged(model: NewspaperItemPresenter, event: CatalogChangedEvent) {
        bindRibbon(model)
    }

    /**
     * The size is explicit only when neither the width nor the height of the inflated thumbnail is
     * WRAP_CONTENT.
     */
    protected open fun computeSizeExplicit() {
        val layoutParams = findViewById<ImageView>(R.id.thumbnail).layoutParams

        isThumbnailSizeExplicit = layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT &&
                layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * resetImage must run before bindImage. It sets the image tag to 0, so the tag check in
     * bindImage does not skip loading the new model's image.
     */
    open fun bind(model: NewspaperItemPresenter) {
        this.model = model
        resetImage()
        bindImage(model)
        bindRibbon(model)

        bindControlPanel(model)
        setOnClickListener { handleClick(model, this, it) }
    }

    /**
     * This hides the whole panel and leaves only the thumbnail background visible.
     */
    fun hideControlPanelAndShowPlaceholder() {
        findViewById<LinearLayout>(R.id.controlPanel).isVisible = false
        findViewById<ImageView>(R.id.thumbnail).setBackgroundResource(R.drawable.thumbnail_background)
    }

    protected open fun getLayoutId() = R.layout.thumbnail_view

    /**
     * The translation is based on cos 45° ≈ 0.707. For a ribbon 100 px wide and 20 px high, movedX
     * = −70.7 + 14.1 + 5 dp in pixels, and movedY = −20. Caps are used for every type except
     * SampleBook, which also gets its own colour; all other types use the highlight colour.
     */
    protected open fun setupRibbon(ribbonType: NewspaperItemPresenter.AccessType) {
        val text = findViewById<TextView>(R.id.ribbon)

        val lp = text.layoutParams as ViewGroup.MarginLayoutParams
        val ang = 45.0
        val cos = Math.cos(Math.toRadians(ang))

        // Rotate the ribbon around its top-left corner so that it lies across the thumbnail's corner
        val movedX = -lp.width * cos + lp.height * cos + DisplayUtils.dpToPx(5)
        val movedY = -lp.height.toDouble()

        text.setTranslationX(movedX.toFloat())
        text.setTranslationY(movedY.toFloat())

        text.setPivotY(0f)
        text.setPivotX(0f)
        text.setRotation(45f)

        val ribbonString = when (ribbonType) {
            NewspaperItemPresenter.AccessType.Free -> resources.getString(R.string.ribbon_free)
            NewspaperItemPresenter.AccessType.SampleIssue -> resources.getString(R.string.ribbon_sample)
            NewspaperItemPresenter.AccessType.SampleBook -> resources.getString(R.string.ribbon_sample)
            NewspaperItemPresenter.AccessType.New -> resources.getString(R.string.ribbon_new)
            else -> ""
        }
        text.setText(ribbonString)

        val isCaps = !(ribbonType == NewspaperItemPresenter.AccessType.SampleBook)
        text.setAllCaps(isCaps)

        val ribbonColor = when (ribbonType) {
            NewspaperItemPresenter.AccessType.SampleBook -> R.color.ribbon_sample_book
            else -> R.color.highlight
        }
        text.setBackgroundColor(ContextCompat.getColor(getContext(), ribbonColor))
    }

    /**
     * AccessType.None hides the ribbon, and every other type shows and configures it.
     */
    protected fun bindRibbon(model: NewspaperItemPresenter) {
        val ribbonType = model.getAccessType()
        val hasRibbon = ribbonType != NewspaperItemPresenter.AccessType.None
        val text = findViewById<TextView>(R.id.ribbon)
        text.isVisible = hasRibbon

        if (hasRibbon) {
            setupRibbon(ribbonType)
        }
    }

    /**
     * When there is no preview image, the fake drawable and the name and author texts are shown,
     * and loading stops there. Otherwise the image is loaded only if its source hash differs from
     * the tag and Glide accepts the model's dimensions. The shared watermark drawable serves as
     * the placeholder. thumbnailFitXy chooses a plain resize to the model size over the
     * presenter's own transformation.
     */
    protected fun bindImage(model: NewspaperItemPresenter) {
        val image = findViewById<ImageView>(R.id.thumbnail)
        if (!isThumbnailSizeExplicit) {
            image.layoutParams.width = model.getThumbnailWidth()
            image.layoutParams.height = model.thumbnailHeight
        }

        image.setImageResource(0)
        image.scaleType = ImageView.ScaleType.FIT_CENTER

        val fakeImageTextView = findViewById<TextView>(R.id.thumbnailName)
        fakeImageTextView.text = String.emptyString

        val fakeAuthorImageTextView = findViewById<TextView>(R.id.thumbnailAuthor)
        fakeAuthorImageTextView.text = String.emptyString

        val thumbPathObject = model.getPreviewImage()
        if (thumbPathObject == null) {
            if (fakeThumbnailBackground != null) {
                image.setImageResource(R.drawable.fake_thumbnail)
                image.scaleType = ImageView.ScaleType.CENTER_CROP

            }

            if (this.fakeThumbnailName) {
                fakeImageTextView.text = model.title
                fakeImageTextView.isVisible = true
            }

            if (this.fakeThumbnailAuthor) {
                fakeAuthorImageTextView.text = model.getCatalogId()
                fakeAuthorImageTextView.isVisible = true
            }

            return
        }

        // The tag holds the hash of the image source already bound, so the same image is not reloaded
        val newIdent = thumbPathObject.hashCode()
        val validImageSize = Util.isValidDimensions(model.getThumbnailWidth(), model.thumbnailHeight)
        if (image.tag != newIdent && validImageSize) {
            image.tag = newIdent

            image.setBackgroundResource(R.drawable.thumbnail_background)

            image.setImageDrawable(logoDrawable)
            val transformation: Transformation<Bitmap> =
                if (thumbnailFitXy) ResizeTransformation(
                    model.getThumbnailWidth(),
                    model.thumbnailHeight
                )
                else {
                    ThumbnailTransformation(model, thumbPathObject)
                }

            Glide.with(context)
                .asBitmap()
                .load(thumbPathObject)
                .placeholder(logoDrawable)
                .transform(transformation)
                .listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap?>,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap, model: Any,
                        target: Target<Bitmap?>?, dataSource: DataSource, isFirstResource: Boolean
                    ): Boolean {
                        // Returning false from both callbacks lets Glide still put the result into
                        // the view. After a successful load, a non-explicit size switches to
                        // WRAP_CONTENT so the view takes the bitmap's size, and the fake texts are
                        // hidden.
                        if (!isThumbnailSizeExplicit) {
                            image.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                            image.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        }

                        fakeImageTextView.isVisible = false
                        fakeAuthorImageTextView.isVisible = false

                        return false
                    }
                })
                .into(image)
        }
    }

    /**
     * This also unbinds the download progress view, so a rebound thumbnail does not keep showing
     * the previous model's progress.
     */
    open fun resetImage() {
        val image = findViewById<ImageView>(R.id.thumbnail)
        image.tag = 0
        image.setBackgroundResource(0)
        image.setImageDrawable(null)
        findViewById<DownloadProgressView>(R.id.downloadProgress).unbind()
    }

    /**
     * A subscription is made only if a model was already bound. The handler prefers the view's
     * current model over the one captured when the view was attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        model?.let { model ->
            bindRibbon(model)

            disposable = RxBus.getInstance().ofType(CatalogChangedEvent::class.java)
                .subscribeOn(Schedulers.io())
                .subscribe { evt ->
                    onCatalogChanged(this@ThumbnailView.model ?: model, evt)
                }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        disposable?.dispose()
    }

    companion object {
        @JvmStatic
        val logoDrawable: WatermarkDrawable = WatermarkDrawable()

        /**
         * This returns the base thumbnail offset plus the control panel height. paddingLarge
         * chooses the title-only height.
         */
        fun getThumbnailOffset(context: Context, paddingLarge: Boolean): Int {
            return context.resources.getDimensionPixelOffset(R.dimen.thumbnail_offset) +
                    computeOffset(context, paddingLarge)
        }

        private fun computeOffset(context: Context, paddingLarge: Boolean): Int {
            val paddingId = if (paddingLarge) R.dimen.thumbnail_control_panel_height_title_only
            else R.dimen.thumbnail_control_panel_height

            return context.resources.getDimensionPixelOffset(paddingId)
        }
    }

    /**
     * Glide uses equals, hashCode and updateDiskCacheKey to identify cached results, and all three
     * are built from the same presenter and source hashes. Because of this, two instances for the
     * same pair share cached output.
     */
    class ThumbnailTransformation(
        model: NewspaperItemPresenter,
        res: Any
    ) : BitmapTransformation() {
        private val transformId = "PR_ThumbnailTransformation"
        private val idBytes: ByteArray =
            transformId.toByteArray(Key.CHARSET)
        /**
         * The presenter is held weakly. If it has been collected, transform returns the input
         * bitmap unchanged.
         */
        private val modelRef = WeakReference<NewspaperItemPresenter>(model)
        private val modelHash = model.hashCode()
        private val resHash = res.hashCode()

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(idBytes)
            messageDigest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(modelHash).array())
            messageDigest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(resHash).array())
        }

        override fun transform(
            pool: BitmapPool, toTransform: Bitmap,
            outWidth: Int, outHeight: Int
        ): Bitmap {
            var transformed: Bitmap? = null
            modelRef.get()?.let {
                transformed = it.transformThumbnail(toTransform)
            }

            // A null result from transformThumbnail also falls back to the untransformed bitmap.
            return transformed ?: toTransform
        }

        override fun equals(other: Any?): Boolean {
            return other is ThumbnailTransformation &&
                    modelHash == other.modelHash && resHash == other.resHash
        }

        /**
         * The hash combines the id string and both stored hashes by multiplying by 31, which
         * matches the fields that equals compares.
         */
        override fun hashCode(): Int {
            var result = transformId.hashCode()
            result = 31 * result + modelHash
            result = 31 * result + resHash
            return result
        }
    }
}
