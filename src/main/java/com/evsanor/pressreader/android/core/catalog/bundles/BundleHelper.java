/*
 * Declares a final class that has no members.
 */
package com.evsanor.pressreader.android.core.catalog.bundles;

public final class BundleHelper {

}
