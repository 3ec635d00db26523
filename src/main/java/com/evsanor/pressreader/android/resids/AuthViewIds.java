/*
 * Maps short names to view ids from R for lookups with findViewById. A lookup returns null when
 * the inflated layout lacks the id, so each constant works only with a layout that declares it.
 * Several names here, such as emailInput, selectAllCheckbox and toolbar, read the same R.id fields
 * as ViewIds, so the two classes give equal ints for them.
 */
package com.evsanor.pressreader.android.resids;

import com.rani.android.R;

public final class AuthViewIds {
    /**
     * The consent ids form a group, including a container, details, an expand arrow and two
     * checkboxes. A screen that finds one usually needs its layout to declare all of them.
     */
    public static final int consentContainer = R.id.consentContainer;
    public static final int consentDetails = R.id.consentDetails;
    public static final int consentExpandArrow = R.id.consentExpandArrow;
    public static final int continueButton = R.id.continueButton;
    public static final int createAccountButton = R.id.createAccountButton;
    public static final int createAccountContent = R.id.createAccountContent;
    /**
     * This is the same R.id.emailInput that ViewIds.emailInput reads.
     */
    public static final int emailInput = R.id.emailInput;
    public static final int extendedDivider = R.id.extendedDivider;
    public static final int extendedFooter = R.id.extendedFooter;
    public static final int extendedHeader = R.id.extendedHeader;
    public static final int firstConsentCheckbox = R.id.firstConsentCheckbox;
    public static final int firstNameInput = R.id.firstNameInput;
    public static final int fullNameInput = R.id.fullNameInput;
    public static final int lastNameInput = R.id.lastNameInput;
    public static final int passwordInput = R.id.passwordInput;
    public static final int phoneInput = R.id.phoneInput;
    public static final int planBadge = R.id.planBadge;
    public static final int planDetails = R.id.planDetails;
    public static final int planDiscount = R.id.planDiscount;
    /**
     * This is a view id. LayoutIds.planItem is a layout id for plan_item, and the two are not
     * interchangeable.
     */
    public static final int planItem = R.id.planItem;
    public static final int planName = R.id.planName;
    public static final int planPeriod = R.id.planPeriod;
    public static final int planPrice = R.id.planPrice;
    public static final int plansContainer = R.id.plansContainer;
    public static final int plansFooter = R.id.plansFooter;
    public static final int plansInfo = R.id.plansInfo;
    public static final int plansPlaceholder = R.id.plansPlaceholder;
    public static final int plansRoot = R.id.plansRoot;
    public static final int planTrial = R.id.planTrial;
    public static final int secondConsentCheckbox = R.id.secondConsentCheckbox;
    public static final int selectAllCheckbox = R.id.selectAllCheckbox;
    public static final int termsFooter = R.id.termsFooter;
    public static final int termsLink = R.id.termsLink;
    /**
     * This shares R.id.toolbar with ViewIds.toolbar. A layout holding both ids gets two views, and
     * findViewById returns whichever it reaches first.
     */
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarClose = R.id.toolbarClose;
}
