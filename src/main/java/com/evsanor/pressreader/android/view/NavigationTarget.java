/*
 * Named navigation destinations, each paired with a fixed string value returned by getValue, for
 * mapping a destination to a textual key.
 */
package com.evsanor.pressreader.android.view;

public enum NavigationTarget {

    HOME("home"),
    EXPLORE("explore"),
    LIBRARY("library"),
    ORDER("order"),
    ORDER_DETAIL("orderDetail"),
    PAGE_0("page0"),
    PAGE_N1("pageN"),
    NONE("");

    private final String value;

    NavigationTarget(final String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
