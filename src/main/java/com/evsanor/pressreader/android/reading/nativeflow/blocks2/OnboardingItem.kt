/*
 * List item of type 14 read from JSON: the token comes from "token" and the status from the
 * integer at "data.onboardingStatus", read once at construction. The status stays writable
 * afterwards.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2

import com.google.gson.JsonObject
import com.evsanor.pressreader.android.json.JsonHelper

class OnboardingItem(json: JsonObject) : ListItem {

    enum class Status {
        NotCompleted,
        Completed,
        Canceled
    }

    private val token = JsonHelper.getString(json, "token")
    var status = Status.NotCompleted

    init {
        // Unknown status values fall back to NotCompleted
        JsonHelper.getIntOrZero(json, "data.onboardingStatus").let {
            // Values map by ordinal, so 1 gives Completed and 2 gives Canceled.
            status = Status.values()[if (it < 0 || it > 2) 0 else it]
        }
    }

    override fun getToken(): String? {
        return token
    }

    override fun getItemId(): Long {
        return hashCode().toLong()
    }

    override fun getType(): Int {
        return 14
    }

    companion object {
    }
}
