/*
 * Holds a successful activation as an XmlNode. Equality and hash code depend only on that node, so
 * two successes are equal exactly when their nodes are.
 */
package com.evsanor.pressreader.android.network.activation

import com.evsanor.pressreader.android.util.xml.XmlNode

class ActivationSuccess(val xml: XmlNode) : ActivationResult() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActivationSuccess) return false

        if (xml != other.xml) return false

        return true
    }

    override fun hashCode(): Int {
        return xml.hashCode()
    }

    override fun toString(): String {
        return "Success(xml=$xml)"
    }
}
