/*
 * Wraps a context so callers can check granted permissions through PermissionHelper.
 */
package com.evsanor.pressreader.android.permissions

import android.content.Context

class PermissionChecker(private val context: Context) {
  fun isGranted(permission: String): Boolean {
    return PermissionHelper.isPermissionGranted(context, permission)
  }
}
