/*
 * Resolves a tagged conflict for one Service, reporting completion or failure through a
 * Completable.
 */
package com.evsanor.pressreader.android.core.auth.conflict;

import com.evsanor.pressreader.android.core.Service;

import io.reactivex.Completable;

public interface ConflictResolver {

    Completable resolve(String conflictTag, Service service);
}
