/*
 * An enum with two constants, TEXT_VIEW and ARTICLE_DETAILS, and no fields or methods.
 */
package com.evsanor.pressreader.android.core.autotranslate;

public enum ViewType {
    TEXT_VIEW,
    ARTICLE_DETAILS
}
