/*
 * Closes a comment's overflow popup the first time its row's layout changes.
 * CommentMenuClickListener.onClick registers it on the row's itemView, and it unregisters itself
 * on its first callback, so each popup gets at most one dismiss attempt.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections;

import android.view.View;

import com.evsanor.pressreader.android.view.ListPopupDialog;
import com.evsanor.pressreader.android.view.RecyclerViewEx;

class PopupDismissListener extends RecyclerViewEx.LayoutChangeHandler {

    final CommentMenuClickListener clickListener;
    final ListPopupDialog popup;

    PopupDismissListener(CommentMenuClickListener clickListener, ListPopupDialog popup) {
        this.clickListener = clickListener;
        this.popup = popup;
    }

    @Override
    protected void onLayoutChanged(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
        clickListener.commentViewHolder.itemView.removeOnLayoutChangeListener(this);
        if (popup.isShowing())
            popup.dismiss();
    }
}
