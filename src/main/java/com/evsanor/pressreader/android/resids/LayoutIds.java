/*
 * Maps short names to layout resource ids from R. They are passed to LayoutInflater.inflate or
 * setContentView, and a layout id fails if used where a view id is expected.
 */
package com.evsanor.pressreader.android.resids;

import com.rani.android.R;

public final class LayoutIds {
    public static final int accountDetails = R.layout.account_details;
    public static final int billingInfo = R.layout.billing_info;
    /**
     * create_account and createAccount are easily confused. The first points at create_account and
     * the second at create_account_content, which are separate layouts.
     */
    public static final int create_account = R.layout.create_account;
    public static final int createAccount = R.layout.create_account_content;
    public static final int editTextSpinner = R.layout.edit_text_spinner;
    public static final int labeledEditText = R.layout.labeled_edit_text;
    public static final int layoutAction = R.layout.layout_action;
    public static final int layoutChangePassword = R.layout.layout_change_password;
    public static final int layoutCheckBox = R.layout.layout_check_box;
    public static final int layoutEditPersonalInfo = R.layout.layout_edit_personal_info;
    public static final int layoutProperty = R.layout.layout_property;
    public static final int layoutSwitch = R.layout.layout_switch;
    public static final int loading = R.layout.loading;
    /**
     * This is a layout id. AuthViewIds.planItem, with the same name, is a view id.
     */
    public static final int planItem = R.layout.plan_item;
    public static final int propertyRow = R.layout.property_row;
    public static final int requestUserInfo = R.layout.request_user_info;
    public static final int serviceItemLayout = R.layout.service_item_layout;
    public static final int serviceMenu = R.layout.service_menu;
    public static final int subscriptionPlans = R.layout.subscription_plans;
    public static final int subscriptionRow = R.layout.subscription_row;
}
