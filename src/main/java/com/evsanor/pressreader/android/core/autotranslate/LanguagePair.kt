/*
 * Value type for one source-to-target language code pair, compared by both codes and written as
 * from-to.
 */
package com.evsanor.pressreader.android.core.autotranslate

class LanguagePair(val from: String, val to: String) {

    override fun toString(): String = "$from-$to"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LanguagePair) return false

        if (from != other.from) return false
        if (to != other.to) return false

        return true
    }

    override fun hashCode(): Int {
        var result = from.hashCode()
        result = 31 * result + to.hashCode()
        return result
    }

    companion object {

        /**
         * Splits on every hyphen, so en-fr gives from en and to fr, while a code that itself holds
         * a hyphen, as in a-b-c, gives null.
         */
        fun parse(s: String): LanguagePair? = s.split('-').let { if (it.size == 2) LanguagePair(it[0], it[1]) else null }
    }
}
