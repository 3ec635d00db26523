package com.evsanor.pressreader.android.core.catalog;

import g.b.f0.c_2;

import java.util.List;

/**
 * Returns the same list instance it received, after Catalog.applyListFlag has processed it with
 * the Boolean argument.
 */
public final class ListFlagSetter implements c_2 {

    public static final ListFlagSetter INSTANCE = new ListFlagSetter();

    @Override
    public final Object a(Object list, Object listCame) {
        List<?> list2 = (List) list;
        Catalog.applyListFlag(list2, (Boolean) listCame);
        return list2;
    }

    private ListFlagSetter() {
    }
}
