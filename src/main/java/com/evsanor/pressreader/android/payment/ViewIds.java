/*
 * Re-exports the view ids of the payment screens from the com.rani.android R class, so payment
 * code can find its views without importing that R. Each constant holds the same id as the R field
 * of the same name.
 */
package com.evsanor.pressreader.android.payment;

import com.rani.android.R;

public final class ViewIds {
    public static final int buy_button = R.id.buy_button;
    public static final int close_button = R.id.close_button;
    public static final int dialog_content = R.id.dialog_content;
    public static final int featured_image = R.id.featured_image;
    public static final int featured_issue_container = R.id.featured_issue_container;
    public static final int featured_title = R.id.featured_title;
    /**
     * The three benefit rows each have icon, row and text ids. Only the second row also has a
     * details id.
     */
    public static final int first_benefit_icon = R.id.first_benefit_icon;
    public static final int first_benefit_row = R.id.first_benefit_row;
    public static final int first_benefit_text = R.id.first_benefit_text;
    public static final int hotspot_icon = R.id.hotspot_icon;
    public static final int login_button = R.id.login_button;
    public static final int products_view = R.id.products_view;
    public static final int progress_view = R.id.progress_view;
    public static final int second_benefit_details = R.id.second_benefit_details;
    public static final int second_benefit_icon = R.id.second_benefit_icon;
    public static final int second_benefit_row = R.id.second_benefit_row;
    public static final int second_benefit_text = R.id.second_benefit_text;
    public static final int single_product_info = R.id.single_product_info;
    public static final int terms_button = R.id.terms_button;
    public static final int terms_text = R.id.terms_text;
    public static final int third_benefit_icon = R.id.third_benefit_icon;
    public static final int third_benefit_row = R.id.third_benefit_row;
    public static final int third_benefit_text = R.id.third_benefit_text;
    /**
     * These two ids are the same R fields that the onboarding AuthViewIds re-exports, so views
     * found through either class share the same id values.
     */
    public static final int toolbar = R.id.toolbar;
    public static final int toolbar_title = R.id.toolbar_title;
}
