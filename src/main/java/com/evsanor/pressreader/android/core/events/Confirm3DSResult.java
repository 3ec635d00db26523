/*
 * Immutable value recording whether a 3DS confirmation succeeded.
 */
package com.evsanor.pressreader.android.core.events;

/**
 * Status of a 3DS confirmation
 */
public final class Confirm3DSResult {

    private final boolean success;

    public Confirm3DSResult(boolean success) {
        this.success = success;
    }

    public final boolean isSuccess() {
        return this.success;
    }

    /**
     * Equality depends only on success, so any two instances with the same flag are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Confirm3DSResult)) return false;

        Confirm3DSResult other = (Confirm3DSResult) o;
        return this.success == other.success;
    }

    /**
     * Maps true to 1 and false to 0, consistent with equals.
     */
    @Override
    public int hashCode() {
        return this.success ? 1 : 0;
    }

    @Override
    public String toString() {
        return "Confirm3DSCompleted(isSuccess=" + this.success + ")";
    }
}
