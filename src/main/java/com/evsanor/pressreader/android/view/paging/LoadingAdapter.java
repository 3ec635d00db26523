/*
 * Adapter base holding a loading flag; PagingAdapter sets it during a page request so binding the
 * loading row does not start a second one.
 */
package com.evsanor.pressreader.android.view.paging;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.view.SafeRecyclerAdapter;

public abstract class LoadingAdapter<VH extends RecyclerView.ViewHolder> extends SafeRecyclerAdapter<VH> {

	private boolean loading = false;

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean value) {
		loading = value;
	}
}
