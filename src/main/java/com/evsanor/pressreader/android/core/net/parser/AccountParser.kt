/*
 * Builds a DisplayInfo from the attributes of the account-status element. First and last names go
 * through formatDisplayName, then user name, logon name, photo URL and registered country fill the
 * other fields, and a missing attribute arrives as null.
 */
package com.evsanor.pressreader.android.core.net.parser

import com.evsanor.pressreader.android.core.DisplayInfo
import com.evsanor.pressreader.android.util.xml.XmlNode

class AccountParser : ResponseParser<DisplayInfo> {
    override fun parse(xmlNode: XmlNode): DisplayInfo {
        return DisplayInfo().apply {
            xmlNode.getChild("account-status").let {
                formatDisplayName(
                    it.attributes["first-name"],
                    it.attributes["last-name"]
                )
                setDetail(it.attributes["user-name"])
                label = it.attributes["logon-name"]
                subtitle = it.attributes["profile-photo-url"]
                footer = it.attributes["user-registered-country"]
            }
        }
    }
}
