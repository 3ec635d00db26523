/*
 * Maps short names to view ids from R for findViewById lookups in inflated layouts. A lookup
 * returns null when the layout lacks the id. Some ids are shared with AuthViewIds because both
 * classes read the same R.id field, for example emailInput, selectAllCheckbox and toolbar.
 */
package com.evsanor.pressreader.android.resids;

import com.rani.android.R;

public final class ViewIds {
    public static final int avatarImage = R.id.avatarImage;
    public static final int cardNumber = R.id.cardNumber;
    public static final int cardType = R.id.cardType;
    public static final int checkbox = R.id.checkbox;
    public static final int closeButton = R.id.closeButton;
    public static final int confirmPasswordLayout = R.id.confirmPasswordLayout;
    public static final int contentContainer = R.id.contentContainer;
    public static final int currentPasswordLayout = R.id.currentPasswordLayout;
    public static final int description = R.id.description;
    public static final int divider = R.id.divider;
    /**
     * This is a view id. AuthIcons.email, with the same name, is a drawable id, and passing one
     * where the other is expected resolves the wrong resource.
     */
    public static final int email = R.id.email;
    /**
     * This equals AuthViewIds.emailInput because both read R.id.emailInput.
     */
    public static final int emailInput = R.id.emailInput;
    public static final int emailLayout = R.id.emailLayout;
    public static final int expandableSection = R.id.expandableSection;
    public static final int expandButton = R.id.expandButton;
    public static final int expiryError = R.id.expiryError;
    public static final int expiryMonth = R.id.expiryMonth;
    public static final int expiryYear = R.id.expiryYear;
    public static final int fullNameLayout = R.id.fullNameLayout;
    public static final int name = R.id.name;
    public static final int newPasswordLayout = R.id.newPasswordLayout;
    /**
     * password and passwordConfirm are single views. The Layout-suffixed ids above, such as
     * newPasswordLayout, are separate ids for other views.
     */
    public static final int password = R.id.password;
    public static final int passwordConfirm = R.id.passwordConfirm;
    public static final int phoneLayout = R.id.phoneLayout;
    public static final int selectAllCheckbox = R.id.selectAllCheckbox;
    public static final int serviceName = R.id.serviceName;
    public static final int submitButton = R.id.submitButton;
    public static final int switchView = R.id.switchView;
    public static final int takePhotoButton = R.id.takePhotoButton;
    /**
     * This is the same R.id.toolbar used by AuthViewIds.toolbar.
     */
    public static final int toolbar = R.id.toolbar;
    public static final int value = R.id.value;
}
