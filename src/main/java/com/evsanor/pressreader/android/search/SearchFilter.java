/*
 * Filter base whose synchronous filtering throws and whose publish step does nothing; subclasses
 * give suggestions as an RxJava Observable and get their source through bindSource.
 */
package com.evsanor.pressreader.android.search;

import android.widget.Filter;

public abstract class SearchFilter<T extends ValueHolder> extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

    }

    public abstract io.reactivex.Observable<SearchSuggestionAdapter.SearchResult> suggestFor(String constraint);

    public abstract void bindSource(T source);
}
