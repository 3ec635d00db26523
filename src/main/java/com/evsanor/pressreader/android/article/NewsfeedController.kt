/*
 * Hosts the newsfeed reading screen. It inflates a layout, resolves a ViewMode from the launching
 * Intent's extras, and then wires up two things: an ArticleView (native or web) and a child router
 * rooted at an EmptyController. Callbacks from the ArticleView listener update the shared mode
 * field, animate the toolbar, and show or hide a start-screen choice popup. Back presses go first
 * to the child router and then to the article view. A changed result from the destination screen,
 * or a location permission result, resets the view to top news. onDestroyView disposes the
 * campaign request and drops every view reference.
 */
package com.evsanor.pressreader.android.article

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.articleview.ArticleSource
import com.evsanor.pressreader.android.articleview.ArticleView
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.net.GiftApi
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.di.ServiceHolder
import com.evsanor.pressreader.android.navigation.NavigationBarManager
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.payment.threeds.view.ServiceDialogs
import com.evsanor.pressreader.android.permissions.PermissionHelper
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController.ViewMode
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import javax.inject.Inject

class NewsfeedController(args: Bundle?) : BaseController(args) {

    @Inject
    lateinit var viewModelProvider: ViewModelProvider.Factory

    private lateinit var viewModel: ArticlesViewModel
    /**
     * Set in setupSmartFlow and nulled in onDestroyView, so every later use goes through a safe
     * call.
     */
    private var smartFlowView: ArticleView? = null
    private var childRouter: Router? = null
    private var childContainer: ViewGroup? = null
    /**
     * Only the Intent constructor sets this. When it is null, mode stays TopNews and the article
     * and profile ids are null.
     */
    private var intent: Intent? = null
    /**
     * Passed to openWithTransition and matched again in onActivityResult to recognise results from
     * the destination screen.
     */
    private val requestCode = 20005

    /**
     * Cleared once the popup is shown, so showPopupIfReady shows it at most once per controller
     * instance.
     */
    private var popupEnabled = true
    private var animationPending = false
    private var popupView: View? = null
    private var campaignDisposable: Disposable? = null
    /**
     * Assigned in onCreateView before any reader runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mode: ViewMode

    constructor() : this(null)

    constructor(intent: Intent) : this() {
        this.intent = intent
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // Injection must come before setupViewModel, which reads the lateinit viewModelProvider.
        ServiceHolder.instance.service?.inject(this)

        val view = inflater.inflate(R.layout.controller_newsfeed, container, false)
        popupView = view.findViewById(R.id.popup_newsfeed_settings)

        // Later steps override this default in order. For example, extras mode="Bookmarks" plus a
        // non-empty profileId end up as Profile.
        mode = ViewMode.TopNews

        val hasModeArg = intent?.hasExtra("mode") == true
        if (hasModeArg) {
            // valueOf throws IllegalArgumentException when the extra names no ViewMode constant,
            // and the !! throws when the extra exists but is null.
            mode = ViewMode.valueOf(intent?.getStringExtra("mode")!!)
        }

        val profileId = intent?.getStringExtra("profileId")
        if (!TextUtils.isEmpty(profileId)) {
            mode = ViewMode.Profile
            handleCampaignLink()
        }

        // Must run after mode is final, because setupViewModel compares mode.name. It must also
        // run before setupSmartFlow, which passes viewModel to attachTo.
        setupViewModel()

        val articleId = intent?.getStringExtra("articleId")
        setupSmartFlow(view, articleId, profileId)
        setupChildRouter(view)

        return view
    }

    override fun getControllerArgs(): Any? {
        return intent
    }

    private fun setupViewModel() {
        // Scoped to this controller's own viewModelStore, so the ViewModel lives as long as that
        // store does.
        viewModel = ViewModelProvider(viewModelStore, viewModelProvider)
                .get(ArticlesViewModel::class.java)
        viewModel.serviceFailed
                .observe(lifecycleWrapper, Observer { service -> onServiceLoaded(service) })

        // Services are observed only when the resolved mode's name equals the start mode held by
        // themeHolder.
        if (mode.name == AppContainer.peekInstance().themeHolder.startMode) {
            viewModel.observeServices()
        }
    }

    private fun setupChildRouter(realView: View) {
        childContainer = realView.findViewById(R.id.child_controller_container)
        // If the layout has no such container, childRouter stays null and handleBack treats its
        // backstack size as 0.
        childContainer?.let {
            val router = getChildRouter(it)
            // The root is set only when the router has none, so a router that already has a
            // backstack keeps it.
            if (!router.hasRootController()) {
                router.setRoot(RouterTransaction.with(EmptyController()))
            }
            childRouter = router
        }
    }

    private fun setupSmartFlow(realView: View, articleId: String?, profileId: String?) {
        // The layout must provide an ArticleView under smart_flow_native, because this unchecked
        // cast throws otherwise.
        smartFlowView = realView.findViewById<View>(R.id.smart_flow_native) as ArticleView
        (smartFlowView as? NativeSmartFlow)?.homeOnBack = false

        smartFlowView?.let {
            it.attachTo(
                    mode, null, ArticleSource(articleId),
                    lifecycleWrapper,
                    viewModel,
                    router
            )
        }

        smartFlowView?.setListener(object : ArticleHtmlWebViewRoot.Listener() {

            // This callback hops to the UI thread before touching views. It also copies the view's
            // current mode back into the controller's mode field when they differ.
            override fun onTitleUpdated(titleBar: String, isArticleValid: Boolean) {
                if (!TextUtils.isEmpty(titleBar)) {
                    activity?.runOnUiThread {
                        animateToolbar(true)

                        smartFlowView?.let {
                            if (mode !== it.getMode()) {
                                val mode = it.getMode()
                                this@NewsfeedController.mode = mode
                            }
                        }
                    }
                }
            }

            // Delegates back navigation to the hosting activity, found from the root view's
            // context.
            override fun onGoBack() {
                val activity = ScreenNavigator.findActivity(realView.context)
                activity?.onBackPressed()
            }

            override fun onCommentSelected(article: Article, comment: Comment) {
                smartFlowView?.showArticle(article, comment)
            }

            override fun onArticleSelected(article: Article) {
                smartFlowView?.setArticle(article)
            }

            fun onOpenInterests(config: Boolean) {
                openDestinationScreen(if (config) "MODE_ADD_INTERESTS" else null)
            }

            override fun onOnboardingShown() {
                openDestinationScreen("MODE_EDIT_PUBLICATIONS")
            }

            override fun onTopNewsSelected() {
                openEditInterests()
            }

            // Keeps the mode field in step with the view, so onAttach and other readers of mode
            // see the mode the view last reported.
            override fun onViewChanged(newMode: ViewMode) {
                if (mode !== newMode) {
                    mode = newMode
                }
            }

            override fun onPageVisibilityChanged() {
                super.onPageVisibilityChanged()
                // isFinishing is checked inside the runnable because the activity may finish
                // between posting and running it.
                activity?.runOnUiThread {
                    val current = activity
                    if (current != null && !current.isFinishing) hidePopup()
                }
            }

            override fun onReady() {
                activity?.runOnUiThread {
                    val current = activity
                    if (current != null && !current.isFinishing) showPopupIfReady(realView)
                }
            }
        })

        // With a profile id, the view loads that document along with the optional bookmark.
        // Profile mode reached without a profile id (for example, extra mode="Profile") loads a
        // null URL instead.
        if (!TextUtils.isEmpty(profileId)) {
            val bookmarkId = intent?.getStringExtra("bookmarkId")
            smartFlowView?.setDocumentUrl(profileId, bookmarkId)
        } else if (mode === ViewMode.Profile) {
            smartFlowView?.loadUrl(null)
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        // Disposing here stops the campaign request's callbacks from running after this view is
        // torn down.
        campaignDisposable?.dispose()
        campaignDisposable = null
        smartFlowView?.destroy()
        smartFlowView = null
        popupView = null
        childContainer = null
        childRouter = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Resets whenever location is granted or no rationale is to be shown, whatever the
        // requestCode.
        if (PermissionHelper.isPermissionGranted(AppContainer.peekInstance().appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                || !PermissionHelper.shouldShowRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            resetToTopNews()
        }
    }

    override fun handleBack(): Boolean {
        // Short-circuiting means handleBack is only called when the backstack has more than one
        // entry, so the EmptyController root is never popped.
        val isChildControllerVisible = (childRouter?.backstackSize ?: 0) > 1 && childRouter?.handleBack() == true
        val isNativeSearchActive = smartFlowView is NativeSmartFlow && (smartFlowView as NativeSmartFlow).isSearchActive()

        // Returns true when the child router consumed the press. Returns false, leaving back to
        // the host, when neither the child nor the article view can handle it.
        if (isChildControllerVisible || (smartFlowView?.canGoBack() != true && !isNativeSearchActive)) {
            return isChildControllerVisible
        }

        // Otherwise the press goes to the flavour-specific back action. Any other ArticleView type
        // does nothing here, yet the press still counts as handled.
        when (smartFlowView) {
            is NativeSmartFlow -> (smartFlowView as NativeSmartFlow).closeCurrent(true)
            is ArticleHtmlWebViewRoot -> (smartFlowView as ArticleHtmlWebViewRoot).articleController?.onBackPressed()
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a result for this controller's requestCode with RESULT_HAS_CHANGES set to true
        // resets the view. Every result is still forwarded to the article view.
        if (requestCode == this.requestCode && data?.getBooleanExtra("RESULT_HAS_CHANGES", false) == true) {
            resetToTopNews()
        }
        smartFlowView?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onActivityResumed(activity: Activity) {
        // Fullscreen is switched on while the activity is resumed and off again when it pauses.
        smartFlowView?.setFullscreen(true)
        super.onActivityResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        smartFlowView?.setFullscreen(false)
        super.onActivityPaused(activity)
    }

    override fun onReady() {
        super.onReady()
        handleBack()
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Bookmarks mode highlights the bookmarks item. Every other mode, Profile included,
        // highlights home.
        if (mode === ViewMode.Bookmarks) {
            navBarController.setActiveButton(this, NavigationBarManager.NavigationItem.BOOKMARKS)
        } else {
            navBarController.setActiveButton(this, NavigationBarManager.NavigationItem.HOME)
        }

        // Each attach clears the shown article before restoring fullscreen.
        smartFlowView?.clearArticle()
        smartFlowView?.setFullscreen(true)
    }

    private fun handleCampaignLink() {
        // Reads extras from the host activity's intent, not the intent field. Because also is
        // inline, the return below exits handleCampaignLink without sending any request.
        activity?.also {
            val campaignId = it.intent?.getStringExtra("campaignId")
            if (TextUtils.isEmpty(campaignId)) {
                return
            }

            val profileId = it.intent?.getStringExtra("profileId")
            val cid = it.intent?.getStringExtra("cid")

            // The previous subscription is disposed first, so only one allocation request is ever
            // in flight.
            campaignDisposable?.dispose()
            campaignDisposable = GiftApi.allocateGiftWithMessage(campaignId, profileId, cid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onCampaignLinkSuccess() },
                            { error ->
                                AppContainer.peekInstance().cacheProvider
                                        .createMessageDialog(it, it.getString(R.string.titleError), error.message).show()
                            })
        }
    }

    private fun onCampaignLinkSuccess(): Unit {
    }

    private fun onServiceLoaded(service: Service?) {
        service?.let {
            // Posting null consumes the event. The resulting null delivery re-enters this method,
            // and the let block skips it.
            viewModel.serviceFailed.postValue(null)

            ServiceDialogs.showConfirmDialogFor(it, this)
        }
    }

    fun animateToolbar(withAnimation: Boolean) {
        // Runs only when animation is requested and a pending flag is set, and clears the flag so
        // the animation plays once.
        if (withAnimation && animationPending) {
            animationPending = false

            // Falls back to 0 when resources is unavailable, in which case the views start at
            // their rest position.
            val dp8 = resources?.getDimensionPixelSize(R.dimen.cat_rdb8dpi) ?: 0
            val toolbar =
                    if (DisplayUtils.isWebSmartFlow())
                        (smartFlowView as ArticleHtmlWebViewRoot).toolBar.getChildAt(0)
                    else
                        null
            val menuActionsView = (smartFlowView as View)
                    .findViewById<View>(R.id.menu_actions)
            val views = arrayOf<View?>(toolbar!!, menuActionsView)
            for (view in views) {
                // Only visible views are lifted by dp8 pixels; they are then animated back down to
                // 0.
                if (view?.visibility == View.VISIBLE) {
                    view.translationY = -dp8.toFloat()
                }
            }

            // Staggers the animations: the first visible view starts after 100 ms and the second
            // after 200 ms, each lasting 300 ms.
            var delay = 100
            for (view in views) {
                if (view?.visibility == View.VISIBLE) {
                    view.animate()
                            .translationY(0f)
                            .setDuration(300)
                            .setStartDelay(delay.toLong())
                    delay += 100
                }
            }
        }
    }

    /**
     * Reveals the tint only after the popup has finished sliding in.
     */
    private class PopupShowListener internal constructor(private val tint: View) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            tint.visibility = View.VISIBLE
        }
    }

    fun openEditInterests() {
        openDestinationScreen("MODE_EDIT_INTERESTS")
    }

    private fun openDestinationScreen(mode: String?) {
        val bundle = Bundle()
        // A null mode leaves out MODE_KEY entirely; onOpenInterests(false) takes this path.
        mode?.let { bundle.putString("MODE_KEY", it) }
        bundle.putString("DESTINATION_SCREEN_KEY", "DESTINATION_SCREEN_HOME")
        navigationController.openWithTransition(activityRouter, bundle, requestCode)
    }

    /**
     * Hides the tint as the slide-out starts and the popup when it ends.
     */
    private class PopupSlideListener internal constructor(private val tint: View, private val popupView: View) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            tint.visibility = View.GONE
        }

        override fun onAnimationRepeat(animation: Animation) {
        }

        override fun onAnimationEnd(animation: Animation) {
            popupView.visibility = View.GONE
        }
    }

    /**
     * Any touch on the tint starts the slide-out. Returning false leaves the event unconsumed.
     */
    private fun onPopupTouched(popupView: View, controller: NewsfeedController, h: Int, tintView: View, v: View, event: MotionEvent): Boolean {
        val animation = controller.createSlideAnimation(h, tintView, popupView)
        popupView.startAnimation(animation)
        return false
    }

    private fun onTopNewsTapped(popupView: View, controller: NewsfeedController, h: Int, tintView: View, view: View) {
        val animation = controller.createSlideAnimation(h, tintView, popupView)
        popupView.startAnimation(animation)

        // Storing 0 means later showPopupIfReady calls match neither the -1 branch nor the show
        // branch, so the popup is not shown again.
        AppContainer.peekInstance().userProvider.userStartActivityAsk = 0
    }

    private fun onNewsfeedTapped(popupView: View, controller: NewsfeedController, h: Int, tintView: View, view: View) {
        val animation = controller.createSlideAnimation(h, tintView, popupView)
        popupView.startAnimation(animation)

        // Storing "Newsfeed" fails the first condition in showPopupIfReady, which suppresses the
        // popup from then on.
        AppContainer.peekInstance().userProvider.userStartActivity = "Newsfeed"
    }

    private fun createSlideAnimation(h: Int, tintView: View, popupView: View): TranslateAnimation {
        // Moves the popup from its place down by h pixels over 500 ms, accelerating as it goes.
        val animation = TranslateAnimation(0f, 0f, 0f, h.toFloat())
        animation.interpolator = AccelerateInterpolator()
        animation.duration = 500
        animation.setAnimationListener(PopupSlideListener(tintView, popupView))
        return animation
    }

    /**
     * Acts on the popup_newsfeed_settings view held in popupView and drops the reference, so later
     * calls only re-run animateToolbar.
     */
    private fun hidePopup() {
        animateToolbar(true)
        popupView?.visibility = View.GONE
        popupView = null
    }

    private fun showPopupIfReady(realView: View) {
        // The popup needs four things at once: not yet shown, the web flavour, the view in TopNews
        // mode, and the user not having chosen Newsfeed.
        if (popupEnabled && DisplayUtils.isWebSmartFlow() && smartFlowView?.getMode() == ViewMode.TopNews && AppContainer.peekInstance().userProvider.userStartActivity != "Newsfeed") {
            // -1 means the prompt state has not been stored yet
            val state = AppContainer.peekInstance().userProvider.userStartActivityAsk
            // The ask state runs -1 → 1 → shown. The first qualifying call only stores 1, and a
            // later call with state 1 shows the popup. Any other value, such as 0, does nothing.
            if (state != -1) {
                if (state == 1) {
                    popupEnabled = false

                    val popupView = realView.findViewById<View>(R.id.newsfeed_settings_content)
                    val tintView = realView.findViewById<View>(R.id.newsfeed_mask)

                    // measure(0, 0) uses UNSPECIFIED for both dimensions, so measuredHeight is the
                    // content's natural height. That height is used as the slide distance both in
                    // and out.
                    popupView.measure(0, 0)
                    val h = popupView.measuredHeight

                    val newsfeedBtn = popupView.findViewById<View>(R.id.newsfeed_btn)
                    newsfeedBtn?.setOnClickListener { v -> onNewsfeedTapped(popupView, this, h, tintView, v) }

                    val topNewsBtn = popupView.findViewById<View>(R.id.top_news_btn)
                    topNewsBtn?.setOnClickListener { v -> onTopNewsTapped(popupView, this, h, tintView, v) }

                    tintView.setOnTouchListener { v, event -> onPopupTouched(popupView, this, h, tintView, v, event) }

                    // Slides in from h pixels below over 1000 ms while decelerating. Visibility is
                    // set right after the animation starts.
                    val animation = TranslateAnimation(0f, 0f, h.toFloat(), 0f)
                    animation.duration = 1000
                    animation.interpolator = DecelerateInterpolator()
                    animation.setAnimationListener(PopupShowListener(tintView))

                    popupView.startAnimation(animation)
                    popupView.visibility = View.VISIBLE
                }
            } else {
                AppContainer.peekInstance().userProvider.userStartActivityAsk = 1
            }
        }
    }

    fun resetToTopNews() {
        // Leaves only the EmptyController root on the child router before the mode is reset.
        childRouter?.popToRoot()

        mode = ViewMode.TopNews

        // The native flavour reopens top news, while the web flavour reloads its article. Other
        // ArticleView types only get the mode change.
        when (smartFlowView) {
            is NativeSmartFlow -> (smartFlowView as NativeSmartFlow).openTopNews(null, true)
            is ArticleHtmlWebViewRoot -> (smartFlowView as ArticleHtmlWebViewRoot).reloadArticle()
        }
    }
}
