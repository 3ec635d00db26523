package com.evsanor.pressreader.android.view.paging;

import io.reactivex.Completable;

import androidx.recyclerview.widget.RecyclerView;

public abstract class FilteredAdapter<T, VH extends RecyclerView.ViewHolder> extends PagingAdapter<T, VH> {

	private boolean filtering;
	private String query;


	public FilteredAdapter(ItemListBase<T> source) {
		super(source);
	}

	@Override
	protected Completable createObservable() {
		// While filtering, pages come from the filtered source for the current query instead of
		// the normal one.
		return !filtering
				? super.createObservable()
				: ((ItemListBase<T>)source).createFilteredSource(query);
	}

	public void clearFilter() {
		filtering = false;
		query = "";
		((ItemListBase<T>)source).setFiltering(false);
		notifyDataSetChanged();
		loadNextPage();
	}

	public void setFilter(String constraint) {
		filtering = true;
		query = constraint;
		((ItemListBase<T>)source).setFiltering(true);
		// setFiltering has just cleared the loaded items, so the list is told and this reloads
		// from the first page.
		notifyDataSetChanged();
		loadNextPage();
	}
}
