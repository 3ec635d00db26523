/*
 * Contract for asking an Activity for a permission by request code, then handling its result.
 */
package com.evsanor.pressreader.android.core.analytics;

import android.app.Activity;

public interface PermissionHandler {
    void requestPermission(Activity activity, int requestCode, String permission);
    void onPermissionResult(Activity activity, int requestCode, String permission);
}
