/*
 * Holds one collection row: it shows the collection's name and hides the view found under the
 * avatar ID when created.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;

public class CollectionViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;

    public CollectionViewHolder(View view) {
        super(view);
        titleView = view.findViewById(ViewIds.name);
        View deleteView = view.findViewById(ViewIds.avatar);
        // Hidden once here; bind does not change it, so recycled rows keep it hidden.
        deleteView.setVisibility(View.GONE);
    }

    public void bind(Collection collection) {
        titleView.setText(collection.getName());
    }
}
