/*
 * A themed search bar built from an EditText, a magnifier or back icon, a clear button and a
 * progress indicator. Colors and drawables come from the Search style attributes, with resource
 * fallbacks. Only the two-argument constructor reads them and inflates the views, so the lateinit
 * fields are set only on that path. Focus and text changes both run updateSearchIcons, which swaps
 * the background and the icon. Edits, submits, clears and focus loss are reported to
 * SearchViewListener.
 */
package com.evsanor.pressreader.android.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.evsanor.pressreader.android.BoolIds
import com.evsanor.pressreader.android.ColorIds
import com.evsanor.pressreader.android.DrawableIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.StyleAttrs
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.config.DisplayUtils

/**
 * Styled search view.
 */
class SearchView(
        context: Context, attrs: AttributeSet?, defStyle: Int) :
        RelativeLayout(context, attrs, defStyle) {

    /**
     * Handler() with no Looper binds to the looper of the thread that builds the view. It delays
     * showing the keyboard and repeats hiding it.
     */
    private val handler = Handler()

    lateinit var searchEditText: EditText
    private lateinit var searchClose: ImageView
    lateinit var searchMagIcon: ImageView
    private lateinit var progressIndicator: View

    // Drawables
    private var backIconDrawable: Drawable? = null
    /**
     * Used while the field is focused or holds text; background is used otherwise.
     */
    private var focusedBackground: Drawable? = null
    private var background: Drawable? = null

    // Colors
    private var textColor: Int = 0
    private var hintColor: Int = 0
    private var accentColor: Int = 0
    private var tintColor: Int = 0

    /**
     * When true, the back icon shows in every state. showBackIcon only allows it while the field
     * is focused or non-empty.
     */
    var forceShowBackIcon: Boolean = false
    var showBackIcon = true

    /**
     * Controls the callbacks on various search events
     */
    var listener: SearchViewListener? = null

    /**
     * Attributes must be read before initViews, because initViews applies the colors and drawables
     * gathered here.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, -1) {

        val array = context.theme.obtainStyledAttributes(attrs, StyleAttrs.Search, 0, 0)
        try {
            // A missing or null attribute falls back to search_background. That single drawable
            // seeds all three drawable fields, so each has a value even when its own attribute is
            // absent.
            var drawable = if (array.hasValue(StyleAttrs.Search_defaultBackground)) array.getDrawable(StyleAttrs.Search_defaultBackground) else null
            if (drawable == null) {
                drawable = resources.getDrawable(DrawableIds.search_background)
            }
            focusedBackground = drawable
            background = drawable
            backIconDrawable = drawable

            // Opaque white as an ARGB int; -0x1000000 below is opaque black (0xFF000000). A dark
            // theme gets black text, and any other theme gets white.
            val defaultWhite = 0xFFFFFFFF.toInt()
            if (array.hasValue(StyleAttrs.Search_textColor)) {
                textColor = array.getColor(StyleAttrs.Search_textColor, 0)
            } else {
                textColor = if (DisplayUtils.isDarkTheme()) {
                    -0x1000000
                } else {
                    defaultWhite
                }
            }
            if (array.hasValue(StyleAttrs.Search_background)) {
                background = array.getDrawable(StyleAttrs.Search_background)
            }
            if (array.hasValue(StyleAttrs.Search_focusedBackground)) {
                focusedBackground = array.getDrawable(StyleAttrs.Search_focusedBackground)
            }
            if (array.hasValue(StyleAttrs.Search_backIconDrawable)) {
                backIconDrawable = array.getDrawable(StyleAttrs.Search_backIconDrawable)
            }
            // Hint and accent colors fall back to resource colors when the style leaves them
            // unset.
            hintColor = array.getColor(StyleAttrs.Search_hintColor, resources.getColor(ColorIds.search_hint))
            accentColor = array.getColor(StyleAttrs.Search_accentColor, resources.getColor(ColorIds.search_accent))
            tintColor = if (array.hasValue(StyleAttrs.Search_tintColor)) {
                array.getColor(StyleAttrs.Search_tintColor, 0)
            } else {
                ContextCompat.getColor(context, ColorIds.search_tint)
            }

            // Sets the background of the whole layout, separate from the EditText backgrounds
            // applied later.
            if (array.hasValue(StyleAttrs.Search_viewBackground)) {
                setBackgroundDrawable(array.getDrawable(StyleAttrs.Search_viewBackground))
            }
        } finally {
            // Recycling in finally returns the TypedArray even if a lookup throws.
            array.recycle()
        }

        initViews()
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(ResIdsMain.view_search, this)
        searchEditText = findViewById(ViewIds.search_edit_text)
        searchClose = findViewById(ViewIds.searchClose)
        searchMagIcon = findViewById(ViewIds.search_mag_icon)
        progressIndicator = findViewById(ViewIds.loading_indicator)

        // Starts in the unfocused, empty state.
        searchEditText.setBackgroundDrawable(background)
        searchMagIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
        if (resources.getBoolean(BoolIds.tint_search_close)) {
            searchClose.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
        }
        searchEditText.setTextColor(textColor)
        searchEditText.setHintTextColor(hintColor)
        // The hint becomes the search string followed by "...". setHint can replace it later.
        searchEditText.hint = context.getString(StringIds.search) + "..."

        // Default behavior only; setMagIconClickListener replaces this handler.
        searchMagIcon.setOnClickListener {
            clearSearchFocus()
        }
        // Icons update on every focus change, but the listener hears only about focus being lost.
        searchEditText.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            updateSearchIcons()
            if (!hasFocus) {
                listener?.onFocusLost()
            }
        }
        // The order of calls matters. Clearing focus fires onFocusLost if the field was focused.
        // Then setText("") fires onQueryChanged("") if there was text, and onClearClicked comes
        // last.
        searchClose.setOnClickListener {
            clearSearchFocus()
            searchEditText.setText("")
            listener?.onClearClicked()
        }
        searchEditText.addTextChangedListener(object : TextWatcher {
            private var changed = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // not used
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty text set over an empty one (a restored view) removes and adds nothing: no query.
                changed = before > 0 || count > 0
            }

            override fun afterTextChanged(s: Editable?) {
                val query = s.toString()
                // The close button shows only when there is text and no loading. Typing "a" while
                // loading keeps it hidden until setInProgress(false).
                searchClose.visibility =
                        if (query.isNotEmpty() && progressIndicator.visibility != VISIBLE) VISIBLE else GONE
                // Programmatic setText also reaches here. So setText("x") reports "x", and
                // clearing non-empty text reports "".
                if (changed) listener?.onQueryChanged(query)
                updateSearchIcons()
            }
        })
        // Consuming the IME search action (returning true) stops its default handling. Any other
        // action returns false.
        searchEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                listener?.onSearchSubmitted()
                return@setOnEditorActionListener true
            }
            false
        }
        // A released Enter key also submits. Returning false lets the key event continue to the
        // EditText.
        searchEditText.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                hideKeyboard()
                listener?.onSearchSubmitted()
            }
            false
        }
    }

    private fun updateSearchIcons() {
        // Text alone keeps the focused look, so a field holding a query keeps the focused
        // background after losing focus.
        val showFocusedState = hasSearchFocus() || hasSearchText()
        searchEditText.setBackgroundDrawable(
                if (showFocusedState) focusedBackground else background)
        // && binds tighter than ||, so this reads as force, or (focused state and showBackIcon).
        if (forceShowBackIcon || showFocusedState && showBackIcon) {
            searchMagIcon.setImageResource(DrawableIds.ic_back)
            searchMagIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
        } else {
            searchMagIcon.setImageResource(DrawableIds.ic_search)
            searchMagIcon.setColorFilter(hintColor, PorterDuff.Mode.SRC_ATOP)
        }
    }

    fun focusSearchField() {
        searchEditText.requestFocus()
        // Shows the keyboard 300 ms after requesting focus instead of at once.
        handler.postDelayed({ showKeyboard() }, 300)
    }

    fun showKeyboard() {
        val imm = context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(searchEditText, 0)
    }

    /**
     * @param isHidingKeyboard indicates if keyboard should be hidden
     */
    fun clearSearchFocus(isHidingKeyboard: Boolean = true) {
        searchEditText.clearFocus()
        if (isHidingKeyboard) {
            hideKeyboard()
            // Hides the keyboard once now and again on the handler's next pass, after work already
            // queued.
            handler.post { hideKeyboard() }
        }
    }

    fun dismissFocus() {
        // Does nothing unless the field has focus, so no keyboard calls or focus callbacks run
        // needlessly.
        if (hasSearchFocus()) clearSearchFocus()
    }

    fun hasSearchFocus() = searchEditText.hasFocus()

    /**
     * Null text counts as empty.
     */
    fun hasSearchText() = (searchEditText.text?.length ?: 0) > 0

    fun hideKeyboard() {
        val imm = context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchEditText.windowToken, 0)
    }

    fun setHint(resourceId: Int) {
        searchEditText.setHint(resourceId)
    }

    fun setInProgress(value: Boolean) {
        progressIndicator.visibility = if (value) VISIBLE else GONE
        // The close button follows the same rule as afterTextChanged: visible only with text and
        // not loading.
        searchClose.visibility = if (!value && searchEditText.text.isNotEmpty()) VISIBLE else GONE
    }

    fun setMagIconClickListener(listener: () -> Unit) {
        // Replaces the default handler, which cleared focus.
        searchMagIcon.setOnClickListener { listener() }
    }

    fun setCloseClickListener(listener: () -> Unit) {
        // Replaces the default close handler; from then on onClearClicked is no longer called,
        // only the given lambda.
        searchClose.setOnClickListener {
            clearSearchFocus()
            searchEditText.setText("")
            listener()
        }
    }

    fun setText(query: String?) {
        searchEditText.setText(query)
        // Moves the cursor to the end of the text. A null query gives position 0.
        searchEditText.setSelection(query?.length ?: 0)
    }

    /**
     * Interface definition for a callback to be invoked when any action occurs in search widget
     */
    interface SearchViewListener {
        /**
         * Called for every real edit, including setText, setCloseClickListener's clear and the
         * default clear.
         */
        fun onQueryChanged(query: String)
        fun onSearchSubmitted()
        fun onFocusLost()
        fun onClearClicked()
    }
}
