/*
 * Reads a registration field's current value as a string from its widget, found under a given root
 * view by the field's id; captureValue stores that string as the field's defaultValue. The format
 * depends on the widget type and, for spinners, on whether the id is a country, an ordinal choice
 * or something else.
 */
package com.evsanor.pressreader.android.registration.fields;

import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.accounts.payment.view.EditTextSpinner;
import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.registration.RegistrationField;

import org.w3c.dom.Element;

import java.util.Locale;

public class FormFieldReader extends RegistrationField {
    public FormFieldReader(Element element) {
        super(element);
    }

    public void captureValue(View view) {
        this.defaultValue = extractValue(view);
    }

    public String extractValue(View view) {
        View fieldView = view.findViewById(this.id);
        if (fieldView instanceof EditText) {
            // The password confirmation is never read, so it yields null.
            if (this.id == ViewIds.password_confirmation) {
                return null;
            }
            return ((EditText) fieldView).getText().toString();
        } else if (fieldView instanceof Spinner) {
            // Country entries give the name, a semicolon and the upper-case ISO code; a country
            // named Foo with code "fo" gives "Foo;FO". Locale.US keeps the upper-casing
            // independent of the device language.
            if (this.id == ViewIds.country || this.id == ViewIds.residence_country) {
                CountryInfo countryInfo = (CountryInfo) ((Spinner) fieldView).getSelectedItem();
                StringBuilder sb = new StringBuilder();
                sb.append(countryInfo.getName());
                sb.append(";");
                sb.append(countryInfo.getIsoCode().toUpperCase(Locale.US));
                return sb.toString();
            } else if (this.id != ViewIds.ordinal_choice) {
                return ((Spinner) fieldView).getSelectedItem().toString();
            } else {
                // Ordinal choices are one-based and come from the selected item id, so an item
                // with id 2 gives "3".
                return String.valueOf(((int) ((Spinner) fieldView).getSelectedItemId()) + 1);
            }
        } else if (fieldView instanceof EditTextSpinner) {
            if (this.id == ViewIds.country || this.id == ViewIds.residence_country) {
                CountryInfo countryInfo = (CountryInfo) ((EditTextSpinner) fieldView).getSelectedItem();
                StringBuilder sb = new StringBuilder();
                sb.append(countryInfo.getName());
                sb.append(";");
                sb.append(countryInfo.getIsoCode().toUpperCase(Locale.US));
                return sb.toString();
            } else if (this.id == ViewIds.ordinal_choice) {
                // Here the one-based number comes from the selected position, so the third entry
                // gives "3".
                return String.valueOf(((EditTextSpinner) fieldView).getSelectedItemPosition() + 1);
            } else {
                return ((EditTextSpinner) fieldView).getSelectedItem().toString();
            }
        } else if (fieldView instanceof CheckBox) {
            if (((CheckBox) fieldView).isChecked()) {
                return "1";
            }
            return "0";
        } else if (fieldView instanceof RadioGroup) {
            View checked = view.findViewById(((RadioGroup) fieldView).getCheckedRadioButtonId());
            // The value is the tag of the checked button, or null when no checked button is found
            // under the root.
            return checked != null ? (String) checked.getTag() : null;
        } else {
            // Any other widget, or no view with this id, yields null.
            if (!(fieldView instanceof DatePicker)) {
                return null;
            }
            DatePicker datePicker = (DatePicker) fieldView;
            // DatePicker months are zero-based, hence the plus one; the parts are not zero-padded,
            // so single-digit months and days stay one digit.
            return String.format("%s-%s-%s", new Object[]{Integer.valueOf(datePicker.getYear()), Integer.valueOf(datePicker.getMonth() + 1), Integer.valueOf(datePicker.getDayOfMonth())});
        }
    }
}
