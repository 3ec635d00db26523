/*
 * An RxJava BiFunction that hands two JsonElements to the popup's applyCollectionsCopy and emits
 * the first one as its result.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import com.google.gson.JsonElement;

import io.reactivex.functions.BiFunction;

public final class ArticleJsonMergeFunction implements BiFunction {
    public final ArticleActionsPopup popup;

    public ArticleJsonMergeFunction(ArticleActionsPopup articleActionsPopup) {
        this.popup = articleActionsPopup;
    }

    @Override
    public final Object apply(Object first, Object second) {
        JsonElement element = (JsonElement) first;
        popup.applyCollectionsCopy(element, (JsonElement) second);
        // Returns the same object as the first argument, not the second or a new element.
        return element;
    }
}
