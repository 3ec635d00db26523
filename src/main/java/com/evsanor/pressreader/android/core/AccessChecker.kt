/*
 * Decides whether a library item may be opened when its license counts as expired, and keeps a
 * stored timestamp that only moves forward. saveLastTime stores the later of the saved value and
 * the clock, and readLastTime reads it back. isExpired treats an item as expired when its
 * purchaseDate has passed or when that stored value lies ahead of the clock. checkAccess acts only
 * on MyLibraryItem publications. It calls onPermissionGranted directly unless the build's
 * checkDownloadLicense flag is set and the item is expired; in that case it tries a background
 * renewal and falls back to an order flow or a message dialog.
 */
package com.evsanor.pressreader.android.core

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.net.LicenseRenewer
import com.evsanor.pressreader.android.core.net.exception.ResponseException
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.view.dialog.ProgressDialogObserver
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar

object AccessChecker {

    /**
     * When nothing is stored yet this falls back to the current time, so a first read does not
     * compare as later than the clock.
     */
    fun readLastTime(context: Context): Long {
        val pref = context.getSharedPreferences("lasttime", Context.MODE_PRIVATE)
        return pref.getLong("_", System.currentTimeMillis())
    }

    /**
     * @return true if the stored last time lies later than the current time
     */
    @JvmStatic
    fun isWithinGracePeriod(context: Context): Boolean =
        readLastTime(context) > System.currentTimeMillis()

    /**
     * Keeping the maximum means the stored value never goes backwards. With 1000 stored and the
     * clock at 900 it stays 1000, and isWithinGracePeriod returns true until the clock passes
     * 1000.
     */
    @JvmStatic
    fun saveLastTime(context: Context) {
        val pref = context.getSharedPreferences("lasttime", Context.MODE_PRIVATE)
        pref.edit().apply {
            putLong("_", Math.max(readLastTime(context), System.currentTimeMillis()))
            apply()
        }
    }

    /**
     * On the direct paths onPermissionGranted runs on the calling thread; after a renewal it runs
     * on the main thread.
     */
    @JvmStatic
    fun checkAccess(
        activity: Activity,
        compositeDisposable: CompositeDisposable?,
        newspaper: PublicationConfig,
        onPermissionGranted: () -> Unit
    ) {
        // A publication that is not a MyLibraryItem returns here without calling
        // onPermissionGranted.
        val myLibraryItem = newspaper as? MyLibraryItem ?: return
        val permissionsAdapter =
            AppContainer.peekInstance().coreServices.oemBuildParams.checkDownloadLicense


        // The renewal path is taken only when checkDownloadLicense is true and the item counts as
        // expired; in every other case the callback runs at once in the final else.
        if (permissionsAdapter && myLibraryItem.isExpired(activity)) {
            if (NetworkMonitor.isNetworkConnected()) {
                // renewLicense runs on the io scheduler, its result is observed on the main
                // thread, and ProgressDialogObserver wraps the Single while it runs.
                Single.fromCallable {
                    LicenseRenewer.renewLicense(myLibraryItem)
                }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(ProgressDialogObserver<MyLibraryItem>(activity))
                    .doOnError { error -> Logger.e("checkAccessPermission", error) }
                    .subscribe { item, error ->
                        item?.let {
                            // A renewed item that still counts as expired leads to the order flow,
                            // and onPermissionGranted then runs only if that flow's dismiss
                            // callback reports success. The cast requires the activity to be a
                            // BaseActivity on this path.
                            if (item.isExpired(activity)) {
                                AppContainer.peekInstance()
                                    .createReaderController(activity as BaseActivity)
                                    .withIssueDate(newspaper.cid, newspaper.issueDate,
                                        AppContainer.peekInstance().account.findByName(item.serviceName)
                                    )
                                    .withDismissCallback { successfully ->
                                        if (successfully)
                                            onPermissionGranted()
                                    }
                                    .startOrder()
                            } else {
                                onPermissionGranted()
                            }
                        }

                        // Only a ResponseException with a non-empty message is shown to the user;
                        // any other error is only logged.
                        error?.let {
                            Logger.e("checkAccessPermission", error)
                            if (error is ResponseException) {
                                if (error.message?.isNotEmpty() == true) {
                                    AlertDialog.Builder(activity, R.style.Theme_Pressreader_Info_Dialog_Alert)
                                        .setMessage(error.message)
                                        .setPositiveButton(
                                            R.string.btn_ok
                                        ) { dialog, _ ->
                                            dialog.dismiss()
                                        }.show()
                                }
                            }
                        }
                    }.apply {
                        // Adding the subscription lets the caller dispose it through its
                        // CompositeDisposable; when that is null, the subscription is not tracked.
                        compositeDisposable?.add(this)
                    }
            } else {
                // When offline with an expired license, only an expired-licence dialog appears and
                // onPermissionGranted is not called.
                AlertDialog.Builder(activity, R.style.Theme_Pressreader_Info_Dialog_Alert)
                    .setTitle(R.string.licence_expired)
                    .setPositiveButton(R.string.btn_ok
                    ) { dialog, _ ->
                        dialog.dismiss()
                    }.show()
            }

        } else {
            onPermissionGranted()
        }

    }

    // Expired once the item's date has passed, or while the stored last time lies ahead of the clock.
    fun MyLibraryItem.isExpired(context: Context): Boolean {
        // A null purchaseDate leaves only the stored-time check.
        return purchaseDate?.before(Calendar.getInstance().time) == true
                || isWithinGracePeriod(context)
    }
}
