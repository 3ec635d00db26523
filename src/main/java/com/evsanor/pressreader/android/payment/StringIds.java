/*
 * Gathers the string ids that payment screens use into one holder, so that code can refer to these
 * constants instead of R directly.
 */
package com.evsanor.pressreader.android.payment;

import com.rani.android.R;

public final class StringIds {
    /**
     * resId is a fixed literal, unlike every other field here, each of which copies the R.string
     * id of the same name and so follows the resource table.
     */
    public static final int resId = 2131755008;
    /**
     * Each alias keeps the exact resource name, so a search for that name finds both this holder
     * and the resource.
     */
    public static final int buy_single_issue = R.string.buy_single_issue;
    public static final int featured_button_text = R.string.featured_button_text;
    public static final int featured_details_format = R.string.featured_details_format;
    public static final int featured_title_format = R.string.featured_title_format;
    public static final int featured_title_text = R.string.featured_title_text;
    public static final int go_premium_issue_subscription_details_format = R.string.go_premium_issue_subscription_details_format;
    public static final int hotspot_login = R.string.hotspot_login;
    public static final int payment_error = R.string.payment_error;
    public static final int payment_options_title = R.string.payment_options_title;
    public static final int payment_terms = R.string.payment_terms;
    public static final int sign_in = R.string.sign_in;
    public static final int single_issue_title = R.string.single_issue_title;
    public static final int subscription_days_format = R.string.subscription_days_format;
    public static final int subscription_one_year = R.string.subscription_one_year;
    public static final int terms_button_text = R.string.terms_button_text;
}
