/*
 * Describes a page load for a MyLibraryItem and exposes the RxBus stream of such requests.
 */
package com.evsanor.pressreader.android.core.events;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.eventbus.RxBus;

import io.reactivex.Flowable;

public class PageLoadRequest {

    public final MyLibraryItem publication;
    public final int pageNumber;
    public final Object data;
    public boolean visible = true;

    public PageLoadRequest(MyLibraryItem publication, int pageNumber, Object data) {
        this.publication = publication;
        this.pageNumber = pageNumber;
        this.data = data;
    }

    /**
     * Derives pageNumber from the item's flags and data from its progress value, so publication
     * must be non-null here.
     */
    public PageLoadRequest(MyLibraryItem publication) {
        this.publication = publication;
        this.pageNumber = publication.getFlags();
        this.data = publication.getProgressValue();
    }

    /**
     * Filters the shared bus down to this type; if a subscriber falls behind, only the newest
     * pending request is kept.
     */
    public static Flowable<PageLoadRequest> loadAll() {
        return RxBus.getInstance()
                .ofType(PageLoadRequest.class)
                .onBackpressureLatest();
    }
}
