/*
 * RecyclerView view holder base whose subclasses refresh their item view's content in bind(),
 * which takes no arguments.
 */
package com.evsanor.pressreader.android.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind();
}
