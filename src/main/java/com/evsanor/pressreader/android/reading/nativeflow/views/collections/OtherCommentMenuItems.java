/*
 * Menu entries for a comment whose account number differs from the service's user id, keyed by the
 * ids MenuItemClickListener switches on. Keys 2 and 3 are not put, so edit and delete are not
 * offered.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections;

import android.util.SparseArray;

import com.evsanor.pressreader.android.StringIds;

class OtherCommentMenuItems extends SparseArray<String> {

    final CommentMenuClickListener clickListener;

    OtherCommentMenuItems(CommentMenuClickListener clickListener) {
        this.clickListener = clickListener;

        put(0, clickListener.getString(StringIds.commentShare));
        put(1, clickListener.getString(StringIds.commentCopy));
        put(4, clickListener.getString(StringIds.commentReport));
    }
}
