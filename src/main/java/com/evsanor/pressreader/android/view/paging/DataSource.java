/*
 * Holds the loaded items of a paged list and the total count for the whole list. A subclass's
 * createSource loads the next page into items and completes. A null list becomes an empty one, and
 * a count above size() is what makes PagingAdapter show a loading row.
 */
package com.evsanor.pressreader.android.view.paging;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSource<T> {

	protected static int pageSize = 50;

	protected int count;
	protected List<T> items;

	public DataSource(int count, List<T> items) {
		this.count = count;
		if (items != null) {
			this.items = items;
		} else {
			this.items = new ArrayList<>();
		}
	}

	public abstract Completable createSource();

	public T getItem(int position) {
		return items.get(position);
	}

	public int size() {
		return items.size();
	}

	public int getCount() {
		return count;
	}
}
