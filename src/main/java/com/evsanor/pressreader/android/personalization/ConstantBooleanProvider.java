/*
 * Implements BooleanProvider with a boolean fixed at construction, so every getValue call returns
 * the same result.
 */
package com.evsanor.pressreader.android.personalization;

public final class ConstantBooleanProvider implements BooleanProvider {
    private final boolean value;

    public ConstantBooleanProvider(boolean value) {
        this.value = value;
    }

    @Override
    public boolean getValue() {
        return value;
    }
}
