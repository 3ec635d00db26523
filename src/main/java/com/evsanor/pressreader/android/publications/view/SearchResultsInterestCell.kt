/*
 * Builds, in code, a tile for a search result. A rounded container holds a cropped, dimmed image
 * over a background picked from eight drawables by the CRC32 of the name. A vertically centred
 * column holds the name and description labels. setName sets the text and the background, while
 * setBitmap and clearImage show or hide the image and toggle hasIssueImage. That flag adds
 * state_has_issue_image to the drawable state, which the children also receive through duplicated
 * parent state. When the width spec is exact, onMeasure makes the tile square.
 */
package com.evsanor.pressreader.android.publications.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.search.R
import com.evsanor.pressreader.android.view.RoundedClipHelper
import com.evsanor.pressreader.android.view.RoundedFrameLayout
import java.util.zip.CRC32

class SearchResultsInterestCell @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs) {

    companion object ColorPicker {
        private val colors =
            listOf(R.drawable.bg_default_a, R.drawable.bg_default_b,
                R.drawable.bg_default_c, R.drawable.bg_default_d,
                R.drawable.bg_default_e, R.drawable.bg_default_f,
                R.drawable.bg_default_g, R.drawable.bg_default_h)

        // Stable background index derived from the CRC32 of the name
        fun pickIndex(name: String): Int {
            return with(CRC32()) {
                val bytes = name.toByteArray()
                update(bytes)
                // CRC32.value is a non-negative long below 2^32, so the remainder with eight
                // drawables lies in 0..7. For example, a value of 13 gives index 5. toByteArray
                // encodes the name as UTF-8, so the same name always gives the same index.
                val index = (value % allColors().size).toInt()
                if (index < 0) -index else index
            }
        }

        fun allColors(): List<Int> = colors
    }

    lateinit var imageContainer: RoundedFrameLayout
    var description: TextView? = null
        protected set

    /**
     * Extra state merged into the drawable state whenever hasIssueImage is true.
     */
    private val hasIssueImageState = intArrayOf(R.attr.state_has_issue_image)

    var name: TextView? = null
        protected set

    var image: AppCompatImageView? = null
        protected set

    /**
     * The drawable state is refreshed only on a real change, and onCreateDrawableState reads this
     * field.
     */
    var hasIssueImage = false
        set(value) {
            if (field != value) {
                field = value
                refreshDrawableState()
            }
        }


    init {
        initView(context)
    }

    private fun createImageContainer(context: Context) {
        imageContainer = RoundedFrameLayout(context).apply {
            // Makes the container, and the ripple set on it in initView, follow the tile's pressed
            // state and its has-issue-image state.
            isDuplicateParentStateEnabled = true
            setCornerRadius(DisplayUtils.dpToPx(10).toFloat(), RoundedClipHelper.SizeMode.ABSOLUTE)
        }

        image = AppCompatImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // View.foreground exists only from API 23, so older devices dim the image through
            // alpha instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                foreground = ColorDrawable(0x79000000)
            } else {
                alpha = 0.5F
            }
            visibility = View.INVISIBLE
        }
        imageContainer.addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(imageContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The image starts hidden and empty, with hasIssueImage false.
        clearImage()
    }

    private fun createTextViews(context: Context) {
        val viewGroup = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        name = createLabel(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.white))
        }

        description = createLabel(context).apply {
            // The description is half transparent and smaller, at 12sp.
            alpha = 0.5f
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
        }

        viewGroup.apply {
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            addView(name, lp)
            addView(description, lp)
        }

        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL)
        addView(viewGroup, lp)
    }

    private fun createLabel(context: Context): TextView {
        return TextView(context).apply {
            // Every label is laid out left to right whatever the locale, shows at most two lines
            // and is ellipsized at the end.
            setLTRLayoutDirection(this)
            val padding = DisplayUtils.dpToPx(5)
            setPadding(padding, 0, padding, DisplayUtils.dpToPx(2))
            setTextColor(-0x1)
            gravity = Gravity.CENTER_HORIZONTAL
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            isDuplicateParentStateEnabled = true
            setShadowLayer(DisplayUtils.dpToPx(4).toFloat(), 0f, DisplayUtils.dpToPx(2).toFloat(), Color.argb(127, 0, 0, 0))
        }
    }

    private fun initView(context: Context) {
        // Default background until setName picks one from the hash of the name.
        background = ContextCompat.getDrawable(context, R.drawable.bg_default_a)
        createImageContainer(context)
        createTextViews(context)
        context.theme.run {
            val ripple = TypedValue()
            // Resolves the theme's selectableItemBackground and sets it as the container
            // background, giving the tile its touch feedback.
            resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
            imageContainer.setBackgroundResource(ripple.resourceId)
        }
    }

    fun reset() {
        // Prepares the cell for reuse by setting the tag to 0 and removing the image.
        tag = 0
        clearImage()
    }

    fun jumpDrawables() {
        jumpDrawablesToCurrentState()
    }

    fun clearImage() {
        image?.visibility = View.INVISIBLE
        image?.setImageDrawable(null)
        hasIssueImage = false
        // Skips state transition animations, so a reused cell does not animate from the state it
        // had before.
        jumpDrawables()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState: IntArray
        if (hasIssueImage) {
            // Reserves one extra slot so that mergeDrawableStates has room for hasIssueImageState.
            drawableState = super.onCreateDrawableState(extraSpace + 1)
            View.mergeDrawableStates(drawableState, hasIssueImageState)
        } else {
            drawableState = super.onCreateDrawableState(extraSpace)
        }

        return drawableState
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = View.MeasureSpec.getMode(widthMeasureSpec)
        // With an exact width, that width is passed as the height spec too, which makes the tile
        // square.
        if (mode == View.MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    fun setBitmap(bitmap: Bitmap) {
        image?.visibility = View.VISIBLE
        image?.setImageBitmap(bitmap)
        hasIssueImage = true
        jumpDrawables()
    }

    protected fun setLTRLayoutDirection(view: View) {
        ViewCompat.setLayoutDirection(view, View.LAYOUT_DIRECTION_LTR)
    }

    fun setName(name: CharSequence) {
        this.name?.text = name
        // The background depends only on the name, so equal names always get the same drawable.
        background = ContextCompat.getDrawable(context, colors[pickIndex(name.toString())])
    }
}
