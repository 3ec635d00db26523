/*
 * Runs a sign-in screen as a Conductor controller, where a ViewFlipper moves between a page of
 * sign-in provider buttons, an email and password form, and a password-recovery form. Launch
 * arguments decide which page shows first and which controls appear. bindView wires every view and
 * listener when the view is created, and the provider buttons arrive later from
 * providerRepository. Picking the email entry flips to the form. Picking another provider
 * authenticates against the current service, and activates a default service first when there is
 * none. A form submission passes a network check and then an AuthorizationController, whose
 * result, cancel and loading callbacks drive the form and end in finishWithCode. finishWithResult
 * turns a result code into a bus event, a result intent or a follow-up screen, and onDestroyView
 * nulls the view references, so most callbacks reach views through ?. calls.
 */
package com.evsanor.pressreader.android.newsdigest

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.Spannable
import android.text.TextUtils
import android.text.style.URLSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.evsanor.pressreader.android.accounts.R
import com.evsanor.pressreader.android.accounts.authorization.view.OvalButton
import com.evsanor.pressreader.android.authorization.email.EmailAuthorization
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.PointCallback
import com.evsanor.pressreader.android.article.refreshDialogLayout
import com.evsanor.pressreader.android.auth.ExternalSystem
import com.evsanor.pressreader.android.core.NetworkAlertDialog
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.auth.AuthorizationController
import com.evsanor.pressreader.android.core.config.DeviceIdentifier
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.events.ServiceHolder
import com.evsanor.pressreader.android.core.net.AccountApi
import com.evsanor.pressreader.android.core.utils.LinkMethodProvider
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.view.dialog.ProgressDialogObserver
import com.evsanor.pressreader.android.view.scroll.trimText

import androidx.core.text.HtmlCompat
import android.view.inputmethod.EditorInfo

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.LinkedList


open class SignInController : BaseController, PointCallback, NewsDigestDialog.CloseListener {
    /**
     * Replaced on each credential check in startCredentialCheck. Being lateinit, it throws if read
     * before the first check has run.
     */
    private lateinit var mChecker: AuthorizationController
    /**
     * Comes from the SERVER_URL argument in bindView. When it is non-empty, social sign-in, the
     * sign-up button and the forgot-password link are hidden, and the email field accepts a plain
     * user name. The value is also handed to the authorization controller.
     */
    private var serverUrl: String? = null

    /**
     * Both flags are read from arguments near the end of bindView and are used only when finishing
     * (finishWithResult) and when moving on (navigateOnSuccess). Until bindView runs, they stay
     * false.
     */
    private var returnToPayment = false
    private var navigateToTrialDialog = false

    /**
     * Gets a requestLayout after provider buttons are added, once the posted onProvidersLayoutDone
     * runs.
     */
    private var rootGroup: ViewGroup? = null
    /**
     * Looked up by R.id.toolbar. Its back, help and skip children are fetched only when it exists,
     * and its measured height feeds the dialog size in onPointSelected.
     */
    private var socialGroup: ViewGroup? = null

    /**
     * Page 0 starts as the provider page until hideFirstScreen removes it, and later pages then
     * shift down by one. For that reason, back navigation and the recovery flow move with
     * showNext/showPrevious instead of fixed indices.
     */
    private var viewFlipper: ViewFlipper? = null

    /**
     * Shown while providers load. Set to GONE when they arrive (onProvidersLoaded) or when the
     * load is skipped or fails (hideProgress).
     */
    var progressBar: ProgressBar? = null
    private var skipButton: View? = null
    private var skipLabel: TextView? = null
    private var backButton: ImageView? = null
    private var helpImage: ImageView? = null

    private var emailLayout: TextInputLayout? = null
    private var passwordLayout: TextInputLayout? = null

    private var usernameLayout: TextInputLayout? = null
    private var recoveryLayout: TextInputLayout? = null

    /**
     * Set once page 0 has been removed. It stops hideProgress from removing another page, and it
     * must be true, together with the show_skip_button argument, for the toolbar skip label to
     * show.
     */
    private var skipShown = false

    /**
     * Bundle key for the id of the flipper's current child, saved in onSaveViewState and matched
     * again in onRestoreViewState.
     */
    private val stateKey = "Restore_View_State_Key"
    /**
     * These service handles are taken from AppContainer.peekInstance() when the controller is
     * constructed, before any view exists.
     */
    private var dialogFactory = AppContainer.peekInstance().cacheProvider
    private var accountStore = AppContainer.peekInstance().permissionsAdapter

    private var providerRepository = AppContainer.peekInstance().translationProvider
    private var savedCredentials: DeviceIdentifier = AppContainer.peekInstance().settings
    /**
     * Request code used when the email entry pushes the sign-up screen in sign-up mode.
     */
    private val requestCode = 2099

    /**
     * Created with the constructing thread's looper. onProvidersLoaded uses it to defer the layout
     * refresh to a later message.
     */
    private val handler = Handler()
    private val accountSession = AppContainer.peekInstance().coreServices

    /**
     * Runs at construction, before onCreateView or any arguments-driven setup.
     */
    init {
        accountStore.flush()
    }

    constructor(args: Bundle) : super(args)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        // Inflated with attachToRoot false, so the controller returns the view rather than adding
        // it to the container. All wiring happens in bindView.
        val view = inflater.inflate(R.layout.sign_in, container, false)
        bindView(view)
        return view
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results reach the provider repository only while social login is usable, the
        // same gate used by onActivityResult and onAttach.
        if (canUseSocialLogin()) {
            providerRepository.dispatchPermissionResult(permissions, grantResults)
        }
    }

    /**
     * Called after a default service has been activated. A non-null service replays the selection
     * of the same provider through onSocialProviderSelected, and a null service ends the click
     * with no feedback.
     */
    private fun onServiceFetched(provider: ExternalSystem, service: Service?) {
        service?.let {
            onSocialProviderSelected(provider)
        }
    }

    private fun onServiceFetchError(e: Throwable) {
        val activity = activity
        // A null activity makes the comparison with false fail, so the error dialog is skipped
        // both when there is no activity and when it is finishing.
        if (activity?.isFinishing == false) {
            dialogFactory.createMessageDialog(
                activity,
                activity.getString(R.string.error),
                activity.getString(R.string.service_unavailable)
            ).show()
        }
    }

    /**
     * Checks username, then password, then email, and sets or clears each field's error. Each
     * empty field requests focus, so when several are empty the last one checked (email) keeps
     * focus. Sign-in starts only when all three are non-empty and the network dialog reports a
     * connection; cancelling that dialog pops this controller. A null layout makes the method
     * return at its showFieldError call.
     */
    private fun validateAndSubmit() {
        val username = usernameLayout?.let { trimText(it) } ?: ""
        if (username.isEmpty()) {
            showFieldError(usernameLayout ?: return, usernameLayout?.context?.getString(R.string.client_name_required))
            usernameLayout?.requestFocus()
        } else {
            showFieldError(usernameLayout ?: return, null)
        }

        val password = passwordLayout?.let { trimText(it) } ?: ""
        if (password.isEmpty()) {
            showFieldError(passwordLayout ?: return, passwordLayout?.context?.getString(R.string.password_required))
            passwordLayout?.requestFocus()
        } else {
            showFieldError(passwordLayout ?: return, null)
        }

        val email = emailLayout?.let { trimText(it) } ?: ""
        if (email.isEmpty()) {
            showFieldError(emailLayout ?: return, emailLayout?.context?.getString(R.string.username_required))
            emailLayout?.requestFocus()
        } else {
            showFieldError(emailLayout ?: return, null)
        }

        if (!(email.isEmpty() || password.isEmpty() || username.isEmpty())) {
            NetworkAlertDialog(emailLayout?.context)
                .setConnectedListener { startSignIn(email, password, username) }
                .setCancelListener {
                    dismissSelf()
                }
                .execute()
        }

    }

    private fun startSignIn(email: String, password: String, username: String) {
        startCredentialCheck(email, password, username)
    }

    /**
     * Fills the title and subtitle from resources. The onboarding subtitle replaces the default
     * only when the show_onboarding_text argument is set and the experiment variant is 1. A null
     * or empty subtitle hides its view, and the description view is hidden when the layout left
     * its text empty.
     */
    private fun bindHeader(view: View) {
        view.apply {
            val headerText = this@SignInController.resources?.getString(R.string.sign_in_title)
            findViewById<TextView>(R.id.title)?.apply {
                visibility = View.VISIBLE
                gravity = Gravity.NO_GRAVITY
                text = headerText
            }
            val subtitleView = findViewById<TextView>(R.id.subtitle)
            var subTitle: String? = this@SignInController.resources?.getString(R.string.sign_in_subtitle)
            if (showOnboardingText() && accountSession.experimentSettings.signInTextsVariant == 1) {
                subTitle = this@SignInController.resources?.getString(R.string.onboarding_subtitle)
            }
            subtitleView?.apply {
                text = subTitle
                visibility = if (subTitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            }

            findViewById<TextView>(R.id.description)?.apply {
                if (text.isNullOrEmpty()) {
                    visibility = View.GONE
                }
            }
        }
    }


    /**
     * Pops this particular controller, not whichever controller is on top of the router.
     */
    private fun dismissSelf() {
        router.popController(this)
    }

    private fun onCloseClicked(v: View) {
        finishCancelled()
    }

    /**
     * Binds all views and listeners in a fixed order. The server URL is read first because
     * hasServerUrl, isSkippingToEmail and isSocialAvailable below depend on it.
     */
    private fun bindView(view: View) {
        serverUrl = args.getString("SERVER_URL")
        rootGroup = view.findViewById(R.id.root)

        view.apply {
            viewFlipper = findViewById(R.id.view_flipper)
            progressBar = findViewById(R.id.progress)

            skipButton = findViewById(R.id.skip)

            emailLayout = findViewById(R.id.email_layout)
            passwordLayout = findViewById(R.id.password_layout)
            usernameLayout = findViewById(R.id.username_layout)
            recoveryLayout = findViewById(R.id.recovery_layout)

            // The keyboard action on the password field can submit the form;
            // onPasswordEditorAction decides when.
            passwordLayout?.editText?.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
                onPasswordEditorAction(v, actionId, event)
            }

            socialGroup = findViewById(R.id.toolbar)
            if (socialGroup != null) {
                backButton = socialGroup?.findViewById(R.id.toolbar_back)
                helpImage = socialGroup?.findViewById(R.id.toolbar_help)
                skipLabel = socialGroup?.findViewById(R.id.toolbar_skip)
                (socialGroup?.findViewById<View>(R.id.toolbar_title) as View).visibility = View.GONE
            }

            // With social sign-in on offer and no argument that skips to email, the provider page
            // stays first and the skip views are refreshed after every flipper layout. Otherwise,
            // the help icon cancels the screen, the back button is hidden, hideProgress removes
            // the provider page so the email form shows at once, and the first empty field gets
            // focus.
            if (isSocialAvailable() && !isSkippingToEmail()) {
                updateSkipViews()
                viewFlipper?.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom -> onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) }
            } else {
                helpImage?.apply {
                    setImageResource(R.drawable.ic_help)
                    setOnClickListener { onHelpClicked(it) }
                    visibility = View.VISIBLE
                }
                backButton?.visibility = View.GONE
                hideProgress()
                focusEmptyField()
            }

            // The sign-up button appears only when there is no server URL, no authorized account,
            // and external-only authentication is off. Tapping it goes through onSkipClicked to
            // navigateOnSuccess.
            val showSkip = (!hasServerUrl()) && (!(AppContainer.peekInstance().account.isAuthorized)) && (!(accountSession.featureFlags.isExternalAuthOnly))

            // On tablets, setToggleVisibility hides the tablet header and footer views.
            if (DisplayUtils.isTablet()) {
                setToggleVisibility(view, false)
            }

            findViewById<MaterialButton>(R.id.sign_up).apply {
                if (showSkip) {
                    visibility = View.VISIBLE
                    setOnClickListener { v: View ->
                        onSkipClicked(v)
                    }
                } else {
                    visibility = View.GONE
                }
            }

            bindGradientBackground(view)

            if (DisplayUtils.isTablet()) {
                bindCloseButton(view)
                findViewById<View>(R.id.dismiss)?.apply {
                    setOnClickListener { v: View ->
                        onBackButtonClicked(v)
                    }
                }
            }

            // Rebuilds each URLSpan of the HTML terms text as a new URLSpan with the same URL over
            // the same range. The link movement method makes those spans react to taps.
            findViewById<TextView>(R.id.terms)?.apply {
                movementMethod = LinkMethodProvider.create(context)
                val textWithLinks = HtmlCompat.fromHtml(context.getString(R.string.terms_of_use), 0)
                val spannableString = textWithLinks as Spannable
                val spans = spannableString.getSpans(0, spannableString.length, URLSpan::class.java)
                for (span in spans) {
                    spannableString.setSpan(
                        URLSpan(span.url),
                        spannableString.getSpanStart(span),
                        spannableString.getSpanEnd(span),
                        0
                    )
                }

                text = spannableString
            }

            // Providers load only when the provider page will actually be shown and social sign-in
            // is enabled. loadProviders still checks isSocialAvailable itself.
            if (!isSkippingToEmail() && isRegistrationAllowed()) {
                loadProviders(view)
            }

            // A provider argument preselects a provider. A progress dialog covers the lookup, and
            // onProviderLoaded then dismisses it and starts that provider's flow, while errors
            // only dismiss it.
            val providerId = args.getString("provider")
            if (!TextUtils.isEmpty(providerId)) {
                showProgressDialog(null)

                disposables.add(
                    providerRepository.getSystem(providerId)
                        .subscribe(
                            { system ->
                                onProviderLoaded(system)
                            }, { e ->
                                onProviderError(e)
                            }
                        )
                )
            }

            // Prefills the username field from the stored settings and selects all of it, so
            // typing replaces it.
            usernameLayout?.apply {
                editText?.apply {
                    setText(savedCredentials.model)
                    selectAll()
                }
            }

            // A username argument also makes isSkippingToEmail true, which is why the form rather
            // than the provider page shows first in that case.
            if (args.containsKey("username")) {
                emailLayout?.apply {
                    editText?.apply {
                        setText(args.getString("username"))
                    }
                }
            }

            if (args.containsKey("password")) {
                passwordLayout?.apply {
                    editText?.apply {
                        setText(args.getString("password"))
                    }
                }
            }

            bindSubmitButton(view)

            findViewById<View>(R.id.recover)?.apply {
                setOnClickListener { v ->
                    onRecoverClicked(view, v)
                }
            }

            bindHelpLink(view)

            // With a server URL, the email field takes plain text and shows the user-name hint,
            // the password field loses its compound drawables, and the forgot-password link is
            // hidden.
            if (hasServerUrl()) {
                findViewById<EditText>(R.id.email).apply { // email
                    inputType = InputType.TYPE_CLASS_TEXT
                }

                emailLayout?.apply {
                    hint = view.resources.getString(R.string.user_name_hint)
                }

                findViewById<EditText>(R.id.password).apply { // password
                    setCompoundDrawables(null, null, null, null)
                }

                findViewById<View>(R.id.forgot_password)?.apply {
                    visibility = View.GONE
                }
            }

            if (AppContainer.peekInstance().coreServices.featureFlags.isExternalAuthOnly) {
                findViewById<View>(R.id.forgot_password)?.apply {
                    visibility = View.GONE
                }
            }

            // These two flags are not used during binding; they only matter later in
            // navigateOnSuccess and finishWithResult.
            navigateToTrialDialog = args.getBoolean("navigate_to_trial_dialog", false)
            returnToPayment = args.getBoolean("return_to_payment", false)

            // Each hideFirstScreen call removes whichever page is at index 0 at that moment. When
            // hideProgress above has already dropped the provider page, this call drops the next
            // page as well.
            if (isRecoveryPassword()) {
                hideFirstScreen()
            }

            setupFocusListener(view)
        }
    }

    private fun setupFocusListener(view: View) {
        view.findViewById<EditText>(R.id.email).setOnFocusChangeListener { v, hasFocus ->
            onEmailFocusChanged(v, hasFocus)
        }
    }

    /**
     * Only gaining focus changes keyboard state; losing focus leaves the keyboard as it is.
     */
    private fun onEmailFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            setKeyboardVisible(hasFocus, view)
        }
    }

    /**
     * True when a server URL is set, when the is_skipping_to_email_login argument is true, or when
     * any username argument is present, even an empty one.
     */
    private fun isSkippingToEmail(): Boolean {
        return (hasServerUrl()
                || args.getBoolean("is_skipping_to_email_login", false)
                || args.containsKey("username")
                )
    }

    private fun isEmailDisabled(): Boolean {
        return accountSession.oemBuildParams.isEmailDisabled
    }

    private fun isRecoveryPassword(): Boolean {
        return args.getBoolean("recovery_password", false)
    }

    fun isSigningUp(): Boolean {
        return args.getBoolean("is_user_signing_up", false)
    }

    /**
     * A failed provider load only calls hideProgress, which drops the provider page and hides the
     * spinner. No error is shown.
     */
    private fun loadProviders(view: View) {
        val context = view.context
        val systemLayout = view.findViewById<ViewGroup>(R.id.providers)
        if (isSocialAvailable() && systemLayout != null) {
            disposables.add(
                providerRepository.loadSignInSystems()
                    .subscribe({ systems ->
                        onProvidersLoaded(systemLayout, context, view, systems)
                    }, { _ ->
                        hideProgress()
                    })
            )
        } else {
            hideProgress()
        }
    }

    /**
     * Requires all of the following: no server URL, social sign-in enabled by feature flag, and a
     * current account service.
     */
    fun isSocialAvailable(): Boolean {
        return (!hasServerUrl()
                && (isRegistrationAllowed()
                && (AppContainer.peekInstance().account.currentService != null)))
    }

    fun showSkipButton(): Boolean {
        return args.getBoolean("show_skip_button", false)
    }

    private fun isRegistrationAllowed(): Boolean {
        return accountSession.featureFlags.isSocialSigninEnabled
    }

    fun showOnboardingText(): Boolean {
        return args.getBoolean("show_onboarding_text", false)
    }

    /**
     * Replaces any existing provider buttons. An empty map drops the provider page instead of
     * showing only the email entry. The header is bound only here, so it is filled only after a
     * successful load. The layout refresh is posted so that it runs after this call returns and
     * the new buttons are in place.
     */
    private fun onProvidersLoaded(
        container: ViewGroup,
        context: Context,
        view: View,
        systems: Map<*, ExternalSystem>
    ) {
        container.removeAllViews()

        systems.values.let {
            if (it.size == 0) {
                hideFirstScreen()
            } else {
                addSocialButtons(it, context, container)
            }
        }

        bindHeader(view)
        progressBar?.visibility = View.GONE

        handler.post {
            onProvidersLayoutDone()
        }
    }

    private fun onProvidersLayoutDone() {
        val activity = activity
        // The posted refresh is skipped if, by the time it runs, the activity is null or
        // finishing.
        if (!(activity == null || activity.isFinishing)) {
            refreshDialogLayout()
            rootGroup?.requestLayout()
        }
    }

    // Up to four providers get full-width buttons; with more, the first three do
    // and the rest share one row of round buttons.
    private fun addSocialButtons(
        systems: Collection<ExternalSystem>,
        context: Context,
        container: ViewGroup
    ) {
        // Copies the providers and always appends the email entry last, so the list holds at least
        // one item.
        val list = LinkedList<ExternalSystem>()

        for (system in systems) {
            list.add(system)
        }
        list.add(EmailAuthorization(context))

        if (list.size <= 4) {
            for (item in list) {
                addSocialButtonView(item, context, container)
            }
        } else {
            val view = createSocialRow(context)
            // Side length in pixels of each round button: 64 dp converted for the screen density.
            val buttonSize = DisplayUtils.dpToPx(64)
            // Example: five providers plus email make six items. Positions 1 to 3 get full-width
            // buttons. At position 4, the "more" view is inserted first, and items 4, 5 and 6 then
            // go into the row as three round buttons.
            var position = 0
            for (system in list) {
                position++
                if (position < 4) {
                    addSocialButtonView(system, context, container)
                } else {
                    if (position == 4) {
                        container.addView(
                            LayoutInflater.from(context)
                                .inflate(
                                    R.layout.social_more,
                                    container,
                                    false
                                )
                        )
                    }
                    addSocialButton(system, context, view, buttonSize)
                }
            }
            // The round-button row is added after the loop, so it sits below the "more" view.
            container.addView(view)
        }
    }

    private fun createSocialRow(context: Context): LinearLayout {
        return LinearLayout(context).apply {

            // Clipping is turned off so round buttons and their borders can draw outside the row's
            // bounds.
            clipChildren = false
            clipToPadding = false

            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        }
    }

    private fun addSocialButton(
        system: ExternalSystem,
        context: Context,
        container: LinearLayout,
        buttonSize: Int
    ) {
        LayoutInflater.from(context)
            .inflate(
                R.layout.social_circle_button, container, false
            ).apply {
                val button = findViewById<OvalButton>(R.id.oval_button)
                findViewById<TextView>(R.id.oval_label).apply {
                    text = system.description
                }

                // Zero width with weight 1 splits the row's width evenly among the round buttons.
                val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.weight = 1f

                layoutParams = params

                // The fixed square size is applied only when positive; otherwise the button keeps
                // its layout's own size.
                if (buttonSize > 0) {
                    val buttonParams = LinearLayout.LayoutParams(
                        buttonSize,
                        buttonSize
                    )
                    buttonParams.gravity = Gravity.CENTER

                    button.layoutParams = buttonParams
                }
                button.contentDescription = system.getSummary(context)
                button.setImageResource(system.logoResId)
                button.setColor(ContextCompat.getColor(context, system.colorResId))
                button.setBorderColor(ContextCompat.getColor(context, system.colorResId))
                button.setOnClickListener { view ->
                    onSocialButtonClick(system, view)
                }
                container.addView(this)
            }
    }

    /**
     * Label, colours, icon and description are set only when the inflated root is a
     * MaterialButton, but any root gets the click listener. The text colour comes from the
     * provider's errorResId. resources is asserted non-null, so this call throws if the controller
     * has no resources.
     */
    fun addSocialButtonView(
        system: ExternalSystem,
        context: Context,
        container: ViewGroup
    ) {
        LayoutInflater.from(context).inflate(R.layout.social_button, container, false).apply {
            if (this is MaterialButton) {
                text = this@SignInController.resources!!.getString(R.string.continue_with) + " " + system.description
                setBackgroundColor(this@SignInController.resources!!.getColor(system.colorResId))
                setTextColor(this@SignInController.resources!!.getColor(system.errorResId))
                icon = this@SignInController.resources?.getDrawable(system.logoResId)
                contentDescription = system.getSummary(context)
            }
            setOnClickListener { view ->
                onSocialClick(system, view)
            }
            container.addView(this)
        }
    }

    private fun onSocialClick(system: ExternalSystem, view: View) {
        onSocialProviderSelected(system)
    }

    private fun onSocialButtonClick(system: ExternalSystem, view: View) {
        onSocialProviderSelected(system)
    }

    /**
     * Removes the child at index 0 outright instead of flipping past it, so back navigation can no
     * longer reach it, and two calls remove two pages. Setting skipShown lets updateSkipViews show
     * the toolbar skip label.
     */
    fun hideFirstScreen() {
        skipShown = true
        viewFlipper?.removeViewAt(0)
        updateSkipViews()
    }

    /**
     * The email entry either pushes the sign-up screen for a result (in sign-up mode) or slides to
     * the next flipper page and focuses the first empty field. Any other provider authenticates
     * against the current service, with the third argument true when that service is not a device
     * account. With no current service, a default service is activated on a computation thread
     * under a progress dialog, and onServiceFetched replays the click on the main thread.
     */
    private fun onSocialProviderSelected(system: ExternalSystem) {
        if (system is EmailAuthorization) {
            if (isSigningUp()) {
                AppContainer.peekInstance().themeHolder.pushReplacingWithResult(router, null, requestCode)
            } else {
                viewFlipper?.setInAnimation(activity, R.anim.slide_in_next)
                viewFlipper?.setOutAnimation(activity, R.anim.slide_out_next)
                viewFlipper?.showNext()
                focusEmptyField()
            }
        } else {
            val service = AppContainer.peekInstance().account.currentService
            val serviceId = system.getId()
            if (service == null) {
                disposables.add(
                    Single.fromCallable<Service> {
                        AppContainer.peekInstance().authenticator.activateDefaultService()
                    }
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(ProgressDialogObserver<Service>(activity))
                        .subscribe(
                            { service ->
                                onServiceFetched(system, service)
                            }, { error ->
                                onServiceFetchError(error)
                            }
                        )
                )
            } else {
                system.authenticate(
                    activity,
                    service,
                    !service.isDeviceAccount,
                    null,
                    object : ExternalSystem.AuthCallback {}
                )
            }
        }
    }

    /**
     * Unless the build keeps sign-in in the back stack, a one-shot change listener pops this
     * controller after a change completes whose outgoing controller's getBaseController is this
     * one. It then pushes the next screen. With returnToPayment the new bundle copies every
     * argument, otherwise it starts empty. In both cases the four listed flags are written with
     * false as their default.
     */
    private fun navigateOnSuccess() {
        val controller = router
        if (!accountSession.oemBuildParams.isSignInKeptInBackStack && controller != null) {
            controller.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {
                override fun onChangeCompleted(
                    to: Controller?,
                    from: Controller?,
                    isPush: Boolean,
                    container: ViewGroup,
                    handler: ControllerChangeHandler
                ) {
                    if (from is BaseController && from.getBaseController() == this@SignInController) {
                        // The listener removes itself before popping, so the change caused by that
                        // pop is not handled by it again.
                        controller.removeChangeListener(this)
                        try {
                            router.popController(this@SignInController)
                        } catch (e: NullPointerException) {
                        }
                    }
                }

                override fun onChangeStarted(
                    to: Controller?,
                    from: Controller?,
                    isPush: Boolean,
                    container: ViewGroup,
                    handler: ControllerChangeHandler
                ) {
                }
            })
        }

        // The router captured above is reused for the push, and nothing is pushed when it is null.
        val arguments = args
        (if (returnToPayment) Bundle(arguments) else Bundle()).apply {
            for (key in listOf(
                "navigate_to_trial_dialog",
                "show_skip_button",
                "show_onboarding_text",
                "skip_registration_confirmation"
            )) {
                putBoolean(key, args.getBoolean(key, false))
            }

            if (controller != null) {
                AppContainer.peekInstance().themeHolder.pushReplacingWithResult(controller, this, getRequestCode())
            }

        }

    }

    /**
     * When the email is filled but the password is empty, the password field gets focus with a
     * Done action. In every other case the email field gets focus with a Next action, so the
     * keyboard moves on to the password.
     */
    private fun focusEmptyField() {
        val email = emailLayout?.editText?.text.toString().trim()
        if (email.isNotEmpty()) {
            val password = passwordLayout?.editText?.text.toString().trim()
            if (password.isEmpty()) {
                passwordLayout?.editText?.imeOptions = EditorInfo.IME_ACTION_DONE
                passwordLayout?.requestFocus()
                return
            }
        }
        emailLayout?.editText?.imeOptions = EditorInfo.IME_ACTION_NEXT
        emailLayout?.requestFocus()
    }

    /**
     * Runs again on every flipper layout change, so visibility follows skipShown and the
     * arguments. The help icon is always hidden here. The back button hides when the skip argument
     * is set or email is disabled. The toolbar skip label needs both the skip argument and a
     * removed first page. Both skip controls finish with result code 2.
     */
    private fun updateSkipViews() {
        helpImage?.apply {
            visibility = View.GONE
        }
        skipButton?.apply {
            visibility = if (showSkipButton()) View.VISIBLE else View.GONE
            setOnClickListener { v: View ->
                onSkipPressed(
                    v
                )
            }
        }
        backButton?.apply {
            setOnClickListener { onHelpBackPressed(it) }
            visibility = if (showSkipButton() or isEmailDisabled()) View.GONE else View.VISIBLE
        }
        skipLabel?.apply {
            text = getStringRes(R.string.skip)
            visibility = if (showSkipButton() and skipShown) View.VISIBLE else View.GONE
            setOnClickListener { v: View ->
                onSkipPressed(
                    v
                )
            }
        }
    }

    private fun onSkipPressed(v: View) {
        finishWithCode(2)
    }

    private fun onHelpBackPressed(v: View?) {
        goBackOrFinish()
    }

    private fun onHelpClicked(v: View) {
        finishCancelled()
    }

    /**
     * Hides the keyboard, then pops the top controller when the router's back stack is non-empty.
     * Otherwise it falls back to the activity's back handling, and does nothing when there is no
     * activity.
     */
    private fun goBackOrFinish() {
        setKeyboardVisible(false)
        if (router != null && router.backstackSize > 0) {
            router.popCurrentController()
        } else {
            val activity = activity
            if (activity != null) {
                activity.onBackPressed()
            }
        }
    }

    private fun onLayoutChanged(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        updateSkipViews()
    }

    /**
     * Null and empty URLs both count as absent.
     */
    private fun hasServerUrl(): Boolean {
        return !TextUtils.isEmpty(serverUrl)
    }

    /**
     * Returns early when the activity is finishing; a null activity throws at the assertion. Each
     * attempt creates a new authorization controller and attaches the result, cancel and loading
     * listeners before authorizeWithServices starts it, so the loading callbacks can lock the form
     * from the first request.
     */
    private fun startCredentialCheck(
        email: String,
        password: String,
        username: String
    ) {
        if (activity!!.isFinishing) {
            return
        }
        mChecker = AppContainer.peekInstance().themeHolder.createAuthorization(activity!!)
        mChecker.apply {
            withResultListener { registered, service -> onCheckResult(registered, service) }
            setCancelListener { onCheckCancelled() }
            withLoadingListener(
                object : AuthorizationController.LoadingListener {
                    override fun onLoadingStarted() {
                        setLoading(true)
                    }

                    override fun onLoadingFinished() {
                        setLoading(false)
                    }
                }
            )
            setServerUrl(serverUrl)
            authorizeWithServices(email, password, username)
        }
    }

    /**
     * A cancelled check ends the screen with result code 0.
     */
    private fun onCheckCancelled() {
        finishWithCode(0)
    }

    /**
     * A registered outcome is tracked under "email" with the returned service. Whether registered
     * or not, the screen then finishes with -1.
     */
    private fun onCheckResult(registered: Boolean, service: Service) {
        if (registered) {
            accountStore.trackService("email", service)
        }

        finishWithCode(-1)
    }

    private fun bindHelpLink(view: View) {
        view.findViewById<TextView>(R.id.forgot_password)?.apply {
            setOnClickListener { v ->
                onHelpLinkClicked(view, v)
            }
            // ORs the configured flag bits into the existing paint flags instead of replacing
            // them.
            paintFlags = view.resources.getInteger(R.integer.link_paint_flags) or paintFlags
        }

    }

    /**
     * With a configured recovery URL, the link opens that URL. Otherwise the current email text is
     * copied into the recovery field, its Done key is wired to send the request, and the flipper
     * slides on to the next page.
     */
    private fun onHelpLinkClicked(view: View, v: View) {
        if (accountSession.oemBuildParams.passwordRecoveryUrl.length > 0) {
            navigationController.openUrl(
                mainHost,
                accountSession.oemBuildParams.passwordRecoveryUrl
            )
        } else {
            recoveryLayout?.editText?.apply {
                setText(emailLayout?.editText?.text)
            }
            recoveryLayout?.editText?.imeOptions = EditorInfo.IME_ACTION_DONE
            recoveryLayout?.editText?.setOnEditorActionListener { _, actionId: Int, event: KeyEvent? ->
                onEmailEditorAction(view, actionId, event)
            }

            viewFlipper?.setInAnimation(v.context, R.anim.slide_in_next)
            viewFlipper?.setOutAnimation(v.context, R.anim.slide_out_next)
            viewFlipper?.showNext()
        }
    }

    /**
     * A blank recovery field is ignored. Returning false leaves the editor's default handling of
     * the action in place.
     */
    private fun onEmailEditorAction(view: View, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (!TextUtils.isEmpty(trimText(recoveryLayout))) {
                checkUserAndRecover(view, trimText(recoveryLayout))
            }
        }
        return false
    }

    /**
     * Shows both the progress dialog and the inline send spinner, and both success and error clear
     * them. Results are observed on the main thread because the handlers update views and show
     * dialogs.
     */
    @SuppressLint("StringFormatInvalid")
    private fun checkUserAndRecover(view: View, email: String) {
        showProgressDialog(null)
        setSubmitLoading(true)

        disposables.add(
            AccountApi.recoverPassword(email)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onRecoverSuccess(email, view) },
                    { throwable ->
                        onRecoverError(
                            throwable
                        )
                    })
        )
    }

    /**
     * Also removes the provider page if it is still there, so a skipped or failed provider load
     * lands on the form.
     */
    fun hideProgress() {
        if (!skipShown) {
            hideFirstScreen()
        }
        progressBar?.visibility = View.GONE
    }

    /**
     * Unless in recovery-only mode, the recovered address is copied back into the sign-in email
     * field for when the flipper returns to it.
     */
    private fun onRecoverSuccess(email: String, view: View) {
        dismissProgressDialog()
        setSubmitLoading(false)
        AlertDialog.Builder(activity!!, R.style.AlertDialogTheme)
            .setTitle(R.string.password_recovery_title)
            .setMessage(HtmlCompat.fromHtml(
                activity!!.getString(R.string.password_recovery_message, email),
                0
            ))
            .setPositiveButton(activity!!.getString(R.string.ok))
            {
                dialog, i -> onRecoveryDialogButton(dialog, i)
            }
            .show()

        if (!isRecoveryPassword()) {
            view.findViewById<EditText?>(R.id.email)?.setText(email)
        }
    }

    private fun onRecoverError(throwable: Throwable) {
        dismissProgressDialog()
        setSubmitLoading(false)
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.error)
            .setMessage(throwable.message)
            .setPositiveButton(activity!!.getString(R.string.ok), { dialog, _ ->
                dismissDialog(dialog)
            })
            .show()
    }

    private fun dismissDialog(dialog: DialogInterface) {
        dialog.dismiss()
    }

    /**
     * In normal mode the flipper slides back to the sign-in form. In recovery-only mode the target
     * controller receives onActivityResult with request 0 and result 0, and this screen closes as
     * cancelled.
     */
    private fun onRecoveryDialogButton(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
        if (!isRecoveryPassword()) {
            viewFlipper?.setInAnimation(activity, R.anim.slide_in_previous)
            viewFlipper?.setOutAnimation(activity, R.anim.slide_out_previous)
            viewFlipper?.showPrevious()
        } else {
            val target = targetController
            target?.onActivityResult(0, 0, null)
            finishCancelled()
        }
    }

    /**
     * An empty recovery field shows the required-field error and takes focus. Otherwise the error
     * is cleared, and the request is sent once the network dialog reports a connection; cancelling
     * that dialog closes the screen.
     */
    private fun onRecoverClicked(view: View, v: View) {
        val email = trimText(recoveryLayout)
        if (!TextUtils.isEmpty(email)) {
            showFieldError(recoveryLayout ?: return, null)
            NetworkAlertDialog(activity)
                .setConnectedListener {
                    startRecovery(
                        view,
                        email
                    )
                }
                .setCancelListener { onRecoveryCancelled() }
                .execute()
        } else {
            showFieldError(
                recoveryLayout ?: return,
                v.context.getString(R.string.username_required)
            )
            recoveryLayout?.requestFocus()
        }
    }

    private fun startRecovery(view: View, email: String) {
        checkUserAndRecover(view, email)
    }

    private fun onRecoveryCancelled() {
        val target = targetController
        target?.onActivityResult(0, 0, null)
        finishCancelled()
    }

    /**
     * The user sees no message; only the progress dialog is closed.
     */
    private fun onProviderError(throwable: Throwable) {
        throwable.printStackTrace()
        dismissProgressDialog()
    }

    /**
     * A null provider only closes the progress dialog.
     */
    private fun onProviderLoaded(system: ExternalSystem?) {
        dismissProgressDialog()

        system?.let {
            onSocialProviderSelected(it)
        }
    }

    /**
     * Submits only on Done and only when both email and password are non-empty. validateAndSubmit
     * still checks the username.
     */
    private fun onPasswordEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE
            && !TextUtils.isEmpty(trimText(emailLayout))
            && !TextUtils.isEmpty(trimText(passwordLayout))
        ) {
            validateAndSubmit()
        }
        return false
    }

    private fun bindSubmitButton(view: View) {
        view.findViewById<MaterialButton>(R.id.sign_in)?.apply {
            setOnClickListener { v ->
                onSubmitClicked(v)
            }
        }
    }

    private fun onBackButtonClicked(v: View) {
        finishCancelled()
    }

    private fun bindCloseButton(view: View) {
        view.findViewById<View>(R.id.close)?.apply {
            setOnClickListener { v: View ->
                onCloseClicked(v)
            }
        }
    }

    /**
     * The adjuster is installed only when both views exist and the gradient is visible. It runs
     * before every draw and on every scroll, and the pre-draw listener returns true so the draw
     * goes ahead. On tablets, the anchor's y property is used instead of its position in the
     * window.
     */
    private fun bindGradientBackground(view: View) {
        val trialDialog: Boolean = DisplayUtils.isTablet()
        val container = view.findViewById<View>(R.id.gradient_anchor)
        val gradient = view.findViewById<View>(R.id.gradient)
        if (gradient != null && container != null && gradient.visibility == View.VISIBLE) {
            val adjustGradientBackground = GradientBackgroundAdjuster(
                container,
                trialDialog,
                gradient
            )
            view.viewTreeObserver.addOnPreDrawListener {
                adjustGradientBackground()
                true
            }
            view.viewTreeObserver.addOnScrollChangedListener { adjustGradientBackground() }
        }
    }

    // Centres the gradient vertically on the anchor view.
    private class GradientBackgroundAdjuster(
        private val anchor: View,
        private val useY: Boolean,
        private val gradient: View
    ) : () -> Unit {

        override operator fun invoke() {
            adjustGradient()
        }

        /**
         * The gradient's width stands in for its height, and both halvings use integer division.
         * Example: anchor at window y 200 with height 101 gives a centre of 200 + 50 = 250. With a
         * gradient width of 300, gradient.y becomes 250 - 150 = 100.
         */
        private fun adjustGradient() {
            val location = IntArray(2)
            anchor.getLocationInWindow(location)
            val containerY: Float =
                (if (useY) anchor.y else location[1].toFloat())

            val gradientHeight = gradient.width
            val containerCenter = containerY + anchor.height / 2
            gradient.y = containerCenter - gradientHeight / 2
        }
    }

    /**
     * Saves the current child's view id, not its index. A child without an id saves View.NO_ID.
     */
    override fun onSaveViewState(view: View, outState: Bundle) {
        val index = viewFlipper?.currentView?.id
        if (index != null) {
            outState.putInt(stateKey, index)
        }
        super.onSaveViewState(view, outState)
    }

    /**
     * Advances the flipper until its current child has the id saved in onSaveViewState. The loop runs at most
     * childCount + 1 steps, so an id that matches no child ends the search instead of looping
     * forever. A missing key reads as 0.
     */
    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        viewFlipper?.let { flipper ->
            val childCount = flipper.childCount
            for (i in 0..childCount) {
                if (flipper.currentView?.id == savedViewState.getInt(stateKey)) {
                    break
                }
                viewFlipper!!.showNext()
            }
        }
        super.onRestoreViewState(view, savedViewState)
    }

    /**
     * Drops view references because the controller outlives its view between onDestroyView and a
     * later onCreateView.
     */
    override fun onDestroyView(view: View) {
        rootGroup = null
        socialGroup = null
        viewFlipper = null
        progressBar = null
        skipButton = null
        backButton = null
        helpImage = null
        emailLayout = null
        passwordLayout = null
        usernameLayout = null
        recoveryLayout = null
        super.onDestroyView(view)
    }

    /**
     * While loading, the send button's text is blanked so the recover_progress spinner shows in
     * its place, and the recovery field and button are disabled. Loading false restores the send
     * label.
     */
    private fun setSubmitLoading(loading: Boolean) {
        setRecoveryEnabled(!loading)
        view?.findViewById<MaterialButton>(R.id.recover)?.apply {
            if (loading) {
                text = ""
            } else {
                setText(R.string.send)
            }

            isEnabled = !loading
        }
        view?.findViewById<ProgressBar>(R.id.recover_progress)?.apply {
            visibility = if (loading) View.VISIBLE else View.GONE
        }
    }

    private fun setRecoveryEnabled(editable: Boolean) {
        view?.findViewById<TextInputLayout?>(R.id.recovery_layout)?.isEnabled = editable
    }

    /**
     * Driven by the authorization controller's loading callbacks. It disables the three fields and
     * both buttons, and swaps the sign-in label for the sign_in_progress spinner.
     */
    private fun setLoading(loading: Boolean) {
        setFieldsEnabled(!loading)
        view?.findViewById<MaterialButton>(R.id.sign_in)?.apply {
            if (loading) {
                text = ""
            } else {
                setText(R.string.sign_in)
            }

            isEnabled = !loading
        }

        view?.findViewById<MaterialButton>(R.id.sign_up)?.apply {
            isEnabled = !loading
        }
        view?.findViewById<ProgressBar>(R.id.sign_in_progress)?.apply {
            visibility = if (loading) View.VISIBLE else View.GONE
        }

    }

    private fun onSubmitClicked(v: View) {
        validateAndSubmit()
    }

    private fun onSkipClicked(view: View) {
        navigateOnSuccess()
    }

    /**
     * Email and password go through the stored layouts, while the username layout is looked up in
     * the view again.
     */
    private fun setFieldsEnabled(editable: Boolean) {
        emailLayout?.isEnabled = editable
        passwordLayout?.isEnabled = editable
        view?.findViewById<TextInputLayout?>(R.id.username_layout)?.isEnabled = editable
    }

    /**
     * Passes withLocalStore as false, so this path never reaches openNextController.
     */
    protected fun finishWithCode(resultCode: Int) {
        finishWithResult(resultCode, false)
    }

    /**
     * With withLocalStore and -1, it opens the news digest dialog instead of finishing. Otherwise,
     * navigateToTrialDialog posts the newest service on the bus and finishes with no intent.
     * Without that flag, a non-zero requestForResult with a back_command argument builds an intent
     * carrying it, and toLocalStore or open_bookmarks finish and then open that screen. Example:
     * requestForResult 5, back_command 3 and result -1 finish with an intent holding back_command
     * 3 and extra_created_service.
     */
    private fun finishWithResult(resultCode: Int, withLocalStore: Boolean) {
        if (withLocalStore && resultCode == -1) {
            openNextController()
        } else {
            var intent: Intent? = null

            if (navigateToTrialDialog)
                RxBus.getInstance().post(ServiceHolder(AppContainer.peekInstance().account.newestService))
            else {
                if (args.getInt("requestForResult") != 0) {
                    val backCommand =
                        args.getInt("back_command", -1)
                    if (backCommand != -1) {
                        intent = Intent()

                        intent.putExtra(
                            "back_command",
                            backCommand
                        )
                    }
                }
                if (args.getBoolean("toLocalStore", false)) {
                    openLocalStore(resultCode, intent)
                    return
                } else if (args.getBoolean("open_bookmarks", false)) {
                    openBookmarks(resultCode, intent)
                    return
                }
            }

            if (resultCode == -1 && intent != null) {
                intent.putExtra(
                    "extra_created_service",
                    AppContainer.peekInstance().account.newestService
                )
            }

            setResultAndFinish(resultCode, intent)
        }
    }

    /**
     * Finds the router before finishing and opens the local store on it afterwards. A null router
     * just finishes.
     */
    private fun openLocalStore(resultCode: Int, intent: Intent?) {
        val currentRouter = ScreenNavigator.findRouter(activity)
        setResultAndFinish(resultCode, intent)
        currentRouter?.let {
            AppContainer.peekInstance().themeHolder.openLocalStore(it)
        }
    }

    /**
     * Same order as openLocalStore: find the router, finish, then open bookmarks on the router
     * that was found.
     */
    private fun openBookmarks(resultCode: Int, intent: Intent?) {
        val router = ScreenNavigator.findRouter(activity)

        setResultAndFinish(resultCode, intent)
        router?.let {
            AppContainer.peekInstance().themeHolder.openBookmarks(router)
        }
    }

    /**
     * Registers this controller as the dialog's close listener, so onClose later finishes with -1.
     * If the result is not a NewsDigestDialog, no listener is set.
     */
    private fun openNextController() {
        val newsDigestDialog =
            AppContainer.peekInstance().themeHolder.showNewsDigestDialog(router, Bundle(), -1) as? NewsDigestDialog
        newsDigestDialog?.closeListener = this
    }

    /**
     * Error display is turned on even when clearing; a null message removes the text that was
     * shown.
     */
    private fun showFieldError(layout: TextInputLayout, message: String?) {
        layout.apply {
            isErrorEnabled = true
            error = message
        }
    }

    private fun setToggleVisibility(view: View, visible: Boolean) {
        val backButton = view.findViewById<View>(R.id.tablet_header)
        backButton?.visibility = if (visible) View.VISIBLE else View.GONE

        val closeButton = view.findViewById<View>(R.id.tablet_footer)
        closeButton?.visibility = if (!visible) View.GONE else View.VISIBLE
    }

    /**
     * When SDK mode forbids adding accounts, the screen shows a toast and closes at once: at
     * attach, as it has no activity or router at construction. Otherwise the onboarding screen
     * opens only when social login is usable.
     */
    override fun onAttach(view: View) {
        if (!accountSession.sdkModeOptions.isAllowAddAccount) {
            Toast.makeText(activity, "SDK does not permit to add account", Toast.LENGTH_LONG)
                .show()
            finishCancelled()
        } else if (canUseSocialLogin()) {
            activity?.let {
                AppContainer.peekInstance().permissionsAdapter.openOnboarding(
                    it
                )
            }
        }
        super.onAttach(view)
    }

    /**
     * True only when social login is available and the repository's shouldShowExternalSystems
     * returns false.
     */
    private fun canUseSocialLogin(): Boolean {
        return isSocialAvailable() && !providerRepository.shouldShowExternalSystems()
    }

    /**
     * The returned disposable goes into disposables with the controller's other subscriptions.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (canUseSocialLogin()) {
            disposables.add(providerRepository.dispatchActivityResult(requestCode, resultCode, data))
        }
    }

    /**
     * Called when the news digest dialog closes. It finishes with success, and because
     * withLocalStore is false the dialog is not opened again.
     */
    override fun onClose() {
        finishWithResult(-1, false)
    }

    /**
     * When not on the first child, it steps back one page with reverse animations and consumes the
     * event. On the first child it returns false so default back handling runs. A null flipper
     * throws at the assertion.
     */
    override fun handleBack(): Boolean {
        val displayedIndex = viewFlipper?.displayedChild!!
        if (displayedIndex > 0) {
            viewFlipper?.setInAnimation(activity, R.anim.slide_in_previous)
            viewFlipper?.setOutAnimation(activity, R.anim.slide_out_previous)
            viewFlipper?.showPrevious()
            return true
        }

        return false
    }

    /**
     * Sets the dialog size in pixels. The width comes from dialog_width, and the height is content
     * plus toolbar area plus 32 dp. In recovery mode the content includes both paddings; otherwise
     * the paddings are added to the toolbar height. Example: pages 400 and 520, paddings 24 and
     * 24, toolbar 56, and 32 dp as 64 px give 520 + 104 + 64 = 688.
     */
    override fun onPointSelected(index: Int, outSize: Point) {
        var socialHeight = socialGroup?.measuredHeight ?: 0
        val contentHeight: Int
        if (isRecoveryPassword()) {
            contentHeight = (getViewHeight(R.id.recovery_page)
                    + getVerticalPadding(R.id.content_top)
                    + getVerticalPadding(R.id.content_bottom))
        } else {
            contentHeight = Math.max(
                getViewHeight(R.id.sign_in_page),
                getViewHeight(R.id.social_page)
            )
            socialHeight = (
                getVerticalPadding(R.id.content_top).toFloat() + getVerticalPadding(R.id.content_bottom) + socialHeight
                ).toInt()
        }
        outSize.y = (contentHeight + socialHeight + DisplayUtils.dpToPx(32))
        outSize.x =
            resources?.getDimensionPixelOffset(R.dimen.dialog_width) ?: 0
    }
}
