/*
 * Compound search bar that inflates a text field (SearchAutoComplete), a plate, expand, collapse
 * and clear icons and an optional close button, all styled from theme attributes. It keeps their
 * visibility and colors in step with focus, text and the iconified state. Inflation happens in the
 * constructor unless delayInflate is set, in which case inflateLayout must run before anything
 * that touches the child views. Each text change goes through a TextWatcher to the listener's
 * onQueryTextSubmit, which by default stores savedQuery; the editor action runs submitQuery, which
 * passes non-empty text to onQueryTextChange and on to SearchController.submitQuery. The field
 * reports focus changes back through onFocusChanged, which shows suggestions, restyles the bar and
 * may collapse it.
 */
package com.evsanor.pressreader.android.search;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StyleAttrs;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.articleview.ArticleListener;
import com.evsanor.pressreader.android.articleview.ArticleView;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.opinion.OpinionFollowController;
import com.evsanor.pressreader.android.reading.smartflow.SmartPopupWindow;
import com.evsanor.pressreader.android.view.ScrollSafePopupWindow;

import java.lang.reflect.Field;

/**
 * Search field with a suggestion drop-down.
 * - iconified means
 *      - True: only the expand icon is shown
 *      - False: the search plate with the text field is shown
 */

public class SearchView extends RelativeLayout {
    /**
     * Shared by every SearchView. The default listener overwrites it on each text change it is
     * told about, including the deferred empty one, and restoreQuery reads it.
     */
    protected static String savedQuery = "";

    protected SearchAutoComplete searchAutoComplete;

    private OpinionFollowController opinionController = new OpinionFollowController();
    private View overlay;
    /**
     * When set, closing with isBack true clears non-empty text.
     */
    private boolean resetTextOnBack;
    /**
     * Passed by closeSearch as the forced flag of handleClose; true lets a bar that collapses by
     * default collapse even with text in the field.
     */
    private boolean submitOnClose = true;

    private QueryTextListener queryListener;
    private CloseListener closeListener;
    private SearchController controller;
    private SmartPopupWindow suggestionsController;
    private ArticleView smartFlowView;
    /**
     * Starts true; inflateLayout turns it off on the new layout.
     */
    private boolean iconifiedByDefault = true;
    private boolean iconified;
    /**
     * Put back into the field, without submitting, when focus leaves an empty bar that does not
     * collapse by default and this value is non-empty.
     */
    protected String lastQuery = "";

    private View searchPlate;

    private ImageView expandIcon;
    private ImageView collapseIcon;
    private ImageView clearButton;

    private View closeButton;
    /**
     * True hides the keyboard after clearing; false keeps the field focused with the keyboard up.
     */
    private boolean closeOnClear = false;

    /**
     * Plate backgrounds for the legacy layout: idle when inactive, focused when active with focus,
     * and active when active without focus (that is, holding text). All three start from
     * plateBackground and are overridden one by one.
     */
    private Drawable activeBackground;
    private Drawable idleBackground;
    private Drawable focusedBackground;
    private int textColor;
    private int activeTextColor;
    private int hintColor;
    private int focusedHintColor;
    private int iconColor;
    /**
     * On the legacy layout, picks iconColor over the search_icon color for the close and clear
     * icons.
     */
    private boolean hasIconColor;
    private boolean compactIcon;
    private boolean altIcon;
    private boolean alwaysShowIcon;
    private boolean forceLegacyLayout;

    /**
     * Deferred empty-query notification, kept so a later text change can cancel it before it runs.
     */
    private Runnable pendingRunnable;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor no attributes are read and nothing is inflated.
        if (isInEditMode())
            return;

        boolean delayInflate = false;

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleAttrs.SearchView, 0, 0);
        try {
            activeBackground = a.hasValue(StyleAttrs.SearchView_plateBackground) ? a.getDrawable(StyleAttrs.SearchView_plateBackground) : null;
            focusedBackground = idleBackground = activeBackground;

            // Unset text colors fall back to white for the idle field and black for the active
            // one.
            textColor = a.hasValue(StyleAttrs.SearchView_textColor) ? a.getColor(StyleAttrs.SearchView_textColor, 0) : Color.WHITE;
            activeTextColor = a.hasValue(StyleAttrs.SearchView_activeTextColor) ? a.getColor(StyleAttrs.SearchView_activeTextColor, 0) : Color.BLACK;

            if (a.hasValue(StyleAttrs.SearchView_idleBackground))
                idleBackground = a.getDrawable(StyleAttrs.SearchView_idleBackground);
            if (a.hasValue(StyleAttrs.SearchView_focusedBackground))
                focusedBackground = a.getDrawable(StyleAttrs.SearchView_focusedBackground);
            if (a.hasValue(StyleAttrs.SearchView_activeBackground))
                activeBackground = a.getDrawable(StyleAttrs.SearchView_activeBackground);

            hintColor = a.getColor(StyleAttrs.SearchView_hintColor, getResources().getColor(ColorIds.search_hint));
            focusedHintColor = a.getColor(StyleAttrs.SearchView_focusedHintColor, getResources().getColor(ColorIds.search_hint_focused));
            // Without iconColor, the icons share hintColor.
            iconColor = a.hasValue(StyleAttrs.SearchView_iconColor) ? a.getColor(StyleAttrs.SearchView_iconColor, 0) : hintColor;
            hasIconColor = a.getBoolean(StyleAttrs.SearchView_hasIconColor, false);
            if (a.hasValue(StyleAttrs.SearchView_background))
                setBackgroundDrawable(a.getDrawable(StyleAttrs.SearchView_background));

            compactIcon = a.getBoolean(StyleAttrs.SearchView_compactIcon, false);
            delayInflate = a.getBoolean(StyleAttrs.SearchView_delayInflate, false);
            altIcon = a.getBoolean(StyleAttrs.SearchView_altIcon, false);
            alwaysShowIcon = a.getBoolean(StyleAttrs.SearchView_alwaysShowIcon, false);
            forceLegacyLayout = a.getBoolean(StyleAttrs.SearchView_forceLegacyLayout, false);
            closeOnClear = a.getBoolean(StyleAttrs.SearchView_closeOnClear, false);

        } finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            a.recycle();
        }
        // With delayInflate the children stay null until inflateLayout is called.
        if (!delayInflate) inflateLayout();

    }

    /**
     * Hides the keyboard and the drop-down first. Only non-empty text reaches the listener's
     * onQueryTextChange and the search-activated tracking; with no listener nothing is forwarded.
     */
    private void submitQuery() {
        hideKeyboard();
        showSuggestions(false);
        if (queryListener != null) {
            if (!TextUtils.isEmpty(getQuery())) {
                queryListener.onQueryTextChange(getQuery());
                AppContainer.peekInstance().getPermissionsAdapter().trackSearchActivated(ScreenNavigator.findActivity(getContext()), getQuery());
            }
        }
    }

    private void initSuggestionAdapter() {
        setSuggestionAdapter(new SearchSuggestionAdapter(this));
    }

    /**
     * Empty text or no controller makes this a no-op; otherwise the text is wrapped in a
     * SearchQuery for the controller.
     */
    private void notifyQueryChanged(String text) {
        if (!TextUtils.isEmpty(text) && controller != null) {
            controller.submitQuery(new SearchQuery(text));
        }
    }

    /**
     * Runs only on the legacy layout or when it is forced. When the field is unfocused and empty
     * and alwaysShowIcon is false, collapseVisible is false: the close button is gone and the
     * collapse icon shows. Typing one character flips both, and the collapse icon becomes
     * INVISIBLE, so it keeps its space.
     */
    private void updateIconVisibility() {
        if (!DisplayUtils.isNewLayout() || forceLegacyLayout) {
            boolean collapseVisible = alwaysShowIcon || searchAutoComplete.isFocused() || searchAutoComplete.getText().length() > 0;
            if (closeButton != null) {
                closeButton.setVisibility(
                        collapseVisible
                                ? VISIBLE
                                : GONE
                );
            }
            collapseIcon.setVisibility(
                    collapseVisible
                            ? INVISIBLE
                            : VISIBLE
            );
        }
    }

    /**
     * Active means expanded and either focused or holding text. An expanded, unfocused field
     * holding "a" gets the active background and activeTextColor; once it is cleared, the idle
     * background and textColor return. The clear button follows non-empty text on every layout.
     */
    private void updateTextStyle() {
        final boolean isActive = !isIconified() && (searchAutoComplete.isFocused() || searchAutoComplete.getText().length() > 0);
        if (!DisplayUtils.isNewLayout()) {
            searchPlate.setBackgroundDrawable(isActive
                    ? searchAutoComplete.isFocused() ? focusedBackground : activeBackground
                    : idleBackground);

            searchAutoComplete.setTextColor(isActive ? activeTextColor : textColor);
            searchAutoComplete.setHintTextColor(searchAutoComplete.isFocused() ? focusedHintColor : hintColor);
        }
        clearButton.setVisibility(searchAutoComplete.getText().length() > 0 ? VISIBLE : GONE);
    }

    private void cancelPendingRunnable() {
        if (pendingRunnable != null) {
            removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }

    /**
     * Built lazily by showSmartFlowSearch for the current service, and search results it reports
     * are passed to the controller. It is destroyed and dropped on detach, so the next call builds
     * a new one.
     */
    private void initSmartFlow() {
        suggestionsController = new SmartPopupWindow(
                getActivity(),
                null,
                AppContainer.peekInstance().getAccount().getCurrentService()
        );
        suggestionsController.setSearchView(SearchView.this);
        suggestionsController.addListener(new ArticleListener() {
            @Override
            public void onSearchResult(SearchQuery query) {
                getController().submitQuery(query);
            }
        });
    }

    /**
     * Setting empty text never submits, since setQuery skips empty queries; the TextWatcher still
     * posts the empty notification.
     */
    private void onClearClick(View v) {
        setQuery("", true);
        if (closeOnClear)
            hideKeyboard();
        else {
            searchAutoComplete.requestFocus();
            showKeyboard();
        }
    }

    /**
     * Expands the bar, then focuses the field and asks for the keyboard; the focus change then
     * opens suggestions via onFocusChanged.
     */
    private void onExpandClick(View v) {
        setIconified(false);
        searchAutoComplete.requestFocus();
        showKeyboard();
    }

    /**
     * Called by the field after its own focus handling. Gaining focus opens suggestions. Gaining
     * or losing it restyles the bar, toggles the overlay and icons, and refreshes a visible
     * smart-flow view while suggestions apply. Losing focus with empty text collapses a bar that
     * collapses by default, or otherwise refills lastQuery without submitting.
     */
    void onFocusChanged() {

        boolean focused = searchAutoComplete.isFocused();
        if (focused)
            showSuggestions(true);

        updateTextStyle();

        if (overlay != null)
            overlay.setVisibility(focused ? VISIBLE : GONE);

        updateIconVisibility();

        if (smartFlowView != null && smartFlowView.getVisibility() == VISIBLE && shouldShowSuggestions())
            smartFlowView.refresh();

        if (!focused && getQuery().length() == 0) {
            if (isIconifiedByDefault())
                setIconified(true);
            else if (!TextUtils.isEmpty(lastQuery))
                setQuery(lastQuery, false);
        }
    }

    /**
     * Does not submit, but the TextWatcher still reports the restored text to the listener.
     */
    public void restoreQuery() {
        setQuery(savedQuery, false);
    }

    /**
     * The field posts the show, and the debounced load starts only when an adapter is set; hiding
     * dismisses the drop-down at once.
     */
    public void showSuggestions(boolean show) {
        if (show) {
            searchAutoComplete.showDropDown();
            if (getSuggestionAdapter() != null)
                searchAutoComplete.showLoading();

        } else
            searchAutoComplete.dismissDropDown();
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(this.searchAutoComplete, 0);
    }

    /**
     * Collapses a bar that collapses by default on Back key-up with empty text. Normal dispatch
     * then continues, so the field's own Back handling still runs.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (isIconifiedByDefault()
                && getQuery().length() == 0
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP)
            setIconified(true);

        return super.dispatchKeyEventPreIme(event);
    }

    public Activity getActivity() {
        return ScreenNavigator.findActivity(getContext());
    }

    public SearchController getController() {
        return controller;
    }

    public OpinionFollowController getOpinionController() {
        return opinionController;
    }

    public String getQuery() {
        return searchAutoComplete.getText().toString();
    }

    public ArticleView getSmartFlowView() {
        return smartFlowView;
    }

    public SearchAdapter getSuggestionAdapter() {
        return (SearchAdapter)searchAutoComplete.getAdapter();
    }

    public TextView getTextView() {
        return searchAutoComplete;
    }

    /**
     * The caller must add the returned view to a layout, and a new call replaces the stored
     * reference. The overlay starts hidden and shows while the field has focus. A tap closes with
     * isBack false, so the close listener is not called and the text is kept.
     */
    public View createOverlay() {
        this.overlay = new View(getContext());
            overlay.setVisibility(GONE);
            if (!DisplayUtils.isNewLayout())
                overlay.setBackgroundResource(ColorIds.search_overlay);
            overlay.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    closeSearch(false);
                }
            });

        return overlay;
    }

    /**
     * The adapter and listener are dropped first, so false leaves neither. True installs a new
     * suggestion adapter and a listener whose submit callback stores savedQuery and whose change
     * callback forwards to the controller; both callbacks return false.
     */
    public void setQueryListenerEnabled(boolean enabled) {
        setSuggestionAdapter(null);
        setOnQueryTextListener(null);
        if (enabled) {
            setOnQueryTextListener(new QueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    savedQuery = query;
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    notifyQueryChanged(newText);
                    return false;
                }
            });
            initSuggestionAdapter();
        }
    }

    /**
     * Moving focus to the plate makes the field lose focus, which cancels loading and runs
     * onFocusChanged. The keyboard is hidden either way, and the result tells whether the field
     * had focus.
     */
    public boolean hideKeyboard() {
        boolean shouldHide = searchAutoComplete.isFocused();
        if (shouldHide)
            searchPlate.requestFocus();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchAutoComplete.getWindowToken(), 0);

        return shouldHide;
    }

    /**
     * Throws when called twice. Children are looked up after inflation, and the field gets its
     * SearchView before listeners can reach it. setQueryListenerEnabled runs last because it needs
     * both the field and the controller.
     */
    public void inflateLayout() {
        if (searchAutoComplete != null) {
            throw new RuntimeException("SearchView is already inflated");
        }
        LayoutInflater.from(getContext()).inflate(ResIdsMain.search_view, this);
        searchAutoComplete = this.findViewById(ViewIds.search_text);

        // Reaches the platform's private popup fields, AutoCompleteTextView.mPopup and then
        // ListPopupWindow.mPopup, to install the scroll workaround on the underlying PopupWindow.
        try {
            Field popupField = AutoCompleteTextView.class.getDeclaredField("mPopup");
            popupField.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) popupField.get(searchAutoComplete);
            Field popupWndField = ListPopupWindow.class.getDeclaredField("mPopup");
            popupWndField.setAccessible(true);
            PopupWindow popupWnd = (PopupWindow) popupWndField.get(popupWindow);
            ScrollSafePopupWindow.installScrollWorkaround(popupWnd);
        } catch (Throwable t) {
            // the popup stays without the workaround
        }

        // The legacy layout pulls the drop-down up by 2 dp.
        searchAutoComplete.setDropDownVerticalOffset(DisplayUtils.isNewLayout() ? 0 : -DisplayUtils.dpToPx(2));
        searchAutoComplete.setDropDownBackgroundResource(android.R.color.white);
        searchAutoComplete.setSearchView(this);
        searchAutoComplete.setLoadingIndicator(findViewById(ViewIds.loading_indicator));
        // Together with the field's enoughToFilter, threshold 0 makes filtering run on empty text
        // too.
        searchAutoComplete.setThreshold(0);

        // Only header rows hide the keyboard. Completion is disabled in the field, so no row click
        // changes the text.
        searchAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view instanceof SearchHeaderListItem)
                    hideKeyboard();
            }
        });

        // The close button is set up only for the legacy layout or when that layout is forced;
        // otherwise closeButton stays null.
        if (!DisplayUtils.isNewLayout() || forceLegacyLayout) {
            ImageView icon = findViewById(ViewIds.close_icon);
            icon.setImageResource(altIcon ? DrawableIds.ic_close_alt : DrawableIds.ic_close);
            icon.setColorFilter(hasIconColor ? iconColor : getResources().getColor(ColorIds.search_icon), PorterDuff.Mode.SRC_ATOP);
            closeButton = findViewById(ViewIds.close_button);
            closeButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    closeSearch(true);
                }
            });
        }

        searchPlate = findViewById(ViewIds.search_plate);
        expandIcon = findViewById(ViewIds.expand_icon);
        collapseIcon = findViewById(ViewIds.collapse_icon);
        clearButton = findViewById(ViewIds.clear_button);

        clearButton.setOnClickListener(v -> onClearClick(v));
        expandIcon.setOnClickListener(v -> onExpandClick(v));

        searchAutoComplete.clearFocus();
        searchAutoComplete.setTextColor(textColor);

        // Compact icon: 14 dp square with a 16 dp left margin.
        if (compactIcon) {
            collapseIcon.getLayoutParams().width =
            collapseIcon.getLayoutParams().height = DisplayUtils.dpToPx(14);
            ((MarginLayoutParams)collapseIcon.getLayoutParams()).leftMargin = DisplayUtils.dpToPx(16);
        }

        searchPlate.setBackgroundDrawable(idleBackground);

        // The new layout never collapses by default and is expanded here. On the legacy layout
        // setIconified is not called, so iconified stays false until something sets it.
        if (DisplayUtils.isNewLayout()) {
            setIconifiedByDefault(false);
        } else {
            searchAutoComplete.setHintTextColor(hintColor);
        }

        searchAutoComplete.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any earlier empty notification is cancelled first. Non-empty text reaches the
            // listener at once. Empty text is posted and checked again when the post runs, so
            // setText("") followed by setText("ab") in one turn only reports "ab".
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                cancelPendingRunnable();
                updateTextStyle();
                updateIconVisibility();
                if (s.length() == 0) {
                    pendingRunnable = () -> onEmptyQuery();
                    post(pendingRunnable);
                } else {
                    notifyListener(s);
                }
            }

            public void afterTextChanged(Editable s) {
            }

            private void onEmptyQuery() {
                pendingRunnable = null;
                Editable text = searchAutoComplete.getText();
                if (TextUtils.isEmpty(text)) {
                    notifyListener(text);
                }
            }

            private void notifyListener(CharSequence text) {
                if (queryListener != null)
                    queryListener.onQueryTextSubmit(text.toString());
            }
        });

        // Every editor action submits, whatever its actionId, and is consumed.
        searchAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitQuery();
                return true;
            }
        });
        
        setSearchIcon(iconColor);
        collapseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        // The clear icon uses iconColor on the new layout or when hasIconColor is set, and
        // search_icon otherwise.
        clearButton.setColorFilter(DisplayUtils.isNewLayout() || hasIconColor ? iconColor : getResources().getColor(ColorIds.search_icon), PorterDuff.Mode.SRC_ATOP);

        // The controller is created before the listener is enabled, since forwarded queries go to
        // it.
        controller = new SearchController();
        setQueryListenerEnabled(true);
    }

    /**
     * isInputAvailable is true whenever the field has focus, so this equals the field's focus
     * state.
     */
    public boolean shouldShowSuggestions() {
        return isInputAvailable() && searchAutoComplete.isFocused();
    }

    /**
     * Releases the smart-flow popup, closes the drop-down and detaches the adapter, which also
     * refreshes the outgoing SearchAdapter.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        if (suggestionsController != null) {
            suggestionsController.destroy();
            suggestionsController = null;
        }

        if (searchAutoComplete != null) {
            searchAutoComplete.dismissDropDown();
            setSuggestionAdapter(null);
        }

        super.onDetachedFromWindow();
    }

    /**
     * True when the bar is expanded, or when the field has focus even while collapsed.
     */
    public boolean isInputAvailable() {
        return !isIconified() || searchAutoComplete.isFocused();
    }

    public boolean isIconified() {
        return this.iconified;
    }

    public boolean isIconifiedByDefault() {
        return this.iconifiedByDefault;
    }

    public boolean isPopupShowing() {
        return searchAutoComplete.isPopupShowing();
    }

    public void setDropDownWidth(int width) {
        searchAutoComplete.setDropDownWidth(width);
    }

    public void setHint(String hint) {
        searchAutoComplete.setHint(hint);
    }

    /**
     * The expand icon and the plate swap visibility; INVISIBLE keeps each one's layout space.
     */
    public void setIconified(boolean iconified) {
        this.iconified = iconified;
        expandIcon.setVisibility(iconified ? VISIBLE : INVISIBLE);
        searchPlate.setVisibility(iconified ? INVISIBLE : VISIBLE);
        updateIconVisibility();
    }

    /**
     * Also applies the value as the current state.
     */
    public void setIconifiedByDefault(boolean iconified) {
        this.iconifiedByDefault = iconified;
        setIconified(iconified);
    }

    public void setListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public void setOnQueryTextListener(QueryTextListener listener) {
        this.queryListener = listener;
    }

    /**
     * setText runs the TextWatcher. A non-null query puts the cursor at its end, and only
     * non-empty text is submitted.
     */
    public void setQuery(CharSequence query, boolean submit) {
        searchAutoComplete.setText(query);
        if (query != null)
            searchAutoComplete.setSelection(query.length());

        if (submit && !TextUtils.isEmpty(query))
            submitQuery();
    }

    public void setResetTextOnBack(boolean resetTextOnBack) {
        this.resetTextOnBack = resetTextOnBack;
    }

    public void setSearchIcon(int iconColor) {
        expandIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setSmartFlowView(ArticleView smartFlowView) {
        this.smartFlowView = smartFlowView;
    }

    /**
     * A SearchAdapter replaced by a different one, including by null, gets refresh() first. The
     * drop-down opens at once when the new adapter has rows and the field is focused.
     */
    public void setSuggestionAdapter(SearchAdapter adapter) {
        if (searchAutoComplete.getAdapter() instanceof SearchAdapter && adapter != searchAutoComplete.getAdapter())
            ((SearchAdapter)searchAutoComplete.getAdapter()).refresh();

        searchAutoComplete.setAdapter(adapter);
        if (adapter != null && adapter.isEmpty() == false && shouldShowSuggestions())
            searchAutoComplete.showDropDown();
    }

    /**
     * Hides the keyboard and hands the current query to the smart-flow popup, creating the popup
     * on first use.
     */
    void showSmartFlowSearch() {
        hideKeyboard();
        if (suggestionsController == null)
            initSmartFlow();

        suggestionsController.setQuery(getQuery());
    }

    /**
     * Uses submitOnClose as the forced flag.
     */
    void closeSearch(boolean isBack) {
        handleClose(isBack, submitOnClose);
    }
    
    /**
     * For a bar that collapses by default, with forced false and text "abc", the bar stays
     * expanded. With isBack and resetTextOnBack the text is cleared, and nothing is submitted
     * because the text is then empty. Only back closes reach the close listener.
     */
    void handleClose(boolean isBack, boolean forced) {
        hideKeyboard();
        if (isIconifiedByDefault() && (forced || TextUtils.isEmpty(getQuery())))
            setIconified(true);

        if (isBack && resetTextOnBack && !TextUtils.isEmpty(getQuery()))
            setQuery("", true);

        if (closeListener != null && isBack)
            closeListener.onClose();

        updateIconVisibility();
    }

    /**
     * onQueryTextSubmit returns false, while onQueryTextChange raises a NullPointerException
     * through throw null, so a listener whose change callback is reached must override it.
     */
    public static class QueryTextListener {
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        public boolean onQueryTextChange(String newText) {
            throw null;
        }
    }

    /**
     * onClose throws the same way, so a listener passed to setListener must override it before any
     * back close.
     */
    public static class CloseListener {
        public void onClose() {
            throw null;
        }
    }
}
