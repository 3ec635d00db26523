/*
 * Enum pairing each continuation kind with a string value, where Unknown carries null as its
 * value.
 */
package com.evsanor.pressreader.android.core.article;

public enum ContinuationKind {
    Continuation("continuation"),
    Unknown(null);

    private final String value;

    private ContinuationKind(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
