/*
 * Declares the callbacks a feed screen reports to. Beyond the shared flow events it adds
 * issue-open and view-click events, each tagged with the collection type they came from.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows;

import android.view.View;

import com.evsanor.pressreader.android.reading.nativeflow.blocks2.FeedEvents;

import java.util.Date;

public interface FeedFlowCallbacks extends FlowCallbacks {
    void onIssueOpened(FeedEvents.CollectionType collectionType, View selectedView, String cid, String edition, Date date);
    void onViewClicked(FeedEvents.CollectionType collectionType, View selectedView);
}
