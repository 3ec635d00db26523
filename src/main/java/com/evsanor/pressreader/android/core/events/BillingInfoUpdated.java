package com.evsanor.pressreader.android.core.events;

/**
 * Posted when the billing information has been saved.
 */
public class BillingInfoUpdated {
}
