/*
 * Holds one form field's settings, built from an item element of a registration config XML: view
 * id, required flag, error string id, submission key, default value, the field it depends on, and
 * whether it counts as billing info. The Element constructor turns attribute names into resource
 * ids through Values.getResourceId and passes everything to init. init stores the settings,
 * records whether a default was given, and logs required fields that have no error string.
 */
package com.evsanor.pressreader.android.registration;

import com.evsanor.pressreader.android.util.Values;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;

import org.w3c.dom.Element;

public class RegistrationField {

    public int id;
    public int errorCode;
    /**
     * Holds the item's xml_id attribute, not user input; init's error log prints it.
     */
    public String value;
    public String name;
    public boolean required;
    /**
     * Set only by init when a non-null default arrives; setDefaultValue does not update it.
     */
    protected boolean hasDefault;
    public String defaultValue;

    public int dependsOnId;
    public boolean billingInfo;

    protected RegistrationField() {
    }

    protected void init(int id, String name, int errorCode, boolean required, String value, String defaultValue, int dependsOnId, boolean billingInfo) {
        this.id = id;
        this.name = name;
        this.errorCode = errorCode;
        this.required = required;
        this.value = value;
        if (defaultValue != null) {
            this.defaultValue = defaultValue;
            hasDefault = true;
        }

        this.dependsOnId = dependsOnId;
        this.billingInfo = billingInfo;

        // Logged rather than thrown, so a required field without an error string is still created.
        if (required && errorCode == 0) {
            Logger.error("RegistrationFieldData", "Unknown error code for " + value);
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return required;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public RegistrationField(Element elem) {
        String id = elem.getAttribute("layout_id");
        String dependsOn = elem.getAttribute("depends_on");
        // DOM getAttribute yields an empty string for a missing attribute, which parses as false,
        // so fields are required unless marked optional="true".
        boolean optional = Boolean.parseBoolean(elem.getAttribute("optional"));
        String errorStr = elem.getAttribute("error_str");
        String xmlKey = elem.getAttribute("xml_id");
        // For the same reason this is never null, so init sets hasDefault for every field built
        // from XML, with "" as the default when the attribute is absent.
        String defaultValue = elem.getAttribute("default_value");
        boolean billingInfo = Boolean.parseBoolean(elem.getAttribute("billing_info"));

        int fieldId = Values.getResourceId(AppContainer.peekInstance().getAppContext(), "id", id);
        // When billing_info is absent, billing status falls back to whether the resolved id is
        // among the supported field ids.
        init(
            fieldId,
            id,
            Values.getResourceId(AppContainer.peekInstance().getAppContext(), "string", errorStr),
            !optional,
            xmlKey,
            defaultValue,
            Values.getResourceId(AppContainer.peekInstance().getAppContext(), "id", dependsOn),
            !elem.hasAttribute("billing_info") ? RegistrationConfig.isFieldEnabled(fieldId) : billingInfo
        );
    }
}
