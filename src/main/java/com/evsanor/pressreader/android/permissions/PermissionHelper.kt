/*
 * Checks and requests Android runtime permissions and records in shared preferences which ones
 * were requested. requestPermissions keeps only ungranted permissions that are declared in the
 * manifest, marks each as asked and issues one system request; shouldShowRationale reads that mark
 * back.
 */
package com.evsanor.pressreader.android.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evsanor.pressreader.android.core.config.AppConfig

object PermissionHelper {
  /**
   * Returns false both when the permission is absent from the manifest and when the package lookup
   * throws.
   */
  private fun hasPermissionInManifest(context: Context, permission: String): Boolean {
    try {
      val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
      val declaredPermissions = packageInfo.requestedPermissions
      if (declaredPermissions != null) {
        for (p: String? in declaredPermissions) {
          if (p == permission)
            return true
        }
      }
    } catch (t: Throwable) {
      t.printStackTrace()
    }
    return false
  }

  private fun markPermissionAsked(context: Context, permission: String) {
    // The key format must match wasPermissionAsked, which reads the same preferences file and key.
    context.getSharedPreferences(AppConfig.databaseName, Context.MODE_PRIVATE)
      .edit().putBoolean("Permission.Asked.$permission", true).apply()
  }

  fun requestPermissions(activity: Activity, vararg permissions: String): Boolean {
    // Runtime permissions start at API 23, so nothing is requested below it.
    if (Build.VERSION.SDK_INT < 23)
      return false
    val permissionsToRequest = ArrayList<String>()
    for (s in permissions) {
      if (!hasPermissionInManifest(activity, s)) continue

      if (!isPermissionGranted(activity, s)) {
        permissionsToRequest += s
        // Marked as asked before the user answers the dialog.
        markPermissionAsked(activity, s)
      }
    }
    return if (permissionsToRequest.isNotEmpty()) {
      // All requests share request code 124, which result callbacks must match.
      ActivityCompat.requestPermissions(activity, permissionsToRequest.toTypedArray(), 124)
      return true
    } else return false
  }

  fun isPermissionGranted(context: Context, permission: String): Boolean {
    return if (Build.VERSION.SDK_INT < 23) true else ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
  }

  fun hasTelephony(context: Context): Boolean {
    return try {
      context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    } catch (e: Exception) {
      false
    }
  }

  fun wasPermissionAsked(context: Context, permission: String) =
    context.getSharedPreferences(
      AppConfig.databaseName,
      Context.MODE_PRIVATE
    ).getBoolean("Permission.Asked.$permission", false)

  fun shouldShowRationale(activity: Activity?, permission: String): Boolean {
    // True when the permission was never requested through requestPermissions, or when the system
    // says a rationale should be shown.
    return !wasPermissionAsked(
      (activity as Activity).applicationContext,
      permission
    ) || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
  }
}
