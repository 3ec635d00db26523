/*
 * Persists the night-edition publication list as one JSON string under "data" in a private
 * SharedPreferences file, using Moshi with a List-of-Publication type. load passes the parsed list
 * to the callback only when stored text exists and parses to non-null. save overwrites the value
 * each time.
 */
package com.evsanor.pressreader.android.core.catalog

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType

class NightEditionStorage(private val context: Context) {

    val listType: ParameterizedType = Types.newParameterizedType(List::class.java, CustomCatalogXmlLoader.Publication::class.java)

    fun load(func:(publication: List<CustomCatalogXmlLoader.Publication>) -> Unit) {
        val sp = context.getSharedPreferences("NightEditionStorage", Context.MODE_PRIVATE)
        val json = sp.getString("data", null)
        json?.let {
            val adapter = Moshi.Builder().build().adapter<List<CustomCatalogXmlLoader.Publication>>(listType)
            // Malformed stored JSON makes fromJson throw, and the exception reaches the caller.
            val publications = adapter.fromJson(json)
            publications?.let { func(it) }
        }
    }

    fun save(data: List<CustomCatalogXmlLoader.Publication>) {
        val sp = context.getSharedPreferences("NightEditionStorage", Context.MODE_PRIVATE)
        val editor = sp.edit()
        val adapter = Moshi.Builder().build().adapter<List<CustomCatalogXmlLoader.Publication>>(listType)
        editor.putString("data", adapter.toJson(data))
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

}
