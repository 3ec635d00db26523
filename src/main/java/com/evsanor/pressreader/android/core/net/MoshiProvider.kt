/*
 * Holds one shared Moshi instance. FeaturedContent JSON picks its subclass, Publication or
 * Document, from the type field. The polymorphic factory is added before the reflective Kotlin
 * factory, so Moshi consults it first, and Date values go through MoshiDateAdapter with null
 * passed through.
 */
package com.evsanor.pressreader.android.core.net

import com.evsanor.pressreader.android.core.utils.MoshiDateAdapter
import com.evsanor.pressreader.android.publications.model.FeaturedContent
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date

object MoshiProvider {
    @JvmStatic
    val moshi: Moshi = Moshi.Builder()
        .add(PolymorphicJsonAdapterFactory.of(FeaturedContent::class.java, "type")
            .withSubtype(FeaturedContent.FeaturedContentPublication::class.java, "Publication")
            .withSubtype(FeaturedContent.FeaturedContentDocument::class.java, "Document")
        )
        .add(KotlinJsonAdapterFactory())
        .add(Date::class.java, MoshiDateAdapter().nullSafe())
        .build()
}
