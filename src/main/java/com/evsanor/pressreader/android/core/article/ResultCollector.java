package com.evsanor.pressreader.android.core.article;

import com.evsanor.pressreader.android.reading.nativeflow.model.Issue;

import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.List;

public final class ResultCollector implements Function {

    public final List items;

    public ResultCollector(List items) {
        this.items = items;
    }

    /**
     * Gives each page set in the list its collections from the map (by page set id), as
     * IssueLayout.loadIssues does, then returns that same list instance.
     */
    @Override
    public final Object apply(Object value) {
        HashMap map = (HashMap) value;
        for (Object i : items) {
            ((Issue) i).setSections((java.util.Set) map.get(((Issue) i).getId()));
        }
        return items;
    }
}
