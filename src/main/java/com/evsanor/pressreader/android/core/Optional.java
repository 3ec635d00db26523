/*
 * Minimal null holder: of wraps a non-null value and maps null to one shared empty instance, whose
 * getValue returns null.
 */
package com.evsanor.pressreader.android.core;

public final class Optional<T> {

    private final static Optional<?> EMPTY = new Optional<>(null);

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        if (value == null) {
            return empty();
        }
        return new Optional<>(value);
    }

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
