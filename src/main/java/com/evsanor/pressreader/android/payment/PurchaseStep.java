/*
 * Names the three stages of the purchase flow: Landing, PaymentOptions, SingleIssue.
 */
package com.evsanor.pressreader.android.payment;

public enum PurchaseStep {
    Landing,
    PaymentOptions,
    SingleIssue
}
