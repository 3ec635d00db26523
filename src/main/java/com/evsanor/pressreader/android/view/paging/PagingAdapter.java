/*
 * RecyclerView adapter that pages through a DataSource. While fewer items are loaded than the
 * total count, it shows one extra loading row after them. Binding that row calls loadNextPage,
 * which subscribes to createObservable and, on completion, refreshes the list and calls the
 * listener. A new load disposes the previous subscription, and detaching from the RecyclerView
 * disposes it as well. Stable ids come from item hashCode.
 */
package com.evsanor.pressreader.android.view.paging;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class PagingAdapter<T, VH extends RecyclerView.ViewHolder> extends LoadingAdapter {

	protected final DataSource<T> source;

	private Disposable loadDisposable;
	private Listener loadListener;

	public PagingAdapter(DataSource<T> source) {
		super();
		this.source = source;
		setHasStableIds(true);
	}

	protected abstract void bindItem(T data, VH holder, int position);

	protected abstract VH createItemViewHolder(ViewGroup parent, int viewType);

	protected void disposeLoad() {
		if (loadDisposable != null && !loadDisposable.isDisposed()) {
			loadDisposable.dispose();
		}
		loadDisposable = null;
	}

	public int getDataCount() {
		return source.size();
	}

	public int getTotalCount() {
		return source.getCount();
	}

	protected Completable createObservable() {
		return source.createSource();
	}

	public void loadNextPage() {
		setLoading(true);
		if (loadDisposable != null && !loadDisposable.isDisposed()) {
			loadDisposable.dispose();
		}

		// An error only clears the loading flag, so the loading row stays and the next bind
		// retries.
		loadDisposable = createObservable()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::onLoadComplete, error -> setLoading(false));
	}

	private void onLoadComplete() {
		setLoading(false);
		notifyDataSetChanged();
		if (loadListener != null) {
			loadListener.onLoadMore();
		}
	}

	public void setListener(Listener listener) {
		loadListener = listener;
	}

	@Override
	public int getItemCount() {
		// With 50 of 120 items loaded this gives 51 rows, and row 50 is the loading row.
		return getDataCount() < getTotalCount() ? getDataCount() + 1 : getDataCount();
	}

	@Override
	public long getItemId(int position) {

		return getDataCount() < getTotalCount() && position == getDataCount()
				? -1
				: source.getItem(position).hashCode();
	}

	@Override
	public int getItemViewType(int position) {
		// Returns -2 when nothing is loaded but more exists, when the single row is a full-size
		// loader. Returns -1 for the trailing loading row and 0 for data rows.
		return getDataCount() == 0 && getTotalCount() > 0
				? -2
				: getDataCount() < getTotalCount() && position == getDataCount()
					? -1
					: 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// A loading row starts a load only when none is running.
		if (position < getDataCount()) {
			bindItem(source.getItem(position), (VH)holder, position);
		} else if (getItemViewType(position) < 0 && !isLoading()) {
			loadNextPage();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// Both negative view types get a LoadingHolder, full size while no items are loaded.
		return viewType != -2 && viewType != -1
				? createItemViewHolder(parent, viewType)
				: new LoadingHolder(parent, source.items.isEmpty());
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		disposeLoad();
		setLoading(false);
		super.onDetachedFromRecyclerView(recyclerView);
	}

	public interface Listener {
		void onLoadMore();
	}
}
