/*
 * Builds the SDK's navigation bar from AppConfig.sdkModeOptions and feature flags, and wires each
 * button's click to a ScreenNavigator call, a bus event or the overflow menu. addButtons first
 * resets the menu and uses DisplayUtils to decide whether the layout is horizontal. It then adds
 * items in a fixed order: exit, home, catalog, library, the More button, then bookmarks, accounts
 * and settings. It ends with updateNavigationButtons, so enabled state is set only once all
 * children exist. A bookmark click checks the default service from serviceManager before choosing
 * between the bookmarks tab and sign-in.
 */
package com.evsanor.sdk.navigation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Router
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.navigation.NavigationBarManager
import com.evsanor.pressreader.android.navigation.NavigationBarManager.NavigationItem
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.reading.nativeflow.model.canBookmark
import com.evsanor.pressreader.android.view.NavigationBarButton
import com.evsanor.sdk.R

/**
 * Fills in the NavigationBarManager hooks. Apart from the four constructor values, the only state
 * it uses is the menu, reached through the inherited setNavigationMenu and getNavigationMenu.
 */
class NavigationBarController(
    private val appConfig: AppConfig,
    private val navigation: ScreenNavigator,
    private val serviceManager: ServiceRepository,
    private val serviceReachability: ServiceReachabilityChecker
) : NavigationBarManager() {

    /**
     * The exit button does not navigate on its own. It posts a BaseActivity.FinishEvent on the
     * shared RxBus and leaves the closing to whatever subscribes to that event.
     */
    private fun postReturnEvent() {
        RxBus.getInstance().post(BaseActivity.FinishEvent())
    }

    /**
     * Bookmarks need a default service that passes canBookmark. When there is no default service,
     * the check falls back to false, so the click opens authorization in defaultRouter with signIn
     * = true instead of opening the bookmarks tab in router.
     */
    private fun navigateToBookmarks(router: Router?, defaultRouter: Router?) {
        val canBookmark = serviceManager.defaultService?.let { canBookmark(it) } ?: false
        if (canBookmark) {
            navigation.openBookmarksTab(router)
        } else {
            navigation.openAuthorization(defaultRouter, signIn = true, recreateRouter = false)
        }
    }

    /**
     * Looks up the cell by id in the menu container's parent, not in the container itself. Returns
     * null when menuContainer is null, when it has no parent, or when the parent is not a
     * ViewGroup.
     */
    override fun findButtonContainer(menuContainer: ViewGroup?): ViewGroup? {
        return menuContainer?.parent?.let { it as? ViewGroup }?.findViewById(R.id.container_navigation_bar_cell)
    }

    /**
     * True as soon as any one of the six listed options is on. showBookmarksButton is not part of
     * this check, so enabling bookmarks alone leaves the result false.
     */
    override fun isCompact(): Boolean {
        val navigationOptions = appConfig.sdkModeOptions

        return navigationOptions.showExitButton ||
            navigationOptions.showHomeFeedButton ||
            navigationOptions.showCatalogButton ||
            navigationOptions.showMyLibraryButton ||
            navigationOptions.showSettingsButton ||
            navigationOptions.showAccountsButton
    }

    override fun addButtons(router: Router?, defaultRouter: Router?, context: Context, viewContainer: ViewGroup) {
        // Clears the menu before any item is added, so a menu left over from an earlier call to
        // addButtons is not reused.
        setNavigationMenu(null)
        val isTabletLayout = DisplayUtils.isTablet()

        // Both conditions must hold. A tablet showing the phone layout gives true; a tablet in its
        // own layout gives false.
        val isTablet =
                isTabletLayout && DisplayUtils.isPhoneLayout(context)

        // Tablet layouts count as horizontal in any orientation, phones only in landscape. Tracing
        // the two values, modifiedNavigationMeny works out to true only when the layout is not a
        // tablet layout and the device is not in landscape, that is, a phone in portrait.
        val isHorizontal = isTabletLayout || DisplayUtils.isLandscape()
        val modifiedNavigationMeny = !isTablet && !isHorizontal

        val navigationOptions = appConfig.sdkModeOptions

        if (navigationOptions.showExitButton) {
            // The exit item goes through addButtonOrMenuItem for a phone in portrait, or for a
            // phone layout on a non-tablet. In every other case it goes straight into the bar
            // through addButtonToContainer. Both branches pass the same id, icon, labels and click
            // action.
            if (modifiedNavigationMeny || (!isTabletLayout && DisplayUtils.isPhoneLayout(context))) {
                // items should be placed in navbar menu
                addButtonOrMenuItem(
                    R.id.navigation_button_exit,
                    modifiedNavigationMeny = false,
                    itemType = NavigationBarManager.NavigationItem.EXIT,
                    context = context,
                    viewContainer = viewContainer,
                    imageResId = R.drawable.sdk_icon_back,
                    labelResId = R.string.sdk_generic_exit,
                    menuLabelResId = R.string.sdk_generic_exit,
                    onClick = View.OnClickListener { _ ->
                        postReturnEvent()
                    }
                )
            } else {
                // items should be placed in navbar
                addButtonToContainer(
                    R.id.navigation_button_exit,
                    NavigationBarManager.NavigationItem.EXIT,
                    context,
                    viewContainer,
                    R.drawable.sdk_icon_back,
                    R.string.sdk_generic_exit,
                    R.string.sdk_generic_exit,
                    View.OnClickListener { _ ->
                        postReturnEvent()
                    }
                )
            }
        }

        // Home is hidden in landscape only when the app mode asks for it. In portrait,
        // isHomeDisabled is always false.
        val isHomeDisabled = appConfig.appMode.isHomeHiddenForHorizontalOrientation && DisplayUtils.isLandscape()
        val isHomeEnabled = navigationOptions.showHomeFeedButton

        // Home needs three things at once: the newsfeed feature flag, the SDK option, and not
        // being disabled for landscape.
        if (appConfig.featureFlags.isNewsfeedEnabled && isHomeEnabled && !isHomeDisabled) {
            addButtonOrMenuItem(
                R.id.navigation_button_home,
                false,
                NavigationBarManager.NavigationItem.HOME,
                context,
                viewContainer,
                R.drawable.sdk_icon_home,
                R.string.label_home,
                R.string.menu_label_home,
                View.OnClickListener { _ ->
                    navigation.openDefaultHome(router)
                }
            )
        }

        if (navigationOptions.showCatalogButton) {
            addButtonOrMenuItem(
                R.id.navigation_button_local_store,
                false,
                NavigationBarManager.NavigationItem.LOCAL_STORE,
                context,
                viewContainer,
                R.drawable.sdk_icon_publications,
                R.string.label_local_store,
                R.string.menu_label_local_store,
                View.OnClickListener { _ ->
                    navigation.openTrendsIfAvailable(router)
                }
            )
        }

        if (navigationOptions.showMyLibraryButton) {
            addButtonOrMenuItem(
                R.id.navigation_button_library,
                false,
                NavigationBarManager.NavigationItem.MY_LIBRARY,
                context,
                viewContainer,
                R.drawable.sdk_icon_library,
                R.string.label_library,
                R.string.menu_label_library,
                View.OnClickListener { _ ->
                    navigation.openDefaultSignIn(router)
                }
            )
        }

        // Bookmarks need both the feature flag and the SDK option. This combined value decides
        // both whether the More button appears and whether the bookmarks item is added.
        val isBookmarksButtonAllowed =
            appConfig.featureFlags.isBookmarksEnabled && navigationOptions.showBookmarksButton

        // The More button is added only in a non-horizontal layout, and only when at least one of
        // bookmarks, settings or accounts will also be added. Those are the same three items below
        // that pass !isHorizontal as their second argument.
        if (!isHorizontal && (isBookmarksButtonAllowed || navigationOptions.showSettingsButton || navigationOptions.showAccountsButton)) {
            addButtonOrMenuItem(
                R.id.navigation_menu_button,
                false,
                NavigationBarManager.NavigationItem.MORE,
                context,
                viewContainer,
                R.drawable.sdk_icon_more,
                R.string.sdk_label_more,
                R.string.sdk_label_more,
                View.OnClickListener { navBtn ->
                    getNavigationMenu()?.let {
                        // Shows the menu anchored to the tapped button. If no menu has been set,
                        // the click does nothing.
                        it.show(navBtn)
                    }
                }
            )
        }

        if (isBookmarksButtonAllowed) {
            // The second argument is !isHorizontal, which is true exactly in the layouts where the
            // More button was added. Accounts and settings below pass the same value.
            addButtonOrMenuItem(
                R.id.navigation_menu_button_bookmarks,
                !isHorizontal,
                NavigationBarManager.NavigationItem.BOOKMARKS,
                context,
                viewContainer,
                R.drawable.sdk_icon_bookmark,
                R.string.label_bookmark,
                R.string.menu_label_bookmarks,
                View.OnClickListener { _ ->
                    navigateToBookmarks(router, defaultRouter)
                }
            )
        }

        if (navigationOptions.showAccountsButton) {
            addButtonOrMenuItem(
                R.id.navigation_menu_button_accounts,
                !isHorizontal,
                NavigationBarManager.NavigationItem.ACCOUNTS,
                context,
                viewContainer,
                R.drawable.sdk_icon_profile,
                R.string.label_accounts,
                R.string.menu_label_accounts,
                View.OnClickListener { _ ->
                    navigation.openAccounts(router)
                }
            )
        }

        if (navigationOptions.showSettingsButton) {
            addButtonOrMenuItem(
                R.id.navigation_menu_button_settings,
                !isHorizontal,
                NavigationBarManager.NavigationItem.SETTINGS,
                context,
                viewContainer,
                R.drawable.sdk_icon_settings,
                R.string.label_settings,
                R.string.label_settings,
                View.OnClickListener { _ ->
                    navigation.openSectionById(router, 1)
                }
            )
        }

        // Runs after every item has been added, so the enabled state covers all buttons in
        // viewContainer, including those added in this pass.
        updateNavigationButtons(router, defaultRouter, viewContainer, context)
    }

    /**
     * Every child of viewContainer must be a NavigationBarButton, or the cast throws
     * ClassCastException. Only the listed item types get isEnabled set to the inverse of
     * hasReachableOfflineService; all other buttons keep their state.
     */
    override fun updateNavigationButtons(router: Router?, defaultRouter: Router?, viewContainer: ViewGroup, context: Context) {
        // Read once before the loop, so every button in this pass sees the same reachability
        // value.
        val connected = serviceReachability.hasReachableOfflineService()
        val count = viewContainer.childCount

        for (i in 0 until count) {
            val btn = viewContainer.getChildAt(i) as NavigationBarButton
            when (btn.itemType) {
                NavigationItem.HOTSPOT_MAP,
                NavigationItem.HOME,
                NavigationItem.BLOG,
                NavigationItem.BOOKMARKS,
                NavigationItem.BOOKMARKS_ANON,
                NavigationItem.SIGNIN,
                NavigationItem.ACCOUNTS_TABLET,
                NavigationItem.HELP_CENTER,
                NavigationItem.ABOUT -> btn.isEnabled = !connected
                else -> {}
            }
        }
    }
}
