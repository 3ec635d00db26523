/*
 * ListAdapter base that treats an empty list like null when submitting, so an empty submission
 * goes through the superclass's null path and clears the list.
 */
package com.evsanor.pressreader.android.view;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class ListAdapterBase<T, VH extends RecyclerView.ViewHolder> extends ListAdapter<T, VH> {

    public ListAdapterBase(DiffUtil.ItemCallback<T> diffCallback) {
        super(diffCallback);
    }

    @Override
    public void submitList(List<T> items) {
        if (items == null || items.size() == 0) {
            super.submitList(null);
        } else {
            super.submitList(items);
        }
    }
}
