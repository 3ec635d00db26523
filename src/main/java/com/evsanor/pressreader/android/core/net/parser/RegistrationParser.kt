/*
 * Builds the registration form fields. It loads the default field set and then the app's
 * registration_config resource into one SparseArray, then fills each field's default from the
 * response and returns the array. Steps apply in order, so the account-status names set after the
 * generic pass replace anything that pass found for first name, last name and user name.
 */
package com.evsanor.pressreader.android.core.net.parser

import android.util.SparseArray
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.registration.RegistrationConfig
import com.evsanor.pressreader.android.registration.RegistrationField
import com.evsanor.pressreader.android.util.xml.XmlNode

class RegistrationParser : ResponseParser<SparseArray<RegistrationField>> {

    override fun parse(xmlNode: XmlNode): SparseArray<RegistrationField> {
        val config = SparseArray<RegistrationField>().apply {
            // always load defaults as a reference
            RegistrationConfig.loadFields(this, R.raw.registration_fields)

            // load app specific fields
            val context = AppContainer.peekInstance().appContext
            // getIdentifier looks the resource up by name at run time and returns 0 when the app
            // has no registration_config.
            val resource = context.resources.getIdentifier(
                "registration_config",
                "raw",
                context.packageName
            )
            RegistrationConfig.loadFields(this, resource)
        }

        for (i in 0 until config.size()) {
            val field = config.valueAt(i)
            // A field takes the text of the child element named by its value.
            xmlNode.getChild(field.value)?.let {
                field.defaultValue = it.text
            }
        }
        xmlNode.getChild("account-status").let {
            config[ViewIds.first_name]?.defaultValue = it.attributes["first-name"]
            config[ViewIds.last_name]?.defaultValue = it.attributes["last-name"]
            config[ViewIds.user_name]?.defaultValue = it.attributes["user-name"]
        }
        val personalCountry = xmlNode.getChild("personal-country-code")?.text
        val defaultCountry = xmlNode.getChild("country-code")?.text
        config[ViewIds.country]?.let {
            val initialValue: String? = it.defaultValue
            // A country code is appended only when the field already has a non-empty default, and
            // country-code is used unless empty: default "US", an empty country-code and personal
            // "CA" give "US;CA".
            if (initialValue?.isNotEmpty() == true) {
                it.defaultValue =
                    it.defaultValue + ";" + (if (!defaultCountry.isNullOrEmpty()) defaultCountry else personalCountry)
            }
        }

        return config
    }

}
