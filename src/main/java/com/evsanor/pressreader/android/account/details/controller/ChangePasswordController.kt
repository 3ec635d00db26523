/*
 * Hosts a ChangePasswordView as a dialog-sized controller. onCreateView builds the view from the
 * "preferred_service" and "user_info" arguments and wires its listener. On success the listener
 * hides the soft keyboard and finishes with RESULT_OK and an EXTRA_PROFILE_UPDATED flag; on close
 * it finishes cancelled. onPointSelected reads the lateinit view field, so it depends on
 * onCreateView having run first.
 */
package com.evsanor.pressreader.android.account.details.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.evsanor.pressreader.android.account.AuthDimens
import com.evsanor.pressreader.android.accounts.settings.view.ChangePasswordView
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.PointCallback
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.view.model.UserInfo

class ChangePasswordController : BaseController, PointCallback {
    private lateinit var changePasswordView: ChangePasswordView

    constructor(bundle: Bundle?) : super(bundle)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val changePasswordView = ChangePasswordView(activity)
        // Both arguments are read as nullable, so a missing key binds null here rather than
        // failing.
        changePasswordView.bind(
                args.getParcelable<Service>("preferred_service") as Service?,
                args.getParcelable<UserInfo>("user_info") as UserInfo?
        )
        changePasswordView.setListener(object : ChangePasswordView.ChangePasswordListener {
            override fun onPasswordChanged() {
                // The keyboard is hidden before finishing, while the view and its window token
                // still exist; hideKeyboard does nothing once view is null.
                hideKeyboard()
                val intent = Intent()
                intent.putExtra("EXTRA_PROFILE_UPDATED", true)
                setResultAndFinish(Activity.RESULT_OK, intent)
            }

            override fun close() {
                hideKeyboard()
                finishCancelled()
            }
        })
        this.changePasswordView = changePasswordView
        return changePasswordView
    }

    fun hideKeyboard() {
        // With no view there is no window token to pass, so the call is skipped.
        view ?: return
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view!!.getWindowToken(), 0)
    }

    override fun onPointSelected(availableHeight: Int, outSize: Point) {
        outSize.y = changePasswordView.getContentHeight()
        // The width falls back to 0 when resources are unavailable, and availableHeight is not
        // used.
        outSize.x = resources?.getDimensionPixelOffset(AuthDimens.dialogWidth) ?: 0
    }
}
