/*
 * Re-exposes card, close-button and news and promotion switch view ids from com.rani.android's R.
 */
package com.evsanor.pressreader.android.auth;

import com.rani.android.R;

public final class AuthIds {
    public static final int card_description = R.id.card_description;
    /**
     * The field card_number maps to R.id.cardNumber, while every other field matches its id's
     * name.
     */
    public static final int card_number = R.id.cardNumber;
    public static final int close_button = R.id.close_button;
    public static final int news_digest_switch = R.id.news_digest_switch;
    public static final int promotions_switch = R.id.promotions_switch;
}
