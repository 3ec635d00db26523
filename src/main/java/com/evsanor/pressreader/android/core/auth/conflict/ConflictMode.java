/*
 * Enumerates three conflict-handling modes, Skip, Overwrite and Merge, carrying no extra data.
 */
package com.evsanor.pressreader.android.core.auth.conflict;

public enum ConflictMode {
    Skip,
    Overwrite,
    Merge
}
