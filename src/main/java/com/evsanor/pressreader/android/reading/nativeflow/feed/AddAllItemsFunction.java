package com.evsanor.pressreader.android.reading.nativeflow.feed;

import g.b.f0.i_2;

import java.util.List;

/**
 * Stream step that passes each list to addAllItems and emits that same list object.
 */
public final class AddAllItemsFunction implements i_2 {
    public final DataProvider dataProvider;

    public AddAllItemsFunction(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    @Override
    public final Object apply(Object value) {
        List items = (List) value;
        this.dataProvider.addAllItems(items);
        return items;
    }
}
