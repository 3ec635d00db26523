/*
 * Opens the overflow menu for one comment row. A click builds a key-to-label menu and shows it in
 * a ListPopupDialog anchored to the row's menu button. Taps on menu items go to
 * MenuItemClickListener, which posts Handler messages. The fields are package-private because
 * MenuItemClickListener, PopupDismissListener and both menu item classes read them.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections;

import android.os.Handler;
import android.util.SparseArray;
import android.view.View;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.view.ListPopupDialog;

class CommentMenuClickListener implements View.OnClickListener {

    final Comment comment;
    final Handler handler;
    final CommentThreadAdapter.CommentViewHolder commentViewHolder;
    final Service service;

    CommentMenuClickListener(CommentThreadAdapter.CommentViewHolder commentViewHolder, Handler commentsHandler, Comment comment, Service service) {
        this.commentViewHolder = commentViewHolder;
        this.handler = commentsHandler;
        this.comment = comment;
        this.service = service;
    }

    private SparseArray<String> buildMenuItems() {
        SparseArray<String> menuItems;
        // Chooses the author's menu (share, copy, edit, delete) or the reader's menu (share, copy,
        // report) by comparing the service's user id with the comment's account number.
        boolean isOwnComment = service.getUserId() == comment.getUserAccountNumber();
        if (isOwnComment) {
            menuItems = new OwnCommentMenuItems(this);
        } else {
            menuItems = new OtherCommentMenuItems(this);
        }
        // Key 0 is the share entry in both menus, so removing it drops sharing while the flag is
        // on.
        if (AppContainer.peekInstance().getCoreServices().getFeatureFlags().isHideSharing())
            menuItems.remove(0);
        return menuItems;
    }

    final String getString(int resId) {
        return AppContainer.peekInstance().getAppContext().getString(resId);
    }

    @Override
    public void onClick(View v) {

        ListPopupDialog popup = new ListPopupDialog(v.getContext(), buildMenuItems());
        popup.setItemClickListener(new MenuItemClickListener(this));
        popup.showAnchoredTo(commentViewHolder.menuButton);
        // Closes the popup on the row's next layout change, so it does not outlive a row that has
        // been laid out again.
        commentViewHolder.itemView.addOnLayoutChangeListener(new PopupDismissListener(this, popup));
    }
}
