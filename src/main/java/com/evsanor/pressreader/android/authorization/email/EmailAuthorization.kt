/*
 * Describes email sign-in as an ExternalSystem entry by returning a fixed id, localized title,
 * summary and description strings, and icon, color, text and error resource ids taken from the
 * shared AuthIcons and AuthConstants tables.
 */
package com.evsanor.pressreader.android.authorization.email

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.evsanor.pressreader.android.auth.ExternalSystem
import com.evsanor.pressreader.android.resids.AuthConstants
import com.evsanor.pressreader.android.resids.AuthIcons
import com.evsanor.pressreader.android.authorization.R
import com.evsanor.pressreader.android.core.Service

class EmailAuthorization(private val context: Context) : ExternalSystem {

    private var isPrimary = false

    /**
     * Constant identifier that does not depend on the context or locale.
     */
    override fun getId() = "email"

    /**
     * Resolves the same string resource as getTitle, using the context given to the constructor.
     */
    override fun getDescription() = context.getString(R.string.onboarding_authorization_email)

    override fun getLogoResId() = AuthIcons.email

    override fun getManageTextResId() = AuthIcons.email

    /**
     * Sign-in text, sign-out text and color all return the same AuthConstants.base value.
     */
    override fun getSignInTextResId() = AuthConstants.base

    override fun getSignOutTextResId() = AuthConstants.base

    override fun setPrimary(isPrimary: Boolean) {
        this.isPrimary = isPrimary
    }

    override fun getTitle(): String {
        return context.getString(R.string.onboarding_authorization_email)
    }

    /**
     * Resolves against the caller's context rather than the constructor's, so the summary follows
     * whatever resources or locale that context carries.
     */
    override fun getSummary(context: Context): String {
        return context.getString(R.string.onboarding_authorization_email_content_description)
    }

    override fun getColorResId() = AuthConstants.base

    override fun getErrorResId() = AuthConstants.error

    override fun authenticate(
        activity: Activity,
        service: Service,
        isSignIn: Boolean,
        command: String,
        callback: ExternalSystem.AuthCallback
    ) {

    }

    override fun signOut(activity: Activity, service: Service, callback: ExternalSystem.AuthCallback) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray) {

    }
}
