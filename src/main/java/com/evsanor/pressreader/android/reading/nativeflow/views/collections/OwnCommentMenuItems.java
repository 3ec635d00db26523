/*
 * Menu entries for a comment whose account number matches the service's user id: share, copy, edit
 * and delete under keys 0 to 3, with no report entry at key 4. Labels come from the listener's
 * getString.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections;

import android.util.SparseArray;

import com.evsanor.pressreader.android.StringIds;

class OwnCommentMenuItems extends SparseArray<String> {

    final CommentMenuClickListener clickListener;

    OwnCommentMenuItems(CommentMenuClickListener clickListener) {
        this.clickListener = clickListener;

        put(0, clickListener.getString(StringIds.commentShare));
        put(1, clickListener.getString(StringIds.commentCopy));
        put(2, clickListener.getString(StringIds.commentEdit));
        put(3, clickListener.getString(StringIds.commentDelete));
    }
}
