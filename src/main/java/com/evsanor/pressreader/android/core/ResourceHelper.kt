/*
 * Thin wrapper that reads booleans, integers, strings and resource identifiers from the context's
 * resources.
 */
package com.evsanor.pressreader.android.core

import android.content.Context

class ResourceHelper(private val context: Context) {
    fun getBoolean2(id: Int): Boolean {
        return context.resources.getBoolean(id)
    }

    fun getInteger2(id: Int): Int {
        return context.resources.getInteger(id)
    }

    /**
     * Takes the type first but passes the name first to getIdentifier, looking in this app's
     * package; Android returns 0 when nothing matches.
     */
    fun getIdentifier2(type: String, identifier: String): Int {
        return context.resources.getIdentifier(identifier, type, context.packageName)
    }

    fun getString(id: Int): String {
        return context.getString(id)
    }
}
