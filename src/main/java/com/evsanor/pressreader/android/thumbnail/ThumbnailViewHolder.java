/*
 * Holder whose item view must be a NewspaperThumbnailView; bind recycles that view, cancelling its
 * load, and a click listener attaches to the whole item.
 */
package com.evsanor.pressreader.android.thumbnail;

import android.view.View;

import com.evsanor.pressreader.android.view.BaseViewHolder;

public class ThumbnailViewHolder extends BaseViewHolder {

    public ThumbnailViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind() {
        ((NewspaperThumbnailView) itemView).recycle();
    }

    public void bindClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
