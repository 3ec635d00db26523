package com.evsanor.pressreader.android.core.catalog.books.drm.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LicenseMoshiDateAdapter : JsonAdapter<Date>() {

    companion object

    /**
     * SimpleDateFormat keeps state between calls, so every parse below is synchronized on it. Day
     * and month names are read in English, as Date.toString writes them.
     */
    private val dateFormat = SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US)

    override fun fromJson(reader: JsonReader): Date? =
        try {
            val dateString = reader.nextString()
            synchronized(dateFormat) {
                dateFormat.parse(dateString)
            }
        } catch (e: JsonDataException) {
            reader.skipValue()
            null
        } catch (e: Exception) {
            // Any read or parse failure yields null rather than an exception.
            null
        }

    override fun toJson(writer: JsonWriter, value: Date?) {
        if (value != null) {
            writer.value(value.toString())
        }
    }
}
