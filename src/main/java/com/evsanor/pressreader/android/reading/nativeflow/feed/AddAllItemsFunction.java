/*
 * RxJava map step that hands each emitted item list to DataProvider.addAllItems, then passes the
 * same list downstream so the chain keeps its value.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import io.reactivex.functions.Function;

import java.util.List;

public final class AddAllItemsFunction implements Function {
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
