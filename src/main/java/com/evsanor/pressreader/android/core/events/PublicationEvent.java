/*
 * Couples a MyLibraryItem with the ViewerEvent that happened to it, both readable through getters.
 */
package com.evsanor.pressreader.android.core.events;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

public class PublicationEvent {

    private MyLibraryItem publication;
    private ViewerEvent event;

    public PublicationEvent(MyLibraryItem publication, ViewerEvent event) {
        this.publication = publication;
        this.event = event;
    }

    public MyLibraryItem getPublication() {
        return publication;
    }

    public ViewerEvent getEvent() {
        return event;
    }

    /**
     * Viewer states that can be reported: opened, PDF ready, or sample removed.
     */
    public enum ViewerEvent {
        IS_OPENED,
        PDF_READY,
        SAMPLE_REMOVED
    }
}
