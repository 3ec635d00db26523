/*
 * Builds a navigation bar of NavigationBarButton views and an optional overflow NavigationMenu,
 * and keeps track of which item is active. Subclasses implement addButtons,
 * updateNavigationButtons, findButtonContainer and isCompact, and fill the bar by calling
 * addButton, addButtonToContainer, addMenuItem or addButtonOrMenuItem. The overflow menu is
 * created on the first addMenuItem call and uses the same title mapper as the buttons, through
 * getTitleProvider. setActiveButton marks the matching menu items and bar buttons and stores the
 * active button's type. hasButton searches the same two places, the menu first.
 */
package com.evsanor.pressreader.android.navigation

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bluelinelabs.conductor.Router
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.view.NavigationBarButton
import com.evsanor.pressreader.android.view.NavigationBarButtonProfile

abstract class NavigationBarManager {

    /**
     * Assigned only when setActiveButton finds an active bar button and never reset, so it keeps
     * its old value when no button ends up active.
     */
    private var selectedButton: NavigationItem? = null

    /**
     * Stays null until the first addMenuItem call or a setNavigationMenu call.
     */
    private var navigationMenu: NavigationMenu? = null

    private val titleProvider: TitleMapper = DefaultTitleMapper()


    /**
     * Only a LinearLayout with VERTICAL orientation counts as vertical; any other ViewGroup, such
     * as a FrameLayout, is treated as horizontal.
     */
    private fun isVertical(navigationBar: ViewGroup) = navigationBar is LinearLayout && navigationBar.orientation == LinearLayout.VERTICAL


    /**
     * Buttons and the menu both get the mapper through this method rather than the field, so an
     * override here reaches both.
     */
    protected open fun getTitleProvider(): TitleMapper = titleProvider

    private fun createMenu(context: Activity?) {
        val titleProvider = getTitleProvider()
        // The context is forced non-null here, so the first addMenuItem call must supply one.
        navigationMenu = NavigationMenu(context!!, titleProvider)
    }

    fun addButton(layoutId: Int,
                  name: NavigationItem,
                  context: Context?,
                  navigationBar: ViewGroup,
                  titleResId: Int,
                  iconResId: Int,
                  selectedIconResId: Int,
                  listener: View.OnClickListener?) {
        // Only ACCOUNTS_TABLET gets the profile variant, and that variant requires a non-null
        // context; every other item gets the plain button.
        val btn = if (name == NavigationItem.ACCOUNTS_TABLET) {
            NavigationBarButtonProfile(context!!, null)
        } else {
            NavigationBarButton(context, null)
        }
        btn.configure(layoutId, name, titleResId, iconResId, selectedIconResId, isVertical(navigationBar), listener, getTitleProvider())
        navigationBar.addView(btn)
    }

    fun addButtonOrMenuItem(layoutId: Int,
                            modifiedNavigationMeny: Boolean,
                            itemType: NavigationItem,
                            context: Context?,
                            viewContainer: ViewGroup,
                            imageResId: Int,
                            labelResId: Int,
                            menuLabelResId: Int,
                            onClick: View.OnClickListener?) {
        // Drawer items go into the overflow menu instead of the bar, so viewContainer and layoutId
        // are not used for them. The icon stays the same when selected; only its tint changes.
        if (modifiedNavigationMeny) {
            // The menu row takes menuLabelResId, while the bar button on the other path takes
            // labelResId.
            addMenuItem(itemType, context, menuLabelResId, imageResId, imageResId, onClick)
        } else {
            addButton(layoutId, itemType, context, viewContainer, labelResId, imageResId, imageResId, onClick)
        }
    }

    fun addMenuItem(name: NavigationItem?,
                    context: Context?,
                    titleResId: Int,
                    iconResId: Int,
                    selectedIconResId: Int,
                    listener: View.OnClickListener?) {
        if (navigationMenu == null) {
            // The cast means the context must be an Activity (or null); any other Context type
            // throws ClassCastException.
            createMenu(context as Activity?)
        }
        // New items start visible, enabled, unbadged and unselected. They are appended in call
        // order, which is the order they appear in the menu, and duplicates are not rejected.
        val item = NavigationMenu.MenuItem(name!!, titleResId, iconResId, selectedIconResId, listener)
        navigationMenu!!.getItems().add(item)
    }



    /**
     * Builds the bar's buttons into viewContainer. router is the tab router the screens open on;
     * defaultRouter is the activity's router above it.
     */
    abstract fun addButtons(router: Router?, defaultRouter: Router?, context: Context, viewContainer: ViewGroup)

    abstract fun updateNavigationButtons(router: Router?, defaultRouter: Router?, viewContainer: ViewGroup, context: Context)

    fun addButtonToContainer(layoutId: Int,
                             name: NavigationItem,
                             context: Context?,
                             navigationBar: ViewGroup,
                             imageResId: Int,
                             labelResId: Int,
                             menuLabelResId: Int,
                             listener: View.OnClickListener?) {
        // Returns without adding anything when the subclass finds no container for this bar.
        val container: ViewGroup = findButtonContainer(navigationBar) ?: return
        val btn = if (name == NavigationItem.ACCOUNTS_TABLET) {
            NavigationBarButtonProfile(context!!, null)
        } else {
            NavigationBarButton(context, null)
        }
        // The same icon is passed for both states, so only the tint distinguishes a selected
        // button.
        btn.configure(layoutId, name, labelResId, imageResId, imageResId, isVertical(navigationBar), listener, getTitleProvider())
        container.addView(btn)
    }

    abstract fun findButtonContainer(navigationBar: ViewGroup?): ViewGroup?

    fun getSelectedButton() = selectedButton

    abstract fun isCompact(): Boolean

    protected fun getNavigationMenu() = navigationMenu



    /**
     * Returns true on the first match. It checks menu items first, then only the direct children
     * of R.id.navigationBar, each of which must be a NavigationBarButton. The controller must be
     * attached to an activity.
     */
    fun hasButton(controller: BaseController, buttonName: NavigationItem): Boolean {
        navigationMenu?.let { menu ->
            menu.getItems().forEach {
                if (it.itemName == buttonName) {
                    return true
                }
            }
        }
        controller.getActivity()!!.findViewById<ViewGroup>(R.id.navigationBar)?.let { navigationBar ->
            for (i in 0 until navigationBar.childCount) {
                val button = navigationBar.getChildAt(i) as NavigationBarButton
                if (button.getItemType() == buttonName) {
                    return true
                }
            }
        }
        return false
    }

    protected fun setNavigationMenu(value: NavigationMenu?) {
        navigationMenu = value
    }

    fun setActiveButton(controller: BaseController, buttonName: NavigationItem) {
        // Acts only for controllers whose router is their tab router; otherwise the bar is left as
        // it is.
        if (controller.router == null || controller.router != controller.tabRouter) {
            return
        }

        if (controller.getActivity() == null) {
            Logger.error("setNavigationButtonActive", "View controller is not attached to activity")
            return
        }
        val activity = controller.getActivity()!!
        val navigationBar = activity.findViewById<ViewGroup>(R.id.navigationBar)
        if (navigationBar == null) {
            Logger.error("setNavigationButtonActive", "Cannot find navigationBar")
            return
        }
        var hasActiveMenuItem = false
        navigationMenu?.let { navigationMenu ->
            for (item in navigationMenu.getItems()) {
                // Every item's selected flag is recomputed, so the previous selection is cleared.
                item.selected = item.itemName == buttonName
                if (item.selected) {
                    hasActiveMenuItem = true
                }
            }
        }
        for (i in 0 until navigationBar.childCount) {
            val button = navigationBar.getChildAt(i) as NavigationBarButton
            // The MORE button stays active while one of the menu items is selected
            button.setActive(button.getItemType() == buttonName || hasActiveMenuItem && button.getItemType() == NavigationItem.MORE)
            if (button.isActive()) {
                // If several buttons become active, the last one in child order is the one stored.
                selectedButton = button.getItemType()
            }
        }
    }

    /**
     * Maps an item to a string; NavigationMenu passes this string to its tracking call.
     */
    interface TitleMapper {
        fun getTitle(name: NavigationItem): String
    }

    enum class NavigationItem {
        HOME,
        MY_LIBRARY,
        MORE,
        LOCAL_STORE,
        BOOKMARKS,
        BOOKMARKS_ANON,
        HOTSPOT_MAP,
        ACCOUNTS,
        ACCOUNTS_TABLET,
        SETTINGS,
        ABOUT,
        BLOG,
        HELP_CENTER,
        SIGNIN,
        EXIT
    }

    /**
     * Returns fixed English strings. BOOKMARKS_ANON and ACCOUNTS_TABLET share titles with
     * BOOKMARKS and ACCOUNTS. The when is exhaustive, so adding a NavigationItem requires a branch
     * here.
     */
    class DefaultTitleMapper : TitleMapper {

        override fun getTitle(name: NavigationItem): String {
            return when (name) {
                NavigationItem.HOME -> "For You"
                NavigationItem.MY_LIBRARY -> "Downloaded"
                NavigationItem.MORE -> "More"
                NavigationItem.LOCAL_STORE -> "Browse"
                NavigationItem.BOOKMARKS, NavigationItem.BOOKMARKS_ANON -> "Bookmarks"
                NavigationItem.HOTSPOT_MAP -> "Hotspot Map"
                NavigationItem.ACCOUNTS, NavigationItem.ACCOUNTS_TABLET -> "Accounts"
                NavigationItem.SETTINGS -> "Settings"
                NavigationItem.ABOUT -> "About"
                NavigationItem.BLOG -> "Blog"
                NavigationItem.HELP_CENTER -> "Help Center"
                NavigationItem.SIGNIN -> "Sign in"
                NavigationItem.EXIT -> "Exit"
            }
        }
    }


}
