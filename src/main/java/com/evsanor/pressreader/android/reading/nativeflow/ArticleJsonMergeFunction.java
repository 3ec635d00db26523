package com.evsanor.pressreader.android.reading.nativeflow;

import com.google.gson.JsonElement;

import g.b.f0.c_2;

public final class ArticleJsonMergeFunction implements c_2 {
    public final ArticleActionsPopup popup;

    public ArticleJsonMergeFunction(ArticleActionsPopup articleActionsPopup) {
        this.popup = articleActionsPopup;
    }

    @Override
    public final Object a(Object first, Object second) {
        ArticleActionsPopup popup = this.popup;
        JsonElement element = (JsonElement) first;
        popup.mergeJson(element, (JsonElement) second);
        return element;
    }
}
