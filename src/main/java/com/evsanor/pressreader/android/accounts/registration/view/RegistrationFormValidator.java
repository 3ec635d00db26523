/*
 * Validates registration and payment forms, fills the country and card expiry pickers, and turns
 * field configs into a RegistrationFieldMap. validateForm walks the field views in list order and
 * remembers the email, password, confirmation and card type views as it meets them, so checks that
 * depend on them only start once those views have been passed. Card type must therefore come
 * before card number in the list. Every error is shown or cleared through setFieldError, which
 * picks the display that matches how the EditText is wrapped.
 */
package com.evsanor.pressreader.android.accounts.registration.view;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.evsanor.pressreader.android.accounts.payment.view.EditTextSpinner;
import com.evsanor.pressreader.android.accounts.payment.view.LabeledEditTextLayout;
import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.registration.RegistrationConfig;
import com.evsanor.pressreader.android.registration.RegistrationField;
import com.evsanor.pressreader.android.registration.RegistrationFieldMap;
import com.evsanor.pressreader.android.resids.AuthStrings;
import com.evsanor.pressreader.android.resids.ViewIds;
import com.evsanor.pressreader.android.registration.fields.FormFieldReader;
import com.evsanor.pressreader.android.util.Values;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

public class RegistrationFormValidator {
    /**
     * Fails only when the card type is one of the six known names and its pattern does not match;
     * an unknown or null type passes. The '#' and '*' characters are accepted in place of digits
     * in the middle of the number, for masked input. For example, Visa "4111111111111111" is '4',
     * then 12 characters, then the optional 3 digits, which is 16 in all; 13 characters also pass.
     */
    private boolean validateCardNumber(String cardType, String number) {
        if ("Visa".equals(cardType) && !Pattern.matches("^4[0-9#*]{12}(?:[0-9]{3})?$", number)) {
            return false;
        }
        if ("MasterCard".equals(cardType) && !Pattern.matches("^5[1-5][0-9#*]{14}$", number)) {
            return false;
        }
        if ("Amex".equals(cardType) && !Pattern.matches("^3[47][0-9#*]{13}$", number)) {
            return false;
        }
        if ("Diners Club".equals(cardType) && !Pattern.matches("^3(?:0[0-5]|[68][0-9#*])[0-9#*]{11}$", number)) {
            return false;
        }
        if ("Discover".equals(cardType) && !Pattern.matches("^6(?:011|5[0-9]{2})[0-9#*]{12}$", number)) {
            return false;
        }
        if ("JCB".equals(cardType) && !Pattern.matches("^(?:2131|1800|35\\d{3})[0-9#*]{11}$", number)) {
            return false;
        }
        return true;
    }

    /**
     * The layout id must resolve to either an EditText or a LabeledEditTextLayout. An empty value
     * counts as an error only while the text view is visible, so hidden fields always pass. An
     * errorCode of 0 selects the generic "field required" message; otherwise it is used as the
     * string resource id.
     */
    private boolean validateField(Activity activity, View view, int fieldLayoutId, int errorCode) {
        EditText text;
        View v = view.findViewById(fieldLayoutId);
        if (v instanceof EditText) {
            text = (EditText)v;
        } else {
            text = ((LabeledEditTextLayout)v).getTextView();
        }
        String value = text.getText().toString();

        if (text.getVisibility() == View.VISIBLE && TextUtils.isEmpty(value)) {
            text.requestFocus();
            setFieldError(text, errorCode == 0 ? activity.getString(AuthStrings.fieldRequired) : activity.getString(errorCode));
            return false;
        }
        setFieldError(text, null);
        return true;
    }

    /**
     * Compares exact text, so case or whitespace differences count as a mismatch. The error and
     * focus go to the confirmation field, not the password field.
     */
    private boolean validatePasswordMatch(Activity activity, EditText passwEdit, EditText confEdit) {
        if (!passwEdit.getText().toString().equals(confEdit.getText().toString())) {
            confEdit.requestFocus();
            setFieldError(confEdit, activity.getString(AuthStrings.passwordsDoNotMatch));
            return false;
        }
        setFieldError(confEdit, null);
        return true;
    }

    /**
     * Copies every entry under the same key; FormFieldReader values are stored as
     * RegistrationField.
     */
    public SparseArray<RegistrationField> convertConfigs(SparseArray<FormFieldReader> registrationFields) {
        SparseArray<RegistrationField> registrationFieldSparseArray = new SparseArray<>(registrationFields.size());
        for (int i = 0; i < registrationFields.size(); ++i) {
            registrationFieldSparseArray.put(registrationFields.keyAt(i), registrationFields.get(registrationFields.keyAt(i)));
        }
        return registrationFieldSparseArray;
    }

    /**
     * Only fields whose default value is non-empty are included, for example those filled by
     * RegistrationFieldHelper.fillFields. Each entry carries the field id, its value and its
     * default value.
     */
    public RegistrationFieldMap buildRegistration(SparseArray<FormFieldReader> registrationFields) {
        RegistrationFieldMap registration = new RegistrationFieldMap();
        for (int i = 0; i < registrationFields.size(); i++) {
            RegistrationField field = registrationFields.valueAt(i);
            if (!Values.isEmpty(field.getDefaultValue())) {
                registration.putField(field.getId(),field.getValue(), field.getDefaultValue() );
            }
        }
        return registration;
    }

    /**
     * Does nothing when the view is missing, or when it is a Spinner that already has an adapter,
     * so repeated calls keep the current selection. Any non-Spinner view is treated as an
     * EditTextSpinner.
     */
    public void populateSpinner(Activity activity, View view, int fieldId) {
        View editText = view.findViewById(fieldId);
        if (editText == null) {
            return;
        }
        boolean isSpinner = editText instanceof Spinner;
        if (isSpinner) {
            Spinner countryCombo = view.findViewById(fieldId);
            if (countryCombo.getAdapter() != null) {
                return;
            }
        }
        final List<CountryInfo> countries = RegistrationConfig.getCountries();
        // Spinners use the spinner item layout; the EditTextSpinner path uses a plain list item
        // layout.
        ArrayAdapter<CountryInfo> adapter = new ArrayAdapter<CountryInfo>(activity, isSpinner ? android.R.layout.simple_spinner_item : android.R.layout.simple_list_item_1, countries) {
            @Override
            public CountryInfo getItem(int position) {
                return countries.get(position);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View result = super.getDropDownView(position, convertView, parent);
                TextView textView = result.findViewById(android.R.id.text1);

                // Shows the country name, cut with an ellipsis at the end, rather than the default
                // text of the item.
                textView.setText(getItem(position).getName());
                textView.setEllipsize(TextUtils.TruncateAt.END);
                return result;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View result = super.getView(position, convertView, parent);
                TextView textView = result.findViewById(android.R.id.text1);

                textView.setText(getItem(position).getName());
                textView.setEllipsize(TextUtils.TruncateAt.END);
                return result;
            }
        };
        if (isSpinner) {
            // The drop-down layout is set only for real Spinners; EditTextSpinner receives the
            // list of countries directly.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner) editText).setAdapter(adapter);
        } else {
            ((EditTextSpinner)editText).setAdapter(adapter, countries);
        }
    }

    public void populateDateSpinners(Activity activity, View view) {
        // With -1 for the year, no year matches, so the first entry, the current year, is
        // selected.
        populateExpiry(activity, view, -1, -1);
    }

    /**
     * Offers 30 years, from the current year through current year + 29. posY becomes the index of
     * currentY, or stays 0 if currentY is outside that range; if currentY is the current year + 2,
     * posY is 2. Months are the strings "01" to "12". currentM is 1-based, so 3 selects index 2,
     * which is "03".
     */
    public void populateExpiry(Activity activity, View view, int currentY, int currentM) {
        ArrayList<Integer> years = new ArrayList<Integer>();

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int pos = 0;
        int posY = 0;
        for (int i = currentYear; i < currentYear + 30; i++) {
            years.add(i);
            if (i == currentY) {
                posY = pos;
            }
            pos ++;
        }
        ArrayList<String> months = new ArrayList<String>();
        for (int i = 1; i < 13; i++) {
            months.add(String.format("%02d", i));
        }
        View yearEdit = view.findViewById(ViewIds.expiryYear);

        if (yearEdit instanceof Spinner) {
            Spinner yearSpinner = (Spinner)yearEdit;

            ArrayAdapter<Integer> adpYear = new ArrayAdapter<Integer>(activity, android.R.layout.simple_spinner_item, years);
            adpYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            yearSpinner.setAdapter(adpYear);
            yearSpinner.setSelection(posY);
        } else {
            EditTextSpinner yearSpinner = (EditTextSpinner)yearEdit;
            yearSpinner.setItems(years);
            yearSpinner.setSelection(posY);
        }
        View monthEdit = view.findViewById(ViewIds.expiryMonth);
        if (monthEdit instanceof Spinner) {
            Spinner monthSpinner = (Spinner) monthEdit;
            ArrayAdapter<String> adpMonth = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, months);
            adpMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            monthSpinner.setAdapter(adpMonth);
            monthSpinner.setSelection(currentM - 1);
        } else {
            EditTextSpinner monthSpinner = (EditTextSpinner)monthEdit;
            monthSpinner.setItems(months);
            monthSpinner.setSelection(currentM - 1);
        }
    }

    /**
     * Uses the same patterns as validateCardNumber, so the two must be changed together. The first
     * match in this order wins, and null means no known type.
     */
    public String detectCardType(String number) {
        if (Pattern.matches("^4[0-9#*]{12}(?:[0-9]{3})?$", number)) {
            return "Visa";
        }
        if (Pattern.matches("^5[1-5][0-9#*]{14}$", number)) {
            return "MasterCard";
        }
        if (Pattern.matches("^3[47][0-9#*]{13}$", number)) {
            return "Amex";
        }
        if (Pattern.matches("^3(?:0[0-5]|[68][0-9#*])[0-9#*]{11}$", number)) {
            return "Diners Club";
        }
        if (Pattern.matches("^6(?:011|5[0-9]{2})[0-9#*]{12}$", number)) {
            return "Discover";
        }
        if (Pattern.matches("^(?:2131|1800|35\\d{3})[0-9#*]{11}$", number)) {
            return "JCB";
        }
        return null;
    }

    /**
     * A TextInputLayout parent shows the error below the field, a LabeledEditTextLayout
     * grandparent uses its own error display, and otherwise the EditText's own error is set.
     * Passing null clears the error. The EditText must have a parent.
     */
    public void setFieldError(EditText editText, String errorText) {
        ViewParent parent = editText.getParent();
        if (parent instanceof TextInputLayout) {
            ((TextInputLayout)editText.getParent()).setErrorEnabled(true);
            ((TextInputLayout)editText.getParent()).setError(errorText);
        } else {
            if (parent.getParent() != null && parent.getParent() instanceof LabeledEditTextLayout) {
                ((LabeledEditTextLayout)parent.getParent()).setError(errorText);
            } else {
                editText.setError(errorText);
            }
        }
    }

    public boolean validateForm(Activity activity, View view, ArrayList<View> fields, SparseArray<FormFieldReader> registrationFields) {
        EditText emailEdit = null;
        EditText passwEdit = null;
        EditText confEdit = null;
        boolean formValid = true;
        String cardType = null;

        for (View field :
                fields) {
            int id = field.getId();
            // Views without a config entry are skipped entirely, including their required, expiry
            // and card checks.
            RegistrationField registrationField = registrationFields.get(id);
            if (registrationField == null) {
                continue;
            }

            if (id == ViewIds.password) {
                passwEdit = view.findViewById(ViewIds.password);
            } else if (id == ViewIds.passwordConfirm) {
                confEdit = view.findViewById(ViewIds.passwordConfirm);
            } else if (id == ViewIds.email) {
                emailEdit = view.findViewById(ViewIds.email);
            } else if (id == ViewIds.cardType) {
                Spinner cardTypeCombo = view.findViewById(ViewIds.cardType);
                // The card type spinner's items must be Strings for this cast to succeed.
                cardType = (String) cardTypeCombo.getSelectedItem();
            } else if (id == ViewIds.expiryMonth) {
                // The expiry check runs when the month field is reached. The year is parsed from
                // the text of the selected item.
                View view1 = view.findViewById(ViewIds.expiryYear);
                int idY;
                if (view1 instanceof Spinner) {
                    idY = Integer.parseInt(((Spinner) view1).getSelectedItem().toString());
                } else {
                    idY = Integer.parseInt(((EditTextSpinner) view1).getSelectedItem().toString());
                }
                View view2 = view.findViewById(ViewIds.expiryMonth);
                int idM;
                if (view2 instanceof Spinner) {
                    // With an ArrayAdapter the item id equals the position, so idM is 0-based, as
                    // is Calendar.MONTH. Selecting "03" gives idM 2, and March is also 2. A card
                    // is expired only when the current month is later than idM, so a card that
                    // expires this month still passes.
                    idM = (int) ((Spinner) view2).getSelectedItemId();
                } else {
                    idM = ((EditTextSpinner) view2).getSelectedItemPosition();
                }

                Calendar now = Calendar.getInstance();

                // The expired message goes into the inline error view when the layout has one;
                // otherwise a dialog is shown.
                View errorView = view.findViewById(ViewIds.expiryError);
                if (now.get(Calendar.YEAR) > idY || (now.get(Calendar.YEAR) == idY && now.get(Calendar.MONTH) > idM)) {
                    if (errorView != null) {
                        ((TextView)errorView).setText(AuthStrings.cardExpired);
                    } else {
                        AppContainer.peekInstance().getCacheProvider().createMessageDialog(activity, AppContainer.peekInstance().getAppContext().getString(AuthStrings.errorTitle)
                                ,AppContainer.peekInstance().getAppContext().getString(AuthStrings.cardExpired)
                        ).show();
                    }
                    formValid = false;
                } else {
                    if (errorView != null) {
                        ((TextView)errorView).setText(null);
                    }
                }
            }

            // Runs for every configured field, including the special ones handled above.
            int errorCode = registrationField.getErrorCode();
            if (registrationField.isRequired() && !validateField(activity, view, id, errorCode)) {
                formValid = false;
            }
            if (emailEdit != null && !Pattern.matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+", emailEdit.getText().toString())) {
                emailEdit.requestFocus();
                setFieldError(emailEdit, activity.getString(AuthStrings.invalidEmail));
                formValid = false;
            } else if (emailEdit != null) {
                setFieldError(emailEdit, null);
            }
            // Starts only after both password views have been passed in the list, and then repeats
            // on each later iteration.
            if (passwEdit != null && confEdit != null && !validatePasswordMatch(activity, passwEdit, confEdit)) {
                formValid = false;
            }
            // Checked only when the card number view is reached after a card type has been read,
            // so a card type placed later in the list skips this check.
            if (id == ViewIds.cardNumber && cardType != null) {
                EditText cardNumber = view.findViewById(ViewIds.cardNumber);
                if (!validateCardNumber(cardType, cardNumber.getText().toString())) {
                    view.findViewById(ViewIds.cardNumber).requestFocus();
                    setFieldError(cardNumber, activity.getString(AuthStrings.invalidCardNumber));
                    formValid = false;
                } else {
                    setFieldError(cardNumber, null);
                }
            }
        }
        return formValid;
    }

    /**
     * Ids with no view in the layout are dropped. The order of ids sets the order of validation,
     * which matters for card type before card number.
     */
    public boolean validateFields(Activity activity, View view, int[] ids, SparseArray<FormFieldReader> registrationFields) {
        ArrayList<View> fields = new ArrayList<>();
        for (int id :
                ids) {
            View field = view.findViewById(id);
            if (field != null) {
                fields.add(field);
            }
        }
        return validateForm(activity, view, fields, registrationFields);
    }
}
