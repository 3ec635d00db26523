/*
 * Adds a filtered mode to a data source. While filtering, the count equals the loaded items, so no
 * loading row follows them. Switching either way empties items, so the list reloads from the
 * start.
 */
package com.evsanor.pressreader.android.view.paging;

import io.reactivex.Completable;

import java.util.List;

public abstract class ItemListBase<T> extends DataSource<T> {

	private boolean filtering;

	public ItemListBase(int count, List<T> list) {
		super(count, list);
	}

	public abstract Completable createFilteredSource(String query);

	@Override
	public int getCount() {
		return filtering ? items.size() : super.getCount();
	}

	public void setFiltering(boolean filtering) {
		this.filtering = filtering;
		items.clear();
	}

}
