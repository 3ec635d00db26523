/*
 * Shows a confirmation screen for a premium, subscribing or renewing purchase, picked by an
 * integer in the controller's arguments. onCreateView inflates the layout and copies the arguments
 * into fields through readArguments. It then binds the content and the buttons, so each bind step
 * sees those fields already set. The cover is fetched as a thumbnail into a CoverTarget, which
 * swaps in the bitmap and raises the card's elevation. Both buttons finish the controller with a
 * result and may then open or order the newspaper through OpenNewspaperHelper, depending on
 * whether a cid and a date were passed and on the skip-download flag.
 */
package com.evsanor.pressreader.android.payment

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.ColorIds
import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.DrawableIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.PointCallback
import com.evsanor.pressreader.android.core.Frequency
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.glide.ImageLoaderManager.ImageScaleMode
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets
import com.evsanor.pressreader.android.core.glide.ThumbnailRequest
import com.evsanor.pressreader.android.extensions.getColorCompat
import com.evsanor.pressreader.android.extensions.getTypeOrNull
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper

class PremiumConfirmationController(args: Bundle) : BaseController(args), PointCallback {

    companion object {
        /**
         * Argument key for the type read by getConfirmationType; a missing key yields 0, the
         * premium layout.
         */
        private const val PremiumConfirmationViewControllerType = "PremiumConfirmationViewControllerType"

        private const val SKIP_DOWNLOAD = "SKIP_DOWNLOAD"
        private const val ISSUE_SCHEDULE_KEY = "ISSUE_SCHEDULE_KEY"
        private const val INCLUDE_SUPPLEMENTS = "INCLUDE_SUPPLEMENTS"

        /**
         * Cover width in dp; loadCover converts it to pixels and snaps it to a thumbnail size
         * bucket before requesting the image.
         */
        private const val COVER_SIZE_WIDTH = 164
        private const val COVER_ELEVATION = 20

        /**
         * Height in dp reported by onPointSelected; the width comes from a dimension resource
         * instead.
         */
        private const val CONFIRMATION_HEIGHT = 600
        /**
         * Fixed size in dp for the placeholder on the premium layout, which loads no real cover.
         */
        private const val PREMIUM_COVER_WIDTH = 126
        private const val PREMIUM_COVER_HEIGHT = 149

        /**
         * Finishes with RESULT_OK first, then asks for an order-only purchase, but only if both
         * cid and date are known. The host is read before finishing, and that reference is what
         * openPurchase receives.
         */
        @JvmStatic
        private fun onSubscribeClick(controller: PremiumConfirmationController, view: View) {
            val p = controller.mainHost

            controller.setResultAndFinish(Activity.RESULT_OK, null)

            if (controller.hasNewspaperInfo) {
                controller.openPurchase(p, true)
            }
        }

        /**
         * Finishes with RESULT_CANCELED, then opens or orders the newspaper (orderOnly false) only
         * when downloading was not skipped and cid and date are known; with the default
         * skipDownload of true, cancel just closes.
         */
        @JvmStatic
        private fun onCancelClick(controller: PremiumConfirmationController, view: View) {
            val p = controller.mainHost

            controller.setResultAndFinish(Activity.RESULT_CANCELED, null)

            if (!controller.skipDownload && controller.hasNewspaperInfo) {
                controller.openPurchase(p, false)
            }
        }
    }

    /**
     * Defaults to true here and in readArguments, so a missing SKIP_DOWNLOAD key means cancel
     * opens nothing.
     */
    private var skipDownload: Boolean = true
    private var schedule: Frequency? = null
    private var newspaperInfo: NewspaperInfo? = null

    /**
     * True only when both cid and date are non-null; this one check drives cover loading, the
     * button labels and the purchase calls.
     */
    private val hasNewspaperInfo: Boolean
        get() {
            return newspaperInfo?.cid != null && newspaperInfo?.date != null
        }

    /**
     * Read from the arguments on each access rather than cached; a missing key gives false.
     */
    private val includeSupplements: Boolean
        get() {
            return args.getBoolean(INCLUDE_SUPPLEMENTS)
        }

    /**
     * Must run before bindView, because every bind step and both click handlers read these fields.
     */
    private fun readArguments() {
        newspaperInfo = args.getParcelable("NEWSPAPER_INFO")
        schedule = args.getTypeOrNull(ISSUE_SCHEDULE_KEY)
        skipDownload = args.getBoolean(SKIP_DOWNLOAD, true)
    }

    private fun showCover(view: View) {
        if (hasNewspaperInfo) {
            // A new NewspaperInfo holding only cid and date is built for the thumbnail request;
            // the check above makes sure both are present.
            loadCover(view, NewspaperInfo.of(newspaperInfo?.cid, newspaperInfo?.date))
        }
    }

    private fun loadCover(view: View, newspaperInfo: NewspaperInfo) {
        val coverCard = view.findViewById<CardView>(ViewIds.coverCard)
        val coverImage = view.findViewById<ImageView>(ViewIds.coverImage)

        ThumbnailRequest(newspaperInfo).apply {
            // Requests the pixel width of 164 dp rounded to the nearest large bucket, with scaling
            // and aspect fitting off; CoverTarget then shows the bitmap with the MATRIX scale
            // type.
            width = ImageSizeBuckets.nearestLargeSize(DisplayUtils.dpToPx(COVER_SIZE_WIDTH))
            scaleMode = ImageScaleMode.None
            aspectRatioFit = false
        }.load(coverCard).into(CoverTarget(coverImage, coverCard))
    }

    private fun buttonsStateUpdate(view: View) {
        // The label follows cid and date, not the confirmation type. With them the button reads
        // renew and cancel is shown; without them it reads subscribe and cancel is INVISIBLE, so
        // it still takes its layout space.
        val isSubscribing = !hasNewspaperInfo

        val buttonText = if (isSubscribing) StringIds.subscribeButton else StringIds.renewButton

        view.findViewById<TextView>(ViewIds.subscribeButton).setText(buttonText)

        view.findViewById<TextView>(ViewIds.cancelButton).visibility = if (isSubscribing) View.INVISIBLE else View.VISIBLE

        view.findViewById<View>(ViewIds.subscribeButton).setOnClickListener {
            onSubscribeClick(this@PremiumConfirmationController, it)
        }
        view.findViewById<View>(ViewIds.cancelButton).setOnClickListener {
            onCancelClick(this@PremiumConfirmationController, it)
        }
    }

    private fun bindContent(view: View) {
        // Type 0 binds premium, 1 subscribing and 2 renew; any other value leaves the layout's
        // text as inflated, while bindView still wires the buttons.
        when (getConfirmationType()) {
            0 -> bindPremiumContent(view)
            1 -> bindSubscribingContent(view)
            2 -> bindRenewContent(view)
        }
    }

    private fun bindSubscribingContent(view: View) {
        showCover(view)
        view.findViewById<TextView>(ViewIds.titleText).setText(StringIds.subscribingTitle)

        // Without a schedule the subtitle keeps whatever the layout defines.
        schedule?.let {
            val scheduleText = it.toString(view.context)
            val subtitleText = view.resources.getString(StringIds.subscribingSubtitleFormat, scheduleText)
            view.findViewById<TextView>(ViewIds.subtitleText).text = subtitleText
        }
    }

    private fun bindPremiumContent(view: View) {
        val coverImage = view.findViewById<ImageView>(ViewIds.coverImage)
        // The premium layout shows a tinted placeholder at a fixed 126 by 149 dp instead of
        // calling showCover.
        coverImage.setImageResource(DrawableIds.placeholderCover)
        coverImage.setColorFilter(view.context.getColorCompat(ColorIds.iconTint))
        coverImage.layoutParams.width = DisplayUtils.dpToPx(PREMIUM_COVER_WIDTH)
        coverImage.layoutParams.height = DisplayUtils.dpToPx(PREMIUM_COVER_HEIGHT)

        view.findViewById<TextView>(ViewIds.titleText).setText(StringIds.premiumTitle)
        view.findViewById<TextView>(ViewIds.subtitleText).setText(StringIds.premiumSubtitle)
    }

    private fun bindRenewContent(view: View) {
        showCover(view)
        view.findViewById<TextView>(ViewIds.titleText).setText(StringIds.renewTitle)
    }

    private fun bindView(view: View) {
        bindContent(view)
        buttonsStateUpdate(view)
    }

    private fun getConfirmationType(): Int {
        return args.getInt(PremiumConfirmationViewControllerType, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val rootView = inflater.inflate(ResIdsMain.premiumConfirmationLayout, container, false)
        readArguments()
        bindView(rootView)
        return rootView
    }

    private fun openPurchase(p: BaseActivity?, orderOnly: Boolean) {
        // Returns without action when no NewspaperInfo was passed; both click handlers also check
        // hasNewspaperInfo first.
        val newspaperInfo = newspaperInfo ?: return
        OpenNewspaperHelper.openOrOrder(p, newspaperInfo, includeSupplements, orderOnly)
    }

    override fun onPointSelected(index: Int, outSize: Point) {
        // Leaves outSize unchanged while no view exists, since the width needs its resources.
        val resources = view?.resources ?: return
        outSize.x = resources.getDimensionPixelOffset(DimenIds.confirmationWidth)
        outSize.y = DisplayUtils.dpToPx(CONFIRMATION_HEIGHT)
    }

    /**
     * Glide target that sets the bitmap and only then gives the card an elevation and max
     * elevation of 20 dp in pixels, so the shadow appears together with the image.
     */
    class CoverTarget(
            private val coverImage: ImageView,
            private val coverCard: CardView
    ) : SimpleTarget<Bitmap>() {

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            coverImage.scaleType = ImageView.ScaleType.MATRIX
            coverImage.setImageBitmap(resource)
            coverCard.cardElevation = DisplayUtils.dpToPx(COVER_ELEVATION).toFloat()
            coverCard.maxCardElevation = DisplayUtils.dpToPx(COVER_ELEVATION).toFloat()
        }
    }
}
