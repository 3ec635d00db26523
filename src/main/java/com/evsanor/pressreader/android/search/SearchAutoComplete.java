/*
 * Turns the auto-complete field into a debounced suggestion loader for SearchView. The platform's
 * filtering request lands in performFiltering, which only calls showLoading; that shows the
 * loading indicator and schedules delayedFilterRunnable one second later, and each new request
 * cancels the pending one. When the runnable fires, startSuggestionLoad either subscribes to
 * SearchFilter.suggestFor on the io scheduler and binds the result on the main thread, or falls
 * back to the platform filtering. Writing a picked suggestion into the field is disabled, and
 * drop-down showing is deferred and guarded. The SearchView reference from setSearchView is read
 * by the focus, key and load callbacks, so it must be set before they run.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class SearchAutoComplete extends AppCompatAutoCompleteTextView {
    private SearchView searchView;
    /**
     * Subscription of the running suggestion load. It is disposed and nulled before each new load,
     * on cancel and on detach, so only the latest load can deliver results.
     */
    private Disposable filterDisposable;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the view; used only to delay and cancel delayedFilterRunnable.
     */
    private Handler handler = new Handler();

    private View loadingIndicator;

    public SearchAutoComplete(Context context) {
        super(context);
    }

    public SearchAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Always true, so with a threshold of 0 the filter also runs for empty text.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    /**
     * Completion on request is a no-op.
     */
    @Override
    public void performCompletion() {
        // disable completion
    }

    /**
     * No-op, so picking a suggestion leaves the typed text as it is; the item click listener still
     * runs.
     */
    @Override
    protected void replaceText(CharSequence text) {
        // disable completion
    }

    private int getAdapterItemsCount() {
        final ListAdapter listAdapter = getAdapter();
        return listAdapter == null ? 0 : listAdapter.getCount();
    }

    private void resetFiltering() {
        cancelFiltering(true);
    }
    /**
     * Disposes the running load and drops the pending delayed load. With hideIndicator false the
     * spinner stays up for showLoading, which is about to schedule a new load.
     */
    private void cancelFiltering(boolean hideIndicator) {
        if (filterDisposable != null)
            filterDisposable.dispose();
        filterDisposable = null;

        if (hideIndicator) {
            if (loadingIndicator != null)
                loadingIndicator.setVisibility(GONE);
        }
        handler.removeCallbacks(delayedFilterRunnable);
    }

    /**
     * Called only by delayedFilterRunnable with the live field text. The indicator is hidden first
     * and shown again only when a SearchFilter load starts, so an unfocused field ends with no
     * spinner and no load.
     */
    private void startSuggestionLoad(CharSequence text, int autoCompleteStatus) {
        if (filterDisposable != null) filterDisposable.dispose();
        filterDisposable = null;
        if (loadingIndicator != null)
            loadingIndicator.setVisibility(GONE);

        if (!isFocused()) return;

        // A SearchFilter goes through its own Rx pipeline; any other filter uses the platform
        // filtering, and with no filter nothing happens.
        if (getFilter() instanceof SearchFilter) {
            if (loadingIndicator != null)
                loadingIndicator.setVisibility(VISIBLE);

            filterDisposable = ((SearchFilter) getFilter())
                .suggestFor(text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ValueHolder>() {
                    @Override
                    public void accept(final ValueHolder holder) {
                        // A null holder is skipped. The holder is bound only when the SearchView
                        // query equals text.toString() as read at callback time.
                        if (holder != null && searchView.getQuery().equals(text.toString())) {
                            ((SearchFilter) getFilter()).bindSource(holder);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        // When the query matches, the filter is bound to null and onFilterComplete
                        // gets the adapter's remaining count, which also hides the spinner.
                        if (searchView.getQuery().equals(text.toString())) {
                            if (loadingIndicator != null)
                                loadingIndicator.setVisibility(GONE);
                            ((SearchFilter) getFilter()).bindSource(null);
                            onFilterComplete(getAdapterItemsCount());
                        }
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        // Reports the adapter's count to onFilterComplete, which hides the spinner
                        // and lets the platform show or hide the drop-down.
                        onFilterComplete(getAdapterItemsCount());
                    }
                });

        } else if (getFilter() != null)
            super.performFiltering(text, autoCompleteStatus);
    }

    /**
     * With no adapter the call is skipped, and any throwable from the platform showDropDown is
     * discarded.
     */
    private void showDropDownSafely() {
        if (getAdapter() == null) return;
        try {
            super.showDropDown();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Posts the real show to a later message-queue turn. The adapter is checked both now and when
     * the post runs, since it can be removed in between.
     */
    @Override
    public void showDropDown() {
        if (getAdapter() == null) return;

        post(new Runnable() {
            @Override
            public void run() {
                showDropDownSafely();
            }
        });
    }

    @Override
    public void dismissDropDown() {
        try {
            super.dismissDropDown();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Restarts the one-second debounce. A keystroke at 0 ms schedules a load for 1000 ms; another
     * at 600 ms cancels it and schedules one for 1600 ms. The indicator stays visible meanwhile,
     * and an unfocused field schedules nothing.
     */
    void showLoading() {
        cancelFiltering(false);

        if (loadingIndicator != null && isFocused())
            loadingIndicator.setVisibility(VISIBLE);

        if (isFocused()) handler.postDelayed(delayedFilterRunnable, 1000L);
    }

    /**
     * Disposes the running load so its callbacks stop touching the view after detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (filterDisposable != null)
            filterDisposable.dispose();
        filterDisposable = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void onFilterComplete(int count) {
        if (loadingIndicator != null)
            loadingIndicator.setVisibility(GONE);
        super.onFilterComplete(count);
    }

    /**
     * Losing focus cancels loads and hides the spinner before SearchView restyles itself.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (!focused)
            resetFiltering();

        searchView.onFocusChanged();
    }

    /**
     * On Back with focus, an empty, expanded bar that collapses by default is closed; otherwise
     * only the keyboard is hidden. The platform's result is returned unchanged, so the key is not
     * consumed here.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyPreIme(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK && isFocused()) {
            if (searchView.isIconifiedByDefault() && !searchView.isIconified() && TextUtils.isEmpty(searchView.getQuery())) {
                searchView.closeSearch(false);
            } else {
                searchView.hideKeyboard();
            }
        }

        return handled;
    }

    /**
     * When the window regains focus while the search view holds focus and this field is visible,
     * the soft keyboard is requested again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus && searchView.hasFocus() && getVisibility() == VISIBLE) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, 0);
        }
    }

    /**
     * Replaces the platform's immediate filtering with the debounced load. text and filterType go
     * unused, since the later load reads getText() itself.
     */
    @Override
    protected void performFiltering(final CharSequence text, int filterType) {
        showLoading();
    }

    /**
     * Reads the text when it fires, so the load uses what was typed last, not what triggered the
     * schedule.
     */
    private final Runnable delayedFilterRunnable = new Runnable() {
        @Override
        public void run() {
            startSuggestionLoad(getText(), 0);
        }
    };

    void setLoadingIndicator(View loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    void setSearchView(SearchView searchView) {
        this.searchView = searchView;
    }
}
