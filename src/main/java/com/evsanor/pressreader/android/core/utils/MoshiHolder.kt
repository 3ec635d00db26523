/*
 * Shares two Moshi instances, built once on first access, that use reflective Kotlin adapters and
 * differ only in their Date adapter. nullSafe makes a JSON null read and write as a null Date
 * without reaching either adapter.
 */
package com.evsanor.pressreader.android.core.utils

import com.evsanor.pressreader.android.core.catalog.books.drm.model.LicenseMoshiDateAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date

object MoshiHolder {

    val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .add(Date::class.java, MoshiDateAdapter().nullSafe())
        .build()

    val licenseMoshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .add(Date::class.java, LicenseMoshiDateAdapter().nullSafe())
        .build()
}
