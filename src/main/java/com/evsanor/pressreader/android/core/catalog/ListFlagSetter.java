/*
 * Singleton RxJava BiFunction that passes a list and a Boolean flag to Catalog.applyListFlag and
 * returns the same list object.
 */
package com.evsanor.pressreader.android.core.catalog;

import io.reactivex.functions.BiFunction;

import java.util.List;

public final class ListFlagSetter implements BiFunction {

    public static final ListFlagSetter INSTANCE = new ListFlagSetter();

    @Override
    public final Object apply(Object list, Object listCame) {
        List<?> list2 = (List) list;
        Catalog.applyListFlag(list2, (Boolean) listCame);
        return list2;
    }

    private ListFlagSetter() {
    }
}
