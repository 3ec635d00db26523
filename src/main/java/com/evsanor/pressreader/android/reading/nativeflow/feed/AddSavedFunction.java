/*
 * RxJava map step that calls DataProvider.addSaved with the saved flag fixed at construction and
 * the emitted list, then returns that list unchanged for the next operator.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import io.reactivex.functions.Function;

import java.util.List;

public final class AddSavedFunction implements Function {
    public final DataProvider dataProvider;
    public final boolean saved;

    public AddSavedFunction(DataProvider dataProvider, boolean saved) {
        this.dataProvider = dataProvider;
        this.saved = saved;
    }

    @Override
    public final Object apply(Object value) {
        List items = (List) value;
        this.dataProvider.addSaved(this.saved, items);
        return items;
    }
}
