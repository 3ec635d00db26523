/*
 * Builds a vertical LinearLayout one child at a time: each add call creates a view, gives it
 * layout params from createLayoutParams and appends it to container, so the order of calls is the
 * top-to-bottom order on screen. Every add method returns the builder, so calls can be chained.
 * The builder-wide textColor is used for every button and replaces the white default of the text
 * rows, and showShadow decides whether text rows get a drop shadow. The finished layout is read
 * from container.
 */
package com.evsanor.pressreader.android.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.evsanor.pressreader.android.AttrIds
import com.evsanor.pressreader.android.ColorIds
import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.config.DisplayUtils

/**
 * textColor is used for buttons and stands in for any text row that passes white. defaultColor is
 * only stored. showShadow switches the shadow on text rows created by createTextView.
 */
class ItemLayoutBuilder(
    val context: Context,
    @ColorInt private val textColor: Int = Color.WHITE,
    @ColorInt private val defaultColor: Int = ContextCompat.getColor(
        context, ColorIds.default_color
    ),
    private val showShadow: Boolean = true
) {

    private val resources = context.resources

    /**
     * Every add method appends here. Because the layout is clickable, it takes taps that land
     * between its children instead of letting them reach views behind it.
     */
    val container = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        isClickable = true
    }

    /**
     * Unlike the other add methods, id has no default, so every button gets the id the caller
     * passes.
     */
    fun addButton(
        @StringRes text: Int,
        topMargin: Int,
        bottomMargin: Int,
        onClickListener: View.OnClickListener,
        width: Int = DisplayUtils.dp(280),
        height: Int = DisplayUtils.dp(52),
        @IdRes id: Int
    ): ItemLayoutBuilder {
        // The dimension is read in pixels and later applied with COMPLEX_UNIT_PX, so it is not
        // scaled a second time.
        val fontSize = resources.getDimensionPixelSize(DimenIds.default_text_size).toFloat()
        container.addView(
            createButton(
                text, AttrIds.buttonStyleAttr,
                fontSize, textColor, topMargin,
                bottomMargin, width, height, id, onClickListener
            )
        )
        return this
    }

    fun addSwitch(
        title: String,
        description: String,
        topMargin: Int,
        bottomMargin: Int,
        onCheckedChangedListener: CompoundButton.OnCheckedChangeListener,
        width: Int = DisplayUtils.dp(328),
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        @IdRes id: Int = 0
    ): ItemLayoutBuilder {
        // The switch row is inflated by createSwitchRow. With id 0 the switch keeps the id it has
        // in the inflated layout.
        container.addView(
            createSwitchRow(
                title,
                description,
                topMargin,
                bottomMargin,
                width,
                height,
                id,
                onCheckedChangedListener
            )
        )
        return this
    }

    fun addImage(
        @DrawableRes resource: Int, topMargin: Int, bottomMargin: Int,
        width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    ): ItemLayoutBuilder {
        // Side margins are fixed at 0. Only the top and bottom margins come from the caller.
        val imageView = AppCompatImageView(context).apply {
            setImageResource(resource)
            layoutParams = createLayoutParams(
                width,
                height,
                topMargin,
                bottomMargin,
                0, 0
            )
        }
        container.addView(imageView)
        return this
    }

    /**
     * A textColor of Color.WHITE counts as "not given" and is replaced by the builder's textColor.
     * For example, if the builder was made with red, addText(..., textColor = Color.WHITE) draws
     * red text, so white can only be forced through the builder.
     */
    fun <T : Any?> addText(
        text: T, topMargin: Int, bottomMargin: Int,
        @ColorInt textColor: Int = Color.WHITE,
        gravity: Int = Gravity.CENTER_HORIZONTAL,
        leftMargin: Int = DisplayUtils.dp(8),
        rightMargin: Int = DisplayUtils.dp(8),
        maxWidth: Int = 0,
        width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        fontSize: Float = resources.getDimensionPixelSize(
            DimenIds.default_text_size
        ).toFloat(),
        @IdRes id: Int = 0
    ): ItemLayoutBuilder {
        val roboto = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        // When maxWidth is positive, the width is forced to WRAP_CONTENT and the width argument is
        // ignored. For example, maxWidth = 300dp makes the view as wide as its text, but no wider
        // than 300dp.
        val textView = createTextView(
            text, fontSize, roboto,
            if (textColor == Color.WHITE) this.textColor else textColor, gravity,
            topMargin, bottomMargin, leftMargin, rightMargin,
            maxWidth, if (maxWidth > 0) ViewGroup.LayoutParams.WRAP_CONTENT else width,
            height, id
        )
        container.addView(textView)
        return this
    }

    /**
     * Unlike addText, this has no side margins and no width cap. A null typeface falls back to
     * bold sans-serif, and white text is replaced with the builder color in the same way as in
     * addText.
     */
    fun <T : Any?> addBoldText(
        text: T, topMargin: Int, bottomMargin: Int,
        fontSize: Float = resources.getDimensionPixelSize(DimenIds.bold_text_size).toFloat(),
        typeface: Typeface? = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD),
        @ColorInt textColor: Int = Color.WHITE,
        gravity: Int = Gravity.CENTER_HORIZONTAL,
        width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        @IdRes id: Int = 0
    ): ItemLayoutBuilder {
        val textView = createTextView(
            text, fontSize, typeface
                ?: Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD),
            if (textColor == Color.WHITE) this.textColor else textColor,
            gravity, topMargin, bottomMargin, 0, 0,
            0, width, height, id
        )
        container.addView(textView)
        return this
    }

    private fun createSwitchRow(
        title: String, description: String, topMargin: Int, bottomMargin: Int,
        width: Int, height: Int, @IdRes id: Int,
        onCheckedChangedListener: CompoundButton.OnCheckedChangeListener
    ): View {
        // The container is passed only so the inflater can resolve the root layout params.
        // attachToRoot is false because addSwitch adds the row itself, and those params are
        // replaced further down anyway.
        val switchItem = LayoutInflater.from(context)
            .inflate(ResIdsMain.switch_compat_with_title, container, false)
        val switch = switchItem.findViewById<SwitchCompat>(ViewIds.switch_compat_with_title_switchcompat)
        val titleView = switchItem.findViewById<TextView>(ViewIds.switch_compat_with_title_title)
        val descriptionView = switchItem.findViewById<TextView>(ViewIds.switch_compat_with_title_description)
        val switchContainer = switchItem.findViewById<View>(ViewIds.switch_compat_with_title_description_container)
        // A tap anywhere on the title and description area calls performClick on the switch. That
        // toggles it and so fires the same checked-change listener as a direct tap.
        switchContainer.setOnClickListener { performSwitchClick(switch, it) }

        titleView.text = title
        descriptionView.text = description
        switch.apply {
            // Empty on and off texts mean no label is drawn on the switch.
            textOn = ""
            textOff = ""
            setOnCheckedChangeListener(onCheckedChangedListener)
            if (id != 0) this.id = id
        }
        switchItem.layoutParams = createLayoutParams(
            width, height, topMargin,
            bottomMargin, 0, 0
        )
        return switchItem
    }

    private fun performSwitchClick(switch: SwitchCompat, @Suppress("UNUSED_PARAMETER") clickedSwitchContainer: View) {
        switch.performClick()
    }

    /**
     * The CENTER_HORIZONTAL gravity in these params centers each child that is narrower than the
     * vertical container. Every view the builder adds goes through this method.
     */
    private fun createLayoutParams(
        width: Int,
        height: Int,
        topMargin: Int, bottomMargin: Int,
        leftMargin: Int, rightMargin: Int
    ): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(width, height).apply {
            this.topMargin = topMargin
            this.bottomMargin = bottomMargin
            this.leftMargin = leftMargin
            this.rightMargin = rightMargin
            this.gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    private fun createButton(
        @StringRes text: Int,
        @AttrRes type: Int,
        fontSize: Float,
        @ColorInt textColor: Int,
        topMargin: Int,
        bottomMargin: Int,
        width: Int,
        height: Int,
        @IdRes id: Int, onClickListener: View.OnClickListener
    ): MaterialButton {
        // The style comes from the theme attribute passed as type, because defStyleAttr is set and
        // no XML attributes are given.
        return MaterialButton(context, null, type).apply {
            this.id = id
            setTextColor(textColor)
            setText(text)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            layoutParams = createLayoutParams(
                width, height,
                topMargin, bottomMargin, 0, 0
            )
            setOnClickListener(onClickListener)
        }
    }

    private fun <T : Any?> createTextView(
        text: T, fontSize: Float, typeface: Typeface?,
        @ColorInt textColor: Int,
        gravity: Int,
        topMargin: Int,
        bottomMargin: Int, leftMargin: Int, rightMargin: Int,
        maxWidth: Int,
        width: Int,
        height: Int, @IdRes id: Int
    ): TextView {
        return AppCompatTextView(context).apply {
            this.id = id
            setTextColor(textColor)
            // An Int is treated as a string resource id, and a String is shown as it is. Any other
            // value, null included, leaves the view without text.
            when (text) {
                is Int -> setText(text as Int)
                is String -> setText(text as String)
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            this.typeface = typeface
            this.gravity = gravity

            // Only LEFT or START on its own gives start alignment. Every other value gives
            // centered alignment, including END, RIGHT and combinations such as LEFT or
            // CENTER_VERTICAL. Before API 17 only gravity applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                textAlignment = when (gravity) {
                    Gravity.LEFT, Gravity.START -> TextView.TEXT_ALIGNMENT_VIEW_START
                    else -> TextView.TEXT_ALIGNMENT_CENTER
                }
            }
            layoutParams = createLayoutParams(
                width, height, topMargin,
                bottomMargin, leftMargin, rightMargin
            )
            // Zero or a negative value leaves the default width limit unchanged.
            if (maxWidth > 0) this.maxWidth = maxWidth
            // The shadow has a 4dp blur radius and a 2dp downward offset. Its color is black with
            // alpha 51 of 255, which is about 20% opacity.
            if (showShadow) {
                setShadowLayer(
                    DisplayUtils.dp(4).toFloat(),
                    0f, DisplayUtils.dp(2).toFloat(), Color.argb(51, 0, 0, 0)
                )
            }
        }
    }


}
