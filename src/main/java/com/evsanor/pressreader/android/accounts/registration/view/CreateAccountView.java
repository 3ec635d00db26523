/*
 * Sign-up form with two consent checkboxes, an optional select-all box, an expandable consent
 * details panel and a submit button that reports to a CreateAccountListener. The compact XML
 * attribute hides the header, footer and button so the form can be embedded; otherwise the view
 * looks up the current Service's region and, for US, pre-checks the consents and clicks the expand
 * arrow. The region may already be known or may arrive later through an Rx subscription held in
 * disposables, which is cleared when the view leaves the window. Change listeners keep select-all
 * and the two consent boxes in step.
 */
package com.evsanor.pressreader.android.accounts.registration.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.IssueAccessState;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.SubscriptionApi;
import com.evsanor.pressreader.android.core.utils.LinkMethodProvider;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.resids.AuthStrings;
import com.evsanor.pressreader.android.resids.AuthViewIds;
import com.evsanor.pressreader.android.resids.LayoutIds;
import com.evsanor.pressreader.android.resids.Styleable;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Locale;

public class CreateAccountView extends LinearLayout {

    protected CheckBox termsCheckBox;
    protected CheckBox privacyCheckBox;
    protected CheckBox selectAllCheckBox;
    /**
     * Holds the region lookup subscription; cleared on detach so no result reaches a detached
     * view.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    protected CreateAccountListener listener;

    /**
     * Set to true on the first change of the matching checkbox, whether checked or unchecked, and
     * only when a select-all box exists, because the listeners that set these flags are registered
     * only in that case.
     */
    private boolean termsAccepted;
    private boolean privacyAccepted;

    public CreateAccountView(Context context) {
        super(context);
        init(context, null);
    }

    public CreateAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CreateAccountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private String getString(int res) {
        return AppContainer.peekInstance().getAppContext().getString(res);
    }

    /**
     * Only the exact string "US" has any effect; null, "" or any other region leaves the form as
     * laid out. For US it checks both consents and select-all and clicks the arrow, which toggles
     * the details panel.
     */
    private void applyCountryDefaults(String country) {
        if ("US".equals(country)) {
            termsCheckBox.setChecked(true);
            privacyCheckBox.setChecked(true);
            if (selectAllCheckBox != null) {
                selectAllCheckBox.setChecked(true);
            }

            ImageView imageView = findViewById(AuthViewIds.consentExpandArrow);
            if (imageView != null) {
                imageView.performClick();
            }
        }
    }

    /**
     * Reads the compact flag from XML attributes when they exist; a view built in code with null
     * attrs is never compact.
     */
    private void init(Context context, AttributeSet attrs) {
        boolean isCompact = false;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleable.CreateAccountView);
            isCompact = a.getBoolean(Styleable.CreateAccountView_compact, false);
            a.recycle();
        }
        // Final copy so the submit click handler can capture it.
        final boolean compact = isCompact;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.createAccount, this);

        TextView footer = findViewById(AuthViewIds.termsFooter);
        footer.setMovementMethod(LinkMethodProvider.Companion.create(context));
        footer.setText(URLSpanNoUnderline.removeUnderlines((Spannable) Html.fromHtml(getString(AuthStrings.termsLinkText))));
        // The listener is called directly, so setListener must come before any tap.
        findViewById(AuthViewIds.termsLink).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTermsClicked();
            }
        });

        termsCheckBox = findViewById(AuthViewIds.firstConsentCheckbox);
        termsCheckBox.setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>",
                getString(AuthStrings.firstConsentTitle),
                getResources().getColor(android.R.color.secondary_text_dark),
                String.format(getResources().getString(AuthStrings.firstConsentDescription), getResources().getString(AuthStrings.firstConsentDescriptionArg)))));

        privacyCheckBox = findViewById(AuthViewIds.secondConsentCheckbox);
        privacyCheckBox.setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>",
                getString(AuthStrings.secondConsentTitle),
                getResources().getColor(android.R.color.secondary_text_dark),
                getString(AuthStrings.secondConsentDescription))));

        // Every tap on the button ends in listener.onSubmit().
        findViewById(AuthViewIds.createAccountButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isTermsChecked = termsCheckBox.isChecked();
                boolean isPrivacyChecked = privacyCheckBox.isChecked();
                if (!compact && !termsAccepted) {
                }
                if (!compact && !privacyAccepted) {
                }

                listener.onSubmit();
            }
        });

        ImageView imageView = findViewById(AuthViewIds.consentExpandArrow);
        if (imageView != null) {
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    View termsContainer = findViewById(AuthViewIds.consentDetails);
                    int visibility = termsContainer.getVisibility();
                    // The panel counts as collapsed only when GONE. Expanding turns the arrow from
                    // 0 to 180 degrees and collapsing turns it from 180 back to 0, over 200 ms.
                    boolean isExpand = visibility == GONE;

                    termsContainer.setVisibility(isExpand ? VISIBLE : GONE);
                    ObjectAnimator.ofFloat(imageView, "rotation", isExpand ? 0.0f : 180.0f, isExpand ? 180.0f : 0.0f).setDuration(200).start();
                }
            });
        }

        selectAllCheckBox = (CheckBox)findViewById(AuthViewIds.selectAllCheckbox);
        if (selectAllCheckBox!=null) {
            // Select-all pushes its state to both consents; each consent change then sets its
            // accepted flag and may clear select-all.
            selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    termsCheckBox.setChecked(isChecked);
                    privacyCheckBox.setChecked(isChecked);
                }
            });
            termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    termsAccepted = true;
                    updateSelectAllState();
                }
            });
            privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    privacyAccepted = true;
                    updateSelectAllState();
                }
            });
        }

        // Compact mode hides the header, divider, footer, button and terms footer. Layouts with a
        // content container just lose its padding; other layouts hide select-all and the arrow and
        // keep the details panel shown.
        if (isCompact) {
            findViewById(AuthViewIds.extendedHeader).setVisibility(GONE);
            findViewById(AuthViewIds.extendedDivider).setVisibility(GONE);
            findViewById(AuthViewIds.extendedFooter).setVisibility(GONE);
            findViewById(AuthViewIds.createAccountButton).setVisibility(GONE);
            findViewById(AuthViewIds.termsFooter).setVisibility(GONE);
            {
                View v = findViewById(AuthViewIds.createAccountContent);
                if (v!=null) {
                    v.setPadding(0,0,0,0);
                } else {
                    findViewById(AuthViewIds.selectAllCheckbox).setVisibility(GONE);
                    findViewById(AuthViewIds.consentExpandArrow).setVisibility(GONE);
                    findViewById(AuthViewIds.consentDetails).setVisibility(VISIBLE);
                    findViewById(AuthViewIds.consentContainer).setPadding(0,0,0,0);
                }
            }
        }

        final Service service = AppContainer.peekInstance().getAccount().getCurrentService();
        // No country defaults in compact mode or when there is no current service.
        if (isCompact || service==null) {
            return;
        }
        // When the region is not known locally, fetch the subscription status and apply its region
        // on the main thread once it arrives; errors are dropped and the form stays as it is.
        if (service.getPaymentMethod() == null || service.getPaymentMethod().getRegion() == null) {
            disposables.add(SubscriptionApi.observeSubscriptionStatus(service)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onCountryLoaded, throwable -> { }));
        }
        // Also applied at once: a known region takes effect now, while a missing payment method
        // passes "" and a missing region passes null, and neither changes anything.
        applyCountryDefaults(service.getPaymentMethod()!=null?service.getPaymentMethod().getRegion():"");
    }

    private void onCountryLoaded(IssueAccessState issueAccessState) {
        applyCountryDefaults(issueAccessState.getRegion());
    }

    /**
     * Only clears select-all, never sets it. With select-all on, unchecking terms leaves it on,
     * and unchecking privacy as well clears it. That clear fires the select-all listener with
     * false, which finds both boxes already unchecked, so CompoundButton sends no further change
     * events.
     */
    private void updateSelectAllState() {
        if (!termsCheckBox.isChecked() && !privacyCheckBox.isChecked()) {
            selectAllCheckBox.setChecked(false);
        }
    }

    public int getContentHeight() {
        return findViewById(AuthViewIds.createAccountContent).getHeight();
    }

    /**
     * Only the last name is trimmed: "Ann" and " Lee " give "Ann Lee", while "Ann " and "Lee" give
     * "Ann  Lee".
     */
    public String getUserFullName() {
        return String.format("%s %s", RegistrationFieldHelper.getFieldText(this, AuthViewIds.firstNameInput),
                RegistrationFieldHelper.getFieldText(this, AuthViewIds.lastNameInput).trim());
    }

    public String getViewTitle() {
        return getContext().getString(AuthStrings.createAccountTitle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a pending region lookup so onCountryLoaded cannot run after the view is
        // detached.
        disposables.clear();
    }

    public void setListener(CreateAccountListener listener) {
        this.listener = listener;
    }

    public interface CreateAccountListener {
        void onTermsClicked();
        void onSubmit();
    }
}
