/*
 * Adds a search bar above the builder's list. Each edit shows a spinner and sends the text through
 * a 500 ms debounce, after which the adapter filters or clears. The adapter must be a
 * FilteredAdapter, whose listener hides the spinner when it reports back. A clear button empties
 * the field, drops focus and hides the keyboard, and the hint shows only while the field is empty
 * and unfocused.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.processors.PublishProcessor;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.view.paging.FilteredAdapter;

import java.util.concurrent.TimeUnit;

public class SearchDialogBuilder extends DialogBuilder {

    public SearchDialogBuilder(Context context) {
        super(context);
    }

    @Override
    protected View createContentView() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        View searchBarView = inflater.inflate(ResIdsMain.searchBar, null);
        final InputMethodManager imm = (InputMethodManager) AppContainer.peekInstance().getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View btnHintSearch = searchBarView.findViewById(ViewIds.searchHint);
        View pbLoader = searchBarView.findViewById(ViewIds.searchProgress);
        View btnSearchClear = searchBarView.findViewById(ViewIds.searchClear);
        container.addView(searchBarView);
        RecyclerView recyclerView = createRecyclerView();
        container.addView(recyclerView);
        // The cast works only if withAdapter was given a FilteredAdapter.
        FilteredAdapter adapter = (FilteredAdapter) recyclerView.getAdapter();
        adapter.setListener(() -> pbLoader.setVisibility(View.GONE));

        // Debounced search, run on the main thread where the list changes; queries shorter than
        // two characters reset the list
        final PublishProcessor<String> subject = PublishProcessor.create();
        // onBackpressureLatest keeps only the newest text if the subscriber falls behind, and
        // debounce passes a value on only after 500 ms without further input. Example: "a" clears
        // the filter, then "ab" filters by "ab".
        subject.onBackpressureLatest().debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(input -> {
            if (input.length() >= 2) {
                adapter.setFilter(input);
            } else {
                adapter.clearFilter();
            }
        });

        final EditText edSearchInput = searchBarView.findViewById(ViewIds.searchInput);
        edSearchInput.setOnFocusChangeListener((v, hasFocus) -> {
            // The hint returns only when focus is lost while the field is empty; any focus or
            // typed text hides it.
            if (!hasFocus && TextUtils.isEmpty(edSearchInput.getText().toString())) {
                btnHintSearch.setVisibility(View.VISIBLE);
            } else {
                btnHintSearch.setVisibility(View.GONE);
            }
        });
        // Setting the text to empty fires onTextChanged, which hides this button and sends the
        // empty text down the debounce, clearing the filter.
        btnSearchClear.setOnClickListener(view -> {
            if (imm != null) {
                imm.hideSoftInputFromWindow(edSearchInput.getWindowToken(), 0);
            }
            edSearchInput.setText("");
            edSearchInput.clearFocus();
        });
        edSearchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                btnSearchClear.setVisibility(charSequence.length() > 0 ? View.VISIBLE : View.GONE);
                // Shown on every change and hidden again by the adapter's listener.
                pbLoader.setVisibility(View.VISIBLE);
                subject.onNext(edSearchInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        return container;
    }

    @Override
    public DialogBuilder withAdapter(RecyclerView.Adapter adapter) {
        // Stable IDs are turned off before the adapter is stored; RecyclerView allows this only
        // before observers are registered.
        adapter.setHasStableIds(false);
        return super.withAdapter(adapter);
    }

}
