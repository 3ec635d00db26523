package com.evsanor.pressreader.android.core;

/**
 * The private constructor makes INSTANCE the only instance, built with a null argument.
 */
public final class EmptyState extends ResourceBase {
    public static final EmptyState INSTANCE = new EmptyState();
    private EmptyState() {
        super(null);
    }
}
