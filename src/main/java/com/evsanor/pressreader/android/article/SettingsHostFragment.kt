/*
 * Hosts the settings screen as a controller that places settings fragments into the activity's
 * fragment manager, using one pane or two depending on the inflated layout. On view creation it
 * rebuilds the shared section-id list from feature flags, app mode and debug state. On inflation
 * it either creates the fragments or reattaches itself as listener to a sections list that is
 * still visible. Choosing a section maps its id to a preference fragment, swaps the content pane
 * and stores the id in args so a recreated list reopens it. The reset callback pushes an
 * auto-translation screen that handleBack pops while restoring the toolbar.
 */
package com.evsanor.pressreader.android.article

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceFragmentCompat
import com.evsanor.pressreader.android.DrawableIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.NavigationBarManager
import com.evsanor.pressreader.android.settings.AutoTranslationSettingsFragment
import com.evsanor.pressreader.android.settings.DebugFragment
import com.evsanor.pressreader.android.settings.GeneralSettingsFragment
import com.evsanor.pressreader.android.settings.HotspotFragment
import com.evsanor.pressreader.android.settings.InformationFragment
import com.evsanor.pressreader.android.settings.ModeListFragment
import com.evsanor.pressreader.android.settings.PublisherFragment
import com.evsanor.pressreader.android.settings.SettingsFragment
import com.evsanor.pressreader.android.settings.ReadingSettingsFragment
import com.evsanor.pressreader.android.permissions.PermissionHelper

class SettingsHostFragment(bundle: Bundle?) : BaseController(bundle), ModeListFragment.OnItemSelectedListener,
    ReadingSettingsFragment.SettingsCallback {
    private var toolbar: Toolbar? = null

    constructor() : this(null)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): View {
        // Stores the title in the class-wide field; onDestroyView sets it back to null.
        currentTitle = title
        val view = inflater.inflate(ResIdsMain.settingsLayout, container, false)
        initToolbar(view)
        val config = AppContainer.peekInstance().coreServices
        if (!config.featureFlags.isHotspotsEnable) {
            // Section 3 (hotspots) is dropped when hotspots are off. Section 4 (information) is
            // kept only when the information section is enabled.
            sections = if (config.settingsOptions.isInfoEnabled) intArrayOf(1, 2, 4, 5) else intArrayOf(1, 2, 5)
        }
        // Runs after the hotspot check, so in SDK or smart-edition mode this list replaces the
        // earlier one and also drops section 5; with info enabled the result is 1, 2, 4.
        if (config.appMode.isSdkMode || config.appMode.isSmartEdition) {
            sections = if (config.settingsOptions.isInfoEnabled) intArrayOf(1, 2, 4) else intArrayOf(1, 2)
        }
        // Because && binds tighter than ||, this reads (info enabled and developer mode) or debug
        // mode, and it decides whether section 6 is listed.
        val enabledAutoTranslation =
            config.settingsOptions.isInfoEnabled && InformationFragment.developerModeEnabled || AppContainer.peekInstance().userProvider.isDebugMode
        if (enabledAutoTranslation) {
            // Append the debug section once
            if (sections[sections.size - 1] != 6) {
                // copyOf pads the new slot with 0, which the next lines overwrite, so 1, 2, 4
                // becomes 1, 2, 4, 0 and then 1, 2, 4, 6.
                val extended = sections.copyOf(sections.size + 1)
                sections = extended
                extended[extended.size - 1] = 6
            }
        } else if (sections[sections.size - 1] == 6) {
            // The array is shared across instances, so a list left by an earlier view may still
            // end in 6; dropping the last slot removes it.
            sections = sections.copyOf(sections.size - 1)
        }
        return view
    }

    /**
     * These values live on the class, so every instance reads and rewrites the same section list
     * and title; getSections hands out the array itself.
     */
    companion object {
        // Section ids offered by the sections list, shared by all instances
        private var sections = intArrayOf(1, 2, 3, 4, 5)

        @JvmField
        var currentTitle: String? = null

        fun getSections(): IntArray = sections
    }

    override fun onViewInflated(view: View) {
        // Highlights the settings item only when the theme manager has a button for this
        // controller.
        AppContainer.peekInstance().themeManager.let {
            if (it.hasButton(this, NavigationBarManager.NavigationItem.SETTINGS)) it.setActiveButton(
                this,
                NavigationBarManager.NavigationItem.SETTINGS
            )
        }
        super.onViewInflated(view)
        // Fragments from an earlier view may still be shown by the activity's fragment manager;
        // they are kept and only the sections list gets this instance as listener again.
        if (!hasVisibleFragment()) {
            setupFragments(view)
        } else {
            (activityFragmentManager.findFragmentById(ViewIds.settingsSections) as? ModeListFragment)?.let {
                it.setListener(this)
            }
        }
    }

    /**
     * Ids outside 1 to 6 give null, so the id is still saved in args but replaceContent leaves the
     * content pane unchanged. Section 2 gets this instance as callback so its reset reaches
     * onResetClicked.
     */
    override fun onItemSelected(section: Int) {
        val fragment: PreferenceFragmentCompat? = when (section) {
            1 -> GeneralSettingsFragment()
            2 -> ReadingSettingsFragment().apply { callback = this@SettingsHostFragment }
            3 -> HotspotFragment()
            4 -> InformationFragment()
            5 -> PublisherFragment()
            6 -> DebugFragment()
            else -> null
        }
        args.putInt("open_section", section)
        replaceContent(fragment)
    }

    private fun setupFragments(view: View) {
        // The layout decides the mode: without a sections container the content pane shows
        // SettingsFragment with this as listener, otherwise the list plus GeneralSettingsFragment.
        activityFragmentManager.let { fm ->
            if (view.findViewById<View>(ViewIds.settingsSections) == null) {
                // Single pane: settings content only
                fm
                    .beginTransaction()
                    .replace(ViewIds.settingsContent, createGeneralFragment())
                    .commit()
            } else {
                // Two panes: sections list and content
                fm
                    .beginTransaction()
                    .replace(ViewIds.settingsSections, createSectionsFragment())
                    .replace(ViewIds.settingsContent, GeneralSettingsFragment())
                    .commit()
            }
            // Runs the commit at once so the fragments exist before inflation finishes.
            fm.executePendingTransactions()
        }
    }

    override fun onDestroyView(v: View) {
        currentTitle = null
        clearFragments()
        super.onDestroyView(v)
    }

    private fun hasVisibleFragment(): Boolean {
        val fm = activityFragmentManager
        val contentFragment = fm.findFragmentById(ViewIds.settingsContent)
        val sectionsFragment = fm.findFragmentById(ViewIds.settingsSections)

        // True when either pane holds a fragment that is visible.
        return contentFragment != null && contentFragment.isVisible
                || sectionsFragment != null && sectionsFragment.isVisible
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The home button closes the controller through finishCancelled.
            finishCancelled()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        activity?.let {
            // If fine location was among the requested permissions and is now granted, the network
            // provider continues with request code 22001.
            if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) &&
                PermissionHelper.isPermissionGranted(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                AppContainer.peekInstance().networkProvider.ensureLocationPermission(
                    it,
                    22001,
                    null
                )
            }
        }
    }

    val isToolbarHidden: Boolean
        get() = args.getBoolean("hideToolbar", false)

    override fun onResetClicked() {
        // The auto-translation screen goes on the back stack so handleBack or replaceContent can
        // pop it; only non-tablets switch the toolbar to the back-arrow title.
        val fm = (activity as AppCompatActivity).supportFragmentManager
        fm.beginTransaction()
            .replace(ViewIds.settingsContent, AutoTranslationSettingsFragment())
            .addToBackStack("AutoTranslateSettingsFragment")
            .commit()
        if (!DisplayUtils.isTablet()) {
            applyBackTitle()

        }
    }

    override fun handleBack(): Boolean {
        val fm = (activity as AppCompatActivity).supportFragmentManager
        val f = fm.findFragmentById(ViewIds.settingsContent)
        // Back is consumed only while the auto-translation screen fills the content pane; false
        // lets the caller pop the whole controller.
        return if (f is AutoTranslationSettingsFragment) {
            fm.popBackStackImmediate()
            applyPlainTitle()
            true
        } else {
            false
        }
    }
    private fun initToolbar(root: View) {
        toolbar = root.findViewById(ViewIds.toolbar)

        updateToolbarVisibility()

        // The navigation icon first tries to leave the auto-translation screen and otherwise pops
        // this controller.
        toolbar?.setNavigationOnClickListener { if (!handleBack()) router.popCurrentController() }
    }
    private fun createGeneralFragment(): SettingsFragment =
        SettingsFragment().apply { listener = this@SettingsHostFragment }

    private fun createSectionsFragment(): ModeListFragment =
        ModeListFragment.newInstance(
            args.getInt("open_section", 1),
            this
        )

    private val activityFragmentManager: FragmentManager
        get() = (activity as AppCompatActivity).supportFragmentManager

    private fun clearFragments() {
        val fm = activityFragmentManager
        val contentFragment = fm.findFragmentById(ViewIds.settingsContent)
        val sectionsFragment = fm.findFragmentById(ViewIds.settingsSections)

        // A transaction is started only when some pane holds a fragment; executing it at once
        // empties the panes before super.onDestroyView runs.
        if (contentFragment != null || sectionsFragment != null) {
            fm.beginTransaction().let { transaction ->
                contentFragment?.let {
                    transaction.remove(it)
                }
                sectionsFragment?.let {
                    transaction.remove(it)
                }
                transaction.commit()
            }
            fm.executePendingTransactions()
        }
    }

    private fun replaceContent(fragment: Fragment?) {
        fragment ?: return
        val fm = activityFragmentManager
        // Popping first discards an open auto-translation screen before the new section replaces
        // the content; commitAllowingStateLoss lets the swap commit even after state was saved.
        fm.popBackStackImmediate()
        fm.beginTransaction().replace(ViewIds.settingsContent, fragment).commitAllowingStateLoss()
    }

    private fun applyBackTitle() {
        toolbar?.let {
            toolbar?.apply {
                // Shows the auto-translation title with a back arrow while that screen is open.
                title = getStringRes(StringIds.autoTranslation)
                setNavigationIcon(DrawableIds.backArrow)
            }
        }
    }

    private fun applyPlainTitle() {
        toolbar?.apply {
            title = getStringRes(StringIds.settings)
            // Restores the settings title and removes the navigation icon.
            navigationIcon = null
        }
    }

    private fun updateToolbarVisibility() {
        toolbar?.visibility = if (!isToolbarHidden) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded with the activity and data; the result code is not
        // passed on.
        AppContainer.peekInstance().networkProvider.onActivityResult(
            activity,
            requestCode,
            data
        )
    }
}
