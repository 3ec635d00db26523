package com.evsanor.pressreader.android.reading.nativeflow.comments;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.ResIdsMain;

/**
 * Inflates its layout and defers the back decision to the thread view given, which must be
 * non-null.
 */
public class AddCommentViewFlow extends FrameLayout {

    private BaseCommentsThreadView commentsThread;

    public AddCommentViewFlow(Context context, BaseCommentsThreadView commentsThreadView) {
        super(context);
        commentsThread = commentsThreadView;
        LayoutInflater.from(context).inflate(ResIdsMain.add_comment_view_flow, this);
    }

    /**
     * True when the thread view consumed the back press.
     */
    public boolean handleBack(){
        return commentsThread.onBackPressed();
    }
}
