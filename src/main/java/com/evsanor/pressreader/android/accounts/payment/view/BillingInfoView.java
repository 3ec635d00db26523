/*
 * Presents the billing form (card holder, card number, CVV, expiry, address and country) inside an
 * inflated layout and fills it from saved BillingInfoUiData. bind must run after construction and
 * before attachValidators or submit, since it stores uiData and, when stored card data exists,
 * sets the card field references that clearFieldListeners and clearMaskedFields use. A stored card
 * number is shown masked. The first edit of the holder name, a month or year pick, or focus on the
 * card or CVV layout wipes the masked values so they must be typed again. attachValidators hands
 * field values to the shared FormFieldReader array, and submit checks the card type before passing
 * full validation to RegistrationFormValidator.
 */
package com.evsanor.pressreader.android.accounts.payment.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.accounts.registration.view.RegistrationFieldHelper;
import com.evsanor.pressreader.android.accounts.registration.view.RegistrationFormValidator;
import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.registration.BillingInfoUiData;
import com.evsanor.pressreader.android.registration.RegistrationConfig;
import com.evsanor.pressreader.android.registration.Subscription;
import com.evsanor.pressreader.android.registration.fields.FormFieldReader;
import com.evsanor.pressreader.android.resids.AuthConstants;
import com.evsanor.pressreader.android.resids.AuthStrings;
import com.evsanor.pressreader.android.resids.LayoutIds;
import com.evsanor.pressreader.android.resids.ResIdBlockF;
import com.evsanor.pressreader.android.resids.Styleable;
import com.evsanor.pressreader.android.util.Values;

import java.util.List;

public class BillingInfoView extends LinearLayout {

    /**
     * Saved form values keyed by field view id, or null when bind received none; bind rewrites the
     * card entries to their masked form before storing it here.
     */
    private BillingInfoUiData uiData;
    /**
     * Inner EditTexts of the card number and CVV layouts; bind assigns them only when stored card
     * data exists, and clearMaskedFields reads them.
     */
    private TextView cardNumberText;
    private TextView cvvText;
    private View rootView;
    /**
     * Layouts whose focus listeners arm the masked-value reset; clearFieldListeners removes those
     * listeners again.
     */
    private LabeledEditTextLayout cardNumberLayout;
    private LabeledEditTextLayout cvvLayout;

    /**
     * Receives taps on the close button wired in bind; the button is hidden in compact mode.
     */
    public interface OnCloseListener {
        void onClose();
    }

    public BillingInfoView(Context context) {
        super(context);
        initView(context, null);
    }

    public BillingInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public BillingInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }
    /**
     * Shared by all constructors: reads the compact style flag, inflates the layout into this view
     * and records a screen view. In compact mode the content padding is removed and the close
     * button is hidden, so the close callback cannot be reached from the form.
     */
    private void initView(Context context, AttributeSet attrs) {
        boolean isCompact = false;
        if (attrs != null) {
            TypedArray styles = context.obtainStyledAttributes(attrs, Styleable.BillingInfoView);
            isCompact = styles.getBoolean(Styleable.compact, false);
            styles.recycle();
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.billingInfo, this);

        // The form container that the validator and field helpers search for field ids.
        rootView = findViewById(ResIdBlockF.billingInfoForm);
        if (isCompact) {
            View view = findViewById(ResIdBlockF.billingInfoContent);
            if (view != null) {
                view.setPadding(0, 0, 0, 0);
            }
            findViewById(ResIdBlockF.billingInfoClose).setVisibility(View.GONE);
        }

        AppContainer.peekInstance().getTaskExecutor().setLocalizedSlashText((TextView)findViewById(ResIdBlockF.countryLabel));

        AppContainer.peekInstance().getPermissionsAdapter().trackScreen("/pressreader/payment/billing_info");
    }

    /**
     * Fades the label from the normal to the focused label color on gaining focus and back on
     * losing it, over 500 ms.
     */
    private void animateTextColor(boolean hasFocus, TextView textView) {
        int fromColor = getResources().getColor(AuthConstants.labelColor);
        int toColor = getResources().getColor(AuthConstants.labelFocusedColor);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), hasFocus? fromColor : toColor, hasFocus ? toColor : fromColor);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (int) animator.getAnimatedValue();
                textView.setTextColor(value);
            }
        });
        colorAnimation.setDuration(500);
        colorAnimation.start();
    }

    /**
     * Detaches both reset listeners so the wipe happens once, then posts clearMaskedFields to run
     * after the current focus or input event finishes. Requires bind to have set the card layouts.
     */
    private void clearFieldListeners() {
        cardNumberLayout.setOnFocusChangeListener(null);
        cvvLayout.setOnFocusChangeListener(null);
        post(() -> clearMaskedFields());
    }

    /**
     * Clears only fields still holding a masked value (one containing an asterisk); anything the
     * user has already typed is kept.
     */
    private void clearMaskedFields() {
        if (cardNumberText.getText().toString().contains("*")) {
            cardNumberText.setText("");
        }
        if (cvvText.getText().toString().contains("*")) {
            cvvText.setText("");
        }
    }

    /**
     * When the given layout reports gaining focus, the masked card data is reset through
     * clearFieldListeners.
     */
    private void attachFocusReset(LabeledEditTextLayout view) {
        view.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    clearFieldListeners();
                }
            }
        });
    }

    /**
     * Copies the stored value for the field id into that layout's EditText; a missing entry gives
     * null, which a TextView shows as empty.
     */
    private void setTextValue(int id) {
        LabeledEditTextLayout textInputLayout = findViewById(id);
        EditText textView = textInputLayout.getTextView();
        textView.setText(uiData.values.get(id));
    }

    /**
     * Fills the form from uiData and wires focus, editor and close handling; formValidator
     * supplies the country list and expiry choices, and with no uiData the date spinners get
     * default entries instead. cardNumber keeps the unmasked stored value and later decides
     * whether the masked-value reset is armed.
     */
    public void bind(final Activity activity, final RegistrationFormValidator formValidator, BillingInfoUiData uiData, final Subscription subscription,
                     boolean isOnBoarding, final OnCloseListener listener) {
        String cardNumber = null;
        if (uiData != null) {
            cardNumber = uiData.values.get(ResIdBlockF.cardNumber);
            // Numbers of 16 or more characters are masked in place in uiData.values, which the
            // caller also holds: first four characters, eight asterisks, last four, so a
            // 19-character number becomes a 16-character masked string. The CVV becomes three
            // asterisks. Shorter numbers are shown as stored.
            if (cardNumber != null && cardNumber.length() >= 16) {
                uiData.values.put(ResIdBlockF.cardNumber, cardNumber.substring(0, 4) + "********" + cardNumber.substring(cardNumber.length() - 4, cardNumber.length()));
                uiData.values.put(ResIdBlockF.cardCvv, "***");
            }
            // During onboarding the CVV entry is dropped, so that field starts empty even after
            // masking.
            if (isOnBoarding) {
                uiData.values.remove(ResIdBlockF.cardCvv);
            }
        }
        this.uiData = uiData;

        formValidator.populateSpinner(activity, rootView, ResIdBlockF.countrySpinner);
        if (this.uiData != null) {
            setTextValue(ResIdBlockF.cardHolderName);
            setTextValue(ResIdBlockF.cardNumber);
            setTextValue(ResIdBlockF.cardCvv);
            setTextValue(ResIdBlockF.addressLine);
            setTextValue(ResIdBlockF.city);
            setTextValue(ResIdBlockF.province);
            setTextValue(ResIdBlockF.postalCode);
            // Missing or unparsable expiry year and month are passed as 0.
            formValidator.populateExpiry(activity, rootView, Values.parseIntOrDefault(this.uiData.values.get(ResIdBlockF.expiryYear), 0), Values.parseIntOrDefault(this.uiData.values.get(ResIdBlockF.expiryMonth), 0));
            // Select the stored country by ISO code or name
            String countryValue = RegistrationConfig.extractValue(this.uiData.values.get(ResIdBlockF.countrySpinner));
            List<CountryInfo> countries = RegistrationConfig.getCountries();
            // Matching ignores case and the first hit is selected; with no match the spinner keeps
            // the selection populateSpinner gave it.
            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).getIsoCode().equalsIgnoreCase(countryValue) || countries.get(i).getName().equalsIgnoreCase(countryValue)) {
                    EditTextSpinner countriesSpinner = rootView.findViewById(ResIdBlockF.countrySpinner);
                    countriesSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            formValidator.populateDateSpinners(activity, rootView);
        }

        // Postal code is not in this list, so no editor-action handler is attached to it here.
        int[] editFields = {ResIdBlockF.cardHolderName, ResIdBlockF.cardNumber, ResIdBlockF.cardCvv, ResIdBlockF.addressLine, ResIdBlockF.city, ResIdBlockF.province};
        for (int i = 0; i < editFields.length; i++) {
            final LabeledEditTextLayout textInputLayout = findViewById(editFields[i]);
            final int nextFocusId = textInputLayout.getNextFocusDownId();
            // -1 means the layout declared no nextFocusDown attribute. Any editor action on the
            // field moves focus to the declared next field, and returning false leaves the
            // action's default handling in place.
            if (nextFocusId != -1) {
                EditText editText = textInputLayout.getTextView();
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        final LabeledEditTextLayout nextEditText = findViewById(nextFocusId);
                        nextEditText.getTextView().requestFocus();
                        return false;
                    }
                });
            }
        }

        // EditTextSpinner forwards focus from its popup focus target and popup dismissal to this
        // listener, so the country label is highlighted while the list is open.
        rootView.findViewById(ResIdBlockF.countrySpinner).setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                animateTextColor(hasFocus, (TextView)rootView.findViewById(ResIdBlockF.countryLabel));
            }
        });

        // Month and year share one label, so both spinners animate it.
        final TextView expiryLabel = rootView.findViewById(ResIdBlockF.expiryLabel);
        rootView.findViewById(ResIdBlockF.expiryMonth).setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                animateTextColor(hasFocus, expiryLabel);
            }
        });
        rootView.findViewById(ResIdBlockF.expiryYear).setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                animateTextColor(hasFocus, expiryLabel);
            }
        });

        findViewById(ResIdBlockF.billingInfoClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        // Armed whenever stored card data was passed in, including numbers too short to be masked;
        // for those, clearMaskedFields finds no asterisk and changes nothing.
        if (cardNumber != null) {
            cardNumberLayout = findViewById(ResIdBlockF.cardNumber);
            cvvLayout = findViewById(ResIdBlockF.cardCvv);
            cardNumberText = cardNumberLayout.getTextView();
            cvvText = cvvLayout.getTextView();

            attachFocusReset(cardNumberLayout);
            // In onboarding the CVV is already empty, so focusing it needs no reset.
            if (!isOnBoarding) {
                attachFocusReset(cvvLayout);
            }
            TextView fullTextView = ((LabeledEditTextLayout)findViewById(ResIdBlockF.cardHolderName)).getTextView();
            final EditTextSpinner monthSpinner = findViewById(ResIdBlockF.expiryMonth);
            final EditTextSpinner yearSpinner = findViewById(ResIdBlockF.expiryYear);
            // The first change to the holder name removes this watcher and the month and year
            // listeners, then resets the card fields, so the reset runs once whichever trigger
            // fires first.
            fullTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    fullTextView.removeTextChangedListener(this);
                    yearSpinner.setOnSelectionListener(null);
                    monthSpinner.setOnSelectionListener(null);
                    clearFieldListeners();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Picking any month or year works the same way; EditTextSpinner calls this before
            // updating its selection.
            monthSpinner.setOnSelectionListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    yearSpinner.setOnSelectionListener(null);
                    monthSpinner.setOnSelectionListener(null);
                    clearFieldListeners();
                }
            });
            yearSpinner.setOnSelectionListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    yearSpinner.setOnSelectionListener(null);
                    monthSpinner.setOnSelectionListener(null);
                    clearFieldListeners();
                }
            });
        }

        // The subscription summary stays hidden unless a subscription is passed; the subscription
        // fills in the format template.
        if (subscription != null) {
            String subscriptionText = subscription.formatTemplate(getContext().getString(com.evsanor.pressreader.android.resids.AuthStrings.subscriptionFormat));
            TextView subscriptionTextView = findViewById(ResIdBlockF.subscriptionInfo);
            subscriptionTextView.setText(subscriptionText);
            subscriptionTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * Height of the content area; 0 before the view has been laid out.
     */
    public int getContentHeight() {
        return findViewById(ResIdBlockF.billingInfoContent).getHeight();
    }

    public String getViewTitle() {
        return getContext().getString(AuthStrings.billingInfoTitle);
    }

    /**
     * Loads the text fields into their FormFieldReader entries, then has the country, month and
     * year readers capture their spinner values. The array must hold readers for those three ids,
     * or get returns null.
     */
    public void attachValidators(SparseArray<FormFieldReader> sparseArray) {
        RegistrationFieldHelper.fillFields(sparseArray, rootView,
                ResIdBlockF.cardHolderName,
                ResIdBlockF.cardNumber,
                ResIdBlockF.cardCvv,
                ResIdBlockF.addressLine,
                ResIdBlockF.city,
                ResIdBlockF.province,
                ResIdBlockF.postalCode);
        sparseArray.get(ResIdBlockF.countrySpinner).captureValue(rootView);
        sparseArray.get(ResIdBlockF.expiryMonth).captureValue(rootView);
        sparseArray.get(ResIdBlockF.expiryYear).captureValue(rootView);
    }

    /**
     * Returns false without running the other validators when a non-empty card number matches no
     * card type, and shows the invalid-card error on that field. Dashes are stripped before
     * detection, so a number typed in groups is checked as plain digits. A recognized type is
     * stored as the card type reader's default value before full validation; an empty number skips
     * detection and is left to validateFields.
     */
    public boolean submit(Activity activity, SparseArray<FormFieldReader> sparseArray, RegistrationFormValidator validator) {
        String cardNumber = RegistrationFieldHelper.getFieldText(rootView, ResIdBlockF.cardNumber);
        if (!Values.isEmpty(cardNumber)) {
            String cardName = validator.detectCardType(cardNumber.replace("-", ""));
            if (cardName == null) {
                final EditText textView = ((LabeledEditTextLayout)findViewById(ResIdBlockF.cardNumber)).getTextView();
                validator.setFieldError(textView, activity.getString(AuthStrings.invalidCardNumber));
                return false;
            } else {
                sparseArray.get(ResIdBlockF.cardType).setDefaultValue(cardName);
            }
        }
        return validator.validateFields(activity, rootView, RegistrationConfig.layoutIds, sparseArray);
    }
}
