/*
 * Re-exports the layout ids of the payment screens from the com.rani.android R class as constants
 * of this package. The product info layouts come in four variants, and each constant holds the
 * same id as its R field.
 */
package com.evsanor.pressreader.android.payment;

import com.rani.android.R;

public final class LayoutIds {
    public static final int payment_controller = R.layout.payment_controller;
    public static final int payment_issue_info = R.layout.payment_issue_info;
    public static final int payment_login_item = R.layout.payment_login_item;
    public static final int payment_product_info_google = R.layout.payment_product_info_google;
    public static final int payment_product_info_single = R.layout.payment_product_info_single;
    public static final int payment_product_info_single_onlyoption = R.layout.payment_product_info_single_onlyoption;
    public static final int payment_product_info_subscription = R.layout.payment_product_info_subscription;
}
