package com.evsanor.pressreader.android.core.article;

import g.b.f0.i_2;

import java.util.HashMap;
import java.util.List;

public final class ResultCollector implements i_2 {

    public final List items;

    public ResultCollector(List items) {
        this.items = items;
    }

    /**
     * Hands the list and map to IssueLayout.access$3400, then returns that same list instance.
     */
    @Override
    public final Object apply(Object value) {
        HashMap map = (HashMap) value;
        IssueLayout.access$3400(items, map);
        return items;
    }
}
