/*
 * Turns a tap in a comment's overflow menu into a Handler message that carries the comment, using
 * the entry's id to choose the message code.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections;

import android.view.View;
import android.widget.AdapterView;

class MenuItemClickListener implements AdapterView.OnItemClickListener {

    final CommentMenuClickListener clickListener;

    MenuItemClickListener(CommentMenuClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Cases 0 to 4 match the keys put by OwnCommentMenuItems and OtherCommentMenuItems: 0
        // share, 1 copy, 2 edit, 3 delete, 4 report. Any other id sends nothing.
        switch ((int) id) {
            case 0:
                clickListener.handler.sendMessage(clickListener.handler.obtainMessage(
                        100005, clickListener.comment));
                break;
            case 1:
                clickListener.handler.sendMessage(clickListener.handler.obtainMessage(
                        100008, clickListener.comment));
                break;
            case 2:
                clickListener.handler.sendMessage(clickListener.handler.obtainMessage(
                        100004, clickListener.comment));
                break;
            case 3:
                // Delete is sent as a VoteRequest with vote 0; its position is the tapped entry's
                // index in the popup list plus one.
                clickListener.handler.sendMessage(clickListener.handler.obtainMessage(
                        100002,
                        new CommentThreadAdapter.VoteRequest(clickListener.comment, 0, position + 1)));
                break;
            case 4:
                clickListener.handler.sendMessage(clickListener.handler.obtainMessage(
                        100009, clickListener.comment));
                break;

        }
    }
}
