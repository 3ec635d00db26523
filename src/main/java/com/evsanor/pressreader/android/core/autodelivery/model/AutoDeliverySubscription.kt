/*
 * Holds one auto-delivery subscription as six read-only fields, with value equality, a matching
 * hash and a readable string form, so two instances with the same field values count as equal.
 */
package com.evsanor.pressreader.android.core.autodelivery.model

class AutoDeliverySubscription(
    val id: Long,
    val serviceName: String,
    val cid: String,
    val title: String,
    val country: String,
    val language: String
) {
    /**
     * Returns the title unchanged; the view model sorts lists by this key, so changing it changes
     * the on-screen order.
     */
    val titleKey: String
        get() = title

    /**
     * Compares all six fields, including id, so two entries that share an id but differ in any
     * other field are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AutoDeliverySubscription) return false

        if (id != other.id) return false
        if (serviceName != other.serviceName) return false
        if (cid != other.cid) return false
        if (title != other.title) return false
        if (country != other.country) return false
        if (language != other.language) return false

        return true
    }

    /**
     * Folds the same six fields that equals compares using the 31-multiplier pattern, so equal
     * objects always produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + serviceName.hashCode()
        result = 31 * result + cid.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + country.hashCode()
        result = 31 * result + language.hashCode()
        return result
    }

    override fun toString(): String {
        return "AutoDeliverySubscription(" +
                "id=$id, " +
                "serviceName=$serviceName, " +
                "cid=$cid, " +
                "title=$title, " +
                "country=$country, " +
                "language=$language)"
    }
}
