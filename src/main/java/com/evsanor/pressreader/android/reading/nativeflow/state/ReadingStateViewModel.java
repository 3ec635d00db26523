/*
 * Keeps two insertion-ordered maps keyed by string id, one of DataProvider objects and one of
 * Article objects, in a ViewModel so they survive configuration changes; the getters hand out the
 * live maps, which callers fill and read directly.
 */
package com.evsanor.pressreader.android.reading.nativeflow.state;

import androidx.lifecycle.ViewModel;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ReadingStateViewModel extends ViewModel {
    private Map<String, DataProvider> commentsById = new LinkedHashMap<>();
    private Map<String, Article> articlesById = new LinkedHashMap<>();

    public final Map<String, DataProvider> getCommentsById() {
        return commentsById;
    }

    public final Map<String, Article> getArticlesById() {
        return articlesById;
    }
}
