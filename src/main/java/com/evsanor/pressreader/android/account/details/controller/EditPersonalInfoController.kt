/*
 * Shows an EditPersonalInfoView for the UserInfo passed in "user_info" and turns its listener
 * events into controller results. Continue hides the keyboard and finishes with RESULT_OK and
 * EXTRA_PROFILE_UPDATED. Skip only refreshes the dialog layout, and close finishes cancelled.
 * Injection happens at the start of onCreateView because initView receives the injected
 * userProfileRepository. onPointSelected sizes the dialog from measured view heights, so it relies
 * on the view built in onCreateView.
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
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.account.AuthDimens
import com.evsanor.pressreader.android.component.ComponentInjector
import com.evsanor.pressreader.android.accounts.registration.view.BaseUserInfoView
import com.evsanor.pressreader.android.accounts.settings.view.EditPersonalInfoView
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.PointCallback
import com.evsanor.pressreader.android.article.refreshDialogLayout
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.view.model.UserInfo
import javax.inject.Inject

class EditPersonalInfoController(bundle: Bundle?) : BaseController(bundle), PointCallback {
    private lateinit var editInfoView: EditPersonalInfoView
    @Inject
    lateinit var userProfileRepository: UserProfileRepository

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // This fills the @Inject field and must come before initView below, which reads it.
        ComponentInjector.component.injectCheckout(this)
        editInfoView = EditPersonalInfoView(activity,
                args.getParcelable<UserInfo>("user_info") as UserInfo?)
        editInfoView.id = (ViewIds.editPersonalInfo)
        editInfoView.setListener(object : BaseUserInfoView.UserInfoListener {
            override fun onContinue() {
                hideKeyboard()
                val intent = Intent()
                intent.putExtra("EXTRA_PROFILE_UPDATED", true)
                setResultAndFinish(Activity.RESULT_OK, intent)
            }

            override fun onSkip() {
                // This only calls refreshDialogLayout on the controller; no result is set and the
                // controller stays open.
                this@EditPersonalInfoController.refreshDialogLayout()
            }

            override fun close() {
                hideKeyboard()
                finishCancelled()
            }
        })
        // A missing "preferred_service" argument is passed on as -1.
        editInfoView.setService(args.getLong("preferred_service", -1L))
        editInfoView.initView(userProfileRepository)
        // This runs on every view creation, after the view is configured, and passes false to the
        // user provider's request flag.
        AppContainer.peekInstance().userProvider.setRequestUserInfo(false)
        return editInfoView
    }

    fun hideKeyboard() {
        view ?: return
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view!!.getWindowToken(), 0)
    }

    override fun onPointSelected(availableHeight: Int, outSize: Point) {
        // The !! throws if no child with ViewIds.content exists. Before layout, heights read as 0,
        // so the size is only meaningful once measured; for example, content 600 plus toolbar 56
        // gives y = 656.
        val height = editInfoView.findViewById<View>(ViewIds.content)!!.getHeight()
        outSize.y = height + editInfoView.getToolbar().getHeight()
        outSize.x = resources?.getDimensionPixelOffset(AuthDimens.dialogWidth) ?: 0
    }
}
