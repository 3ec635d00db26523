/*
 * Builds a publication tile as a vertical stack: a rounded image area showing the cover or a
 * placeholder logo, then a two-line name. The image area holds an overlay with a subscribe button
 * and an optional ribbon. A custom has-issue-image drawable state is added when a bitmap is set,
 * and children that duplicate parent state pick it up along with pressed and selected. Each
 * drawable state change also feeds PressAnimationHandler, which shrinks the cell to 0.95 while
 * pressed. As an AnimationCallback, the cell hides its name while a supplied animator runs and
 * fades it back in afterwards.
 */
package com.evsanor.pressreader.android.onboarding

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AnimatedStateListDrawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat

import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.onboarding.animation.AnimationCallback
import com.evsanor.pressreader.android.resources.ColorRes
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.DrawableIds
import com.evsanor.pressreader.android.resources.LayoutIds
import com.evsanor.pressreader.android.resources.StringRes
import com.evsanor.pressreader.android.resources.ToolbarIds
import com.evsanor.pressreader.android.view.PRImageView
import com.evsanor.pressreader.android.view.RoundedClipHelper
import com.evsanor.pressreader.android.view.RoundedFrameLayout

import kotlin.math.cos

class PublicationCell @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), AnimationCallback {

    /**
     * Caps the cover's height and is also the placeholder's minimum height, so a cover is never
     * taller than the placeholder.
     */
    val imageHeight: Int = context.resources.getDimensionPixelOffset(DimenRes.publicationImageHeight)

    lateinit var name: TextView
    lateinit var imageContainer: RoundedFrameLayout
    lateinit var imageOverlay: FrameLayout

    lateinit var image: PRImageView

    lateinit var subscribeButton: AppCompatImageView

    /**
     * Only a real change calls refreshDrawableState, which reruns onCreateDrawableState and
     * updates the children that duplicate this view's state.
     */
    var hasIssueImage = false
        set(value) {
            if (field != value) {
                field = value
                refreshDrawableState()
            }
        }

    private var ribbon: AppCompatTextView? = null

    var pressAnimationHandler = PressAnimationHandler(this, 0.95f)

    init {
        initLayout()
    }

    /**
     * The name is hidden when the given animator starts, shown at once on cancel, and faded in
     * over the animator's own duration when it ends. Android also delivers onAnimationEnd after a
     * cancel, so that fade then starts from an alpha already at 1.
     */
    override fun onAnimationEvent(animator: Animator) {
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator?) {
                super.onAnimationCancel(animation)
                name.alpha = 1f
            }

            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                name.animate().setDuration(animator.duration).alpha(1f).start()
            }

            override fun onAnimationStart(animation: Animator?, isReverse: Boolean) {
                super.onAnimationStart(animation, isReverse)
                name.alpha = 0f
            }
        })
    }

    /**
     * Every state change, including press and release, lets the handler decide whether to animate.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        pressAnimationHandler.refreshPressState()
    }

    /**
     * Skips state-list transitions so a new image appears with its final state drawables at once.
     */
    fun jumpToCurrentState() {
        jumpDrawablesToCurrentState()
    }

    /**
     * With the minimum height cleared and adjustViewBounds on, the bitmap's own aspect sets the
     * height, up to maxHeight. The cell is then marked as having an issue image.
     */
    fun setBitmap(bitmap: Bitmap) {
        image.adjustViewBounds = true
        image.minimumHeight = 0
        image.scaleType = ImageView.ScaleType.MATRIX
        image.setImageBitmap(bitmap)
        hasIssueImage = true
        jumpToCurrentState()
    }

    /**
     * Reverts to a box at least imageHeight tall with the shared logo centred, and clears the
     * has-issue-image state.
     */
    fun showPlaceholder() {
        image.adjustViewBounds = false
        image.minimumHeight = imageHeight
        image.scaleType = ImageView.ScaleType.CENTER
        image.setImageDrawable(logoDrawable)
        hasIssueImage = false
        jumpToCurrentState()
    }

    /**
     * Asks for one extra slot so mergeDrawableStates has room to append stateHasIssueImage;
     * without the +1 the array has no space for it.
     */
    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        if (hasIssueImage) {
            val drawableState = super.onCreateDrawableState(extraSpace + 1)
            View.mergeDrawableStates(drawableState, issueStateSet)
            return drawableState
        }
        return super.onCreateDrawableState(extraSpace)
    }

    /**
     * Only while the cell has no parent, on API 21 and up, the subscribe icon's
     * AnimatedStateListDrawable jumps to child 0 when selected or child 1 otherwise. Attached
     * cells get only the normal selected-state change from super.
     */
    override fun setSelected(selected: Boolean) {
        if (parent == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (subscribeButton.drawable as? AnimatedStateListDrawable)?.selectDrawable(if (selected) 0 else 1)
        }
        super.setSelected(selected)
    }

    fun setName(name: CharSequence) {
        this.name.text = name
    }

    protected fun setLTRLayoutDirection(view : View) {
        ViewCompat.setLayoutDirection(view, ViewCompat.LAYOUT_DIRECTION_LTR)
    }

    /**
     * The image container is added before the name, so the name sits below it; bottom gravity
     * keeps both at the cell's bottom edge.
     */
    private fun initLayout() {
        orientation = VERTICAL
        gravity = Gravity.BOTTOM

        buildLayout()
        createNameView()
    }

    /**
     * The container and its overlay both hold FrameLayout children. The container, overlay, button
     * and ribbon duplicate parent state, so pressed, selected and has-issue-image states reach
     * their backgrounds.
     */
    private fun buildLayout() {
        imageContainer = RoundedFrameLayout(context)
        imageContainer.isDuplicateParentStateEnabled = true
        imageContainer.setCornerRadius(DisplayUtils.dpToPx(5).toFloat(), RoundedClipHelper.SizeMode.ABSOLUTE)

        image = PRImageView(context)
        image.setNeedFillVertically(false)
        image.maxHeight = imageHeight
        image.setBackgroundColor(ContextCompat.getColor(context, ColorRes.publicationImageBackground))
        image.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        imageContainer.addView(image)

        imageOverlay = FrameLayout(context)

        imageOverlay.isDuplicateParentStateEnabled = true
        imageOverlay.setBackgroundResource(DrawableIds.publicationImageOverlay)
        imageOverlay.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        imageContainer.addView(imageOverlay)

        subscribeButton = AppCompatImageView(context)
        subscribeButton.isDuplicateParentStateEnabled = true
        subscribeButton.setBackgroundResource(DrawableIds.subscribeButtonBackground)
        subscribeButton.setImageResource(DrawableIds.subscribeButtonIcon)
        subscribeButton.scaleType = ImageView.ScaleType.CENTER

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageContainer.elevation = DisplayUtils.dpToPx(6).toFloat()
            subscribeButton.elevation = DisplayUtils.dpToPx(8).toFloat()
        }

        // The button is 32dp square, inset 10dp from the overlay's left and bottom edges.
        val size = DisplayUtils.dpToPx(32)
        val margin = DisplayUtils.dpToPx(10)

        subscribeButton.layoutParams = FrameLayout.LayoutParams(size, size).apply {
            gravity = Gravity.BOTTOM
            leftMargin = margin
            bottomMargin = margin
        }
        imageOverlay.addView(subscribeButton)

        // The ribbon is created only when the build is not the free app; otherwise ribbon stays
        // null.
        if (!AppContainer.getInstance().coreServices.oemBuildParams.isFreeApp) {
            ribbon = createRibbonView().apply {
                imageOverlay.addView(this)
            }
        }

        imageContainer.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(imageContainer)
        // Every cell starts on the placeholder until setBitmap is called.
        showPlaceholder()
    }

    private fun createNameView() {
        name = TextView(context).apply {
            setLTRLayoutDirection(this)
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            ellipsize = TextUtils.TruncateAt.END
            typeface = ResourcesCompat.getFont(context, ToolbarIds.toolbarId)
            // Min and max lines are both 2, so a short name still takes two lines and cells keep
            // equal height.
            maxLines = 2
            minLines = 2
            setShadowLayer(DisplayUtils.dpToPx(4).toFloat(), 0f, DisplayUtils.dpToPx(2).toFloat(), Color.argb(127, 0, 0, 0))

            layoutParams =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Side padding comes from a dimension resource; the top is 7dp and the bottom 0.
            context.resources.getDimensionPixelOffset(DimenRes.publicationNamePadding).let {
                setPadding(it, DisplayUtils.dpToPx(7), it, 0)
            }
        }
        addView(name)
    }

    private fun createRibbonView(): AppCompatTextView {
        val ribbonView = AppCompatTextView(context)
        ribbonView.isDuplicateParentStateEnabled = true
        ribbonView.text = ribbonView.context.getString(StringRes.ribbonText)
        ribbonView.setTextColor(Color.WHITE)
        ribbonView.setBackgroundColor(ribbonView.resources.getColor(ColorRes.ribbonBackground))
        ribbonView.maxLines = 1
        ribbonView.gravity = Gravity.CENTER
        ribbonView.ellipsize = TextUtils.TruncateAt.MARQUEE
        ViewCompat.setElevation(ribbonView, DisplayUtils.dpToPx(2).toFloat())

        // Uniform autosize shrinks the text to fit the 110 by 18dp box.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(ribbonView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)

        val width = DisplayUtils.dpToPx(110)
        val height = DisplayUtils.dpToPx(18)
        // With right gravity and a right margin of minus its width, the ribbon starts at the
        // overlay's right edge, lying fully outside it before translation and rotation.
        ribbonView.layoutParams = FrameLayout.LayoutParams(width, height).apply {
            rightMargin = -width
            gravity = Gravity.RIGHT
        }

        // Place the ribbon across the top-right corner, rotated by 45 degrees
        val cos45 = cos(Math.toRadians(45.0))
        // In dp, translationX is 18 times 0.707, minus 110 times 0.707, plus 5, about minus 60,
        // pulling the ribbon about 60dp left. translationY lifts it 18dp, and it then turns 45
        // degrees about its top-left corner, set by the pivots below.
        ribbonView.translationX = (height * cos45 + -width * cos45 + DisplayUtils.dpToPx(5).toDouble()).toFloat()
        ribbonView.translationY = -height.toFloat()
        ribbonView.pivotX = 0f
        ribbonView.pivotY = 0f
        ribbonView.rotation = 45f
        return ribbonView
    }

    companion object {
        /**
         * The single custom state that onCreateDrawableState adds while hasIssueImage is true.
         */
        private val issueStateSet = intArrayOf(LayoutIds.stateHasIssueImage)
        /**
         * One watermark drawable, half transparent (alpha 128 of 255) and 64dp wide, created once
         * and returned by logoDrawable to every cell.
         */
        private val defaultLogo = WatermarkDrawable().apply {
            alpha = 128
            setFixedWidth(DisplayUtils.dpToPx(64))
        }

        @JvmStatic
        val logoDrawable: WatermarkDrawable
            get() = defaultLogo
    }
}
