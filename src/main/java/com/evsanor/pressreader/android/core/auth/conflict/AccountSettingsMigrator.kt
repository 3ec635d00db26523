/*
 * Runs each registered conflict resolver in turn to migrate a user's settings to a target service,
 * and blocks until all finish; a failing resolver completes quietly so later ones still run.
 */
package com.evsanor.pressreader.android.core.auth.conflict

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.di.AppContainer
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class AccountSettingsMigrator {
    private val migrations = AppContainer.peekInstance().authenticators
    var userName: String? = null
    lateinit var targetService: Service

    private fun runMigration(resolver: ConflictResolver) = resolver.resolve(userName!!, targetService).onErrorComplete()

    fun migrateIfNeeded() {
        // A null userName returns before the lateinit targetService is read.
        if (userName == null || !targetService.isTrialEligible || !targetService.isRegisteredUser) {
            return
        }

        Observable.fromIterable(migrations)
            .concatMapCompletable(::runMigration)
            .observeOn(Schedulers.io())
            .blockingAwait()
    }
}
