/*
 * View holder for the paging placeholder row. fullSize picks the big layout, used when nothing is
 * loaded yet, otherwise the small one; bind does nothing.
 */
package com.evsanor.pressreader.android.view.paging;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.view.BaseViewHolder;

public class LoadingHolder extends BaseViewHolder {


	public LoadingHolder(ViewGroup parent, boolean fullSize) {
		super(LayoutInflater.from(parent.getContext())
				.inflate(fullSize ? ResIdsMain.loading_paging_big : ResIdsMain.loading_paging, parent, false));
	}

	@Override
	public void bind() {

	}
}
