/*
 * Hosts two Conductor routers in one activity: a main router for the screen stack, and a dialog
 * router layered above it whose root is always an EmptyController. onCreate attaches both routers,
 * restoring them from the saved bundle. It routes the launch intent only when neither router holds
 * content. The target is a forced controller from a deep link, a saved start page, or the theme
 * holder's trends route. Back presses and activity results reach the dialog stack first while a
 * dialog is open, then the main stack, and dismissing the last dialog over an empty main stack
 * finishes the activity.
 */
package com.evsanor.sdk

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.EmptyController
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.createFavoritesFilter
import com.evsanor.pressreader.android.deeplinking.DeepLinkHandler
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.ActivityResultRouter
import com.evsanor.pressreader.android.navigation.NavigationBarManager

/**
 * Implements ActivityResultRouter so outside code can reach both routers and feed results in
 * through onActivityResult2.
 */
internal class MainActivity : BaseActivity(), ActivityResultRouter {
    /**
     * Main screen stack; an empty backstack means no screen is open. It stays uninitialized until
     * setupRouters runs, which getSecondRouter checks before returning it.
     */
    private lateinit var router: Router

    /**
     * Attached to the dialog container from the same saved bundle, so an open dialog survives
     * recreation together with the screens beneath it.
     */
    private lateinit var dialogRouter: Router

    // The dialog router always keeps an empty root controller, so a dialog is open only above it
    private val isDialogShowing: Boolean
        get() = dialogRouter.backstackSize > 1

    /**
     * If the intent has no extras at all, forceOpenType stays null and the start-page path runs,
     * even for an intent DeepLinkHandler marks as force-open.
     */
    private fun handleIntent() {
        val forceOpenType = if (DeepLinkHandler.isForceOpenViewController(intent)) {
            intent.extras?.getString("forceOpenViewController", "")
        } else {
            null
        }
        // Turns "a force-open type was present" into a boolean; routeIntent's own result is not
        // consulted.
        val handledByController = forceOpenType?.let {
            AppContainer.peekInstance().themeHolder.routeIntent(router, dialogRouter, it, intent)
            true
        } ?: false
        if (!handledByController) {
            // A start page chosen in Settings (AppSettings.getStartPageUrl) opens first; without
            // a choice, the catalog. Its "|Favorites" tab (the Favorites choice) hands the catalog
            // the favourites filter, which opens the user's favourite titles.
            val settings = AppContainer.peekInstance().userProvider
            // Only the presence of the key decides whether a start page was chosen; its stored
            // value is read separately through startPageUrl.
            if (settings.preferences.contains("user_start_activity")) {
                val startPage = settings.startPageUrl
                // The saved value is split at the first "|": for "a|b", "a" is the route and "b"
                // the tab compared with the Favorites mode. With no "|", the tab is empty, so no
                // filter is added and the whole string is the route.
                if (startPage.substringAfter("|", "") == NewspaperFilter.Mode.Favorites.toString()) {
                    intent.putExtra("filter", createFavoritesFilter(AppContainer.peekInstance().account.allServices))
                }
                AppContainer.peekInstance().themeHolder.routeIntent(router, dialogRouter,
                    startPage.substringBefore("|"), intent)
            } else {
                AppContainer.peekInstance().themeHolder.openTrendsIfAvailable(router)
            }
        }
    }

    /**
     * Looked up again on every access; it is valid only after setContentView in onCreate.
     */
    private val dialogContainer: ViewGroup
        get() = findViewById(com.evsanor.pressreader.android.R.id.dialog_viewcontroller_container)

    private val navBarController: NavigationBarManager
        get() = AppContainer.peekInstance().themeManager

    private fun getContainer(): ViewGroup {
        return findViewById(com.evsanor.pressreader.android.R.id.viewcontroller_container)
    }

    /**
     * Uses the SDK's own R, unlike the two router containers above, which come from the
     * pressreader R.
     */
    private val navContainer: ViewGroup
        get() = findViewById<View>(R.id.navigationBar) as ViewGroup

    /**
     * Every controller on the main stack must be a BaseController, or the cast throws
     * ClassCastException.
     */
    private fun getTopController(): BaseController? {
        val count = router.backstackSize
        if (count > 0) {
            val controllerRecord = router.backstack[count - 1]
            return controllerRecord.controller as BaseController
        }
        return null
    }

    /**
     * Picks the controller the user currently sees: the top dialog while one is open, else the top
     * screen; null when the main stack is empty and no dialog is open.
     */
    private val currentController: BaseController?
        get() {
            if (isDialogShowing) {
                val top = dialogRouter.backstackSize - 1
                val controllerRecord = dialogRouter.backstack[top]
                return controllerRecord.controller as BaseController
            }
            return getTopController()
        }

    private fun setNavBarVisibility(visibility: Int) {
        findViewById<ViewGroup>(R.id.nav_bar).visibility = visibility
    }

    /**
     * Both routers must exist before handleIntent or the nav bar setup runs, since both are handed
     * to routeIntent and addButtons.
     */
    private fun setupRouters(savedInstanceState: Bundle?) {

        router = Conductor.attachRouter(this, getContainer(), savedInstanceState)
        dialogRouter = Conductor.attachRouter(this, dialogContainer, savedInstanceState)

        // On a fresh start there is no root yet. After recreation the saved EmptyController comes
        // back as root, so a second one is not set.
        if (!dialogRouter.hasRootController()) {
            dialogRouter.setRoot(RouterTransaction.with(EmptyController()))
        }

        dialogRouter.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {

            override fun onChangeCompleted(
                from: Controller?,
                to: Controller?,
                isPush: Boolean,
                container: ViewGroup,
                handler: ControllerChangeHandler
            ) {
                // Runs after each dialog change that leaves only the empty root. With no screen
                // underneath, the activity finishes; otherwise the top screen gets onEnter, as it
                // is visible again.
                if (!isDialogShowing) {
                    if (router.backstackSize == 0) {
                        finish()
                    } else {
                        val topController = getTopController()
                        topController?.onEnter()
                    }
                }
            }

            override fun onChangeStarted(
                from: Controller?,
                to: Controller?,
                isPush: Boolean,
                container: ViewGroup,
                handler: ControllerChangeHandler
            ) {

            }
        })
    }

    /**
     * Lets collaborators replay a result through the same dispatch as a real activity result.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Null until onCreate has attached the dialog router.
     */
    override fun getFirstRouter(): Router? = if (::dialogRouter.isInitialized) dialogRouter else null

    override fun getSecondRouter(): Router? = if (::router.isInitialized) router else null


    /**
     * The visible controller sees the result first; the base activity handling follows.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        currentController?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back goes to the dialog router only while a dialog sits above the root, so back never pops
     * the EmptyController. Unhandled back then tries the main stack, and finally the default
     * activity behaviour.
     */
    override fun onBackPressed() {
        val handled = if (isDialogShowing) dialogRouter.handleBack() else false
        if (!handled) {
            if (!router.handleBack()) super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupRouters(savedInstanceState)

        // The launch intent is routed only on a fresh start. For example, a restored main stack of
        // 2, or a restored open dialog (dialog backstack 2), skips it, so recreation does not
        // reopen the start page.
        if (router.backstackSize == 0) {
            if (dialogRouter.backstackSize <= 1) {
                handleIntent()
            }
        }

        // Nav bar buttons are added only when routing put something on the main stack. The bar is
        // made visible only in compact mode; otherwise the layout's visibility stays.
        if (router.backstackSize > 0) {
            navBarController.addButtons(router, dialogRouter, this, navContainer)
            if (navBarController.isCompact()) {
                setNavBarVisibility(View.VISIBLE)
            }
        }
    }
}
