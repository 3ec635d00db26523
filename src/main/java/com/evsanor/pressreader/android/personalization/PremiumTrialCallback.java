/*
 * Declares an interface that adds no members of its own to PersonalizationSource.
 */
package com.evsanor.pressreader.android.personalization;

public interface PremiumTrialCallback extends PersonalizationSource {
}
