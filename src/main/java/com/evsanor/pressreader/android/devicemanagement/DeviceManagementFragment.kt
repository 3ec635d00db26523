/*
 * A screen that lists the account's devices and lets the user deauthorize any device other than
 * the current one. onCreateView first injects dependencies and gets DeviceManagementViewModel. It
 * then wires the retry button and toolbar, starts loading with args, and observes devices to bind
 * the loading status and submit rows to DeviceListAdapter. Deauthorize on a row opens a
 * confirmation dialog, and confirming shows a progress dialog and asks the view model to
 * deactivate. The next devices emission dismisses that progress dialog. The "hideToolbar" flag is
 * kept in args, so it is read again whenever the view is created.
 */
package com.evsanor.pressreader.android.devicemanagement

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.di.ServiceHolder
import com.evsanor.pressreader.android.view.LoadingStatusView
import com.evsanor.pressreader.android.view.bindStatus
import javax.inject.Inject

class DeviceManagementFragment(bundle: Bundle? = null) : BaseController(bundle) {

    /**
     * Filled by inject in onCreateView; initViewModel reads it, so injection has to come first.
     */
    @Inject
    lateinit var viewModelProvider: ViewModelProvider.Factory
    private lateinit var viewModel: DeviceManagementViewModel

    /**
     * Built when the controller is constructed; the lambda touches viewModel only on click, after
     * onCreateView has assigned it.
     */
    private val adapter = DeviceListAdapter(deactivateCallback = { activationNumber, clientNumber, clientName ->
        activity?.let { hostActivity: Activity ->
            AlertDialog.Builder(hostActivity)
                .setTitle(activity?.getString(StringIds.device_management_deauthorize_title)?.format(clientName))
                .setMessage(activity?.getString(StringIds.device_management_deauthorize_message))
                .setPositiveButton(StringIds.device_management_deauthorize) { dialog: DialogInterface, _: Int ->
                    showProgressDialog(null)
                    // Passes the constructor bundle, not args; the view model reads "username"
                    // from it, which is null when no bundle was given.
                    viewModel.deactivateDevice(
                        activationNumber,
                        clientNumber,
                        bundle
                    )
                    dialog.dismiss()
                }
                .setNegativeButton(StringIds.cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                .setOnCancelListener { dialog -> dialog.dismiss() }
                .show()
        }
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, bundle: Bundle?): View {
        // Must run before initViewModel, which needs viewModelProvider set.
        ServiceHolder.instance.service?.inject(this)

        initViewModel()

        val view = inflater.inflate(ResIdsMain.device_management_view_controller, container, false)
        val devicesRecyclerView = view.findViewById<RecyclerView>(ViewIds.recycler_view)

        val loadingView = view.findViewById<LoadingStatusView>(ViewIds.data_status_view)
        // Retry reloads from args, which may carry a preloaded "devices" list instead of
        // triggering a fetch.
        loadingView?.button?.setOnClickListener {
            viewModel.getActivations(
                args
            )
        }

        val navBar = view.findViewById<Toolbar>(ViewIds.toolbar)
        navBar.setNavigationOnClickListener { activity?.onBackPressed() }
        navBar.visibility = if (isToolbarHidden) View.GONE else View.VISIBLE

        devicesRecyclerView.adapter = adapter
        devicesRecyclerView.itemAnimator = null
        viewModel.getActivations(args)
        // Drops observers left from an earlier onCreateView so a recreated view does not get
        // duplicate callbacks.
        viewModel.devices.removeObservers(this)
        viewModel.devices.observe(this) { data ->
            dismissProgressDialog()
            // The status view's retry listener is reassigned on every emission, so it always
            // targets this view.
            val failureBtnLoading = view.findViewById<LoadingStatusView>(ViewIds.data_status_view)
            failureBtnLoading.button.setOnClickListener {
                viewModel.getActivations(args)
            }
            data.bindStatus(failureBtnLoading)
            adapter.submitList(data.data)
        }

        return view
    }

    /**
     * False when the key was never set.
     */
    val isToolbarHidden: Boolean
        get() = args.getBoolean("hideToolbar", false)

    /**
     * Stores the flag in args so it survives view recreation, and applies it to the current view
     * at once if one exists.
     */
    fun setToolbarHidden(set: Boolean) {
        args.putBoolean("hideToolbar", set)
        updateToolbarVisibility()
    }

    private fun initViewModel() {
        // Scoped to this controller's viewModelStore, so repeated onCreateView calls get the same
        // view model and its loaded list.
        viewModel = ViewModelProvider(viewModelStore, viewModelProvider).get(
            DeviceManagementViewModel::class.java
        )
    }

    private fun updateToolbarVisibility() {
        val navBar = view?.findViewById<Toolbar>(ViewIds.toolbar)
        // Does nothing before a view exists; onCreateView applies the flag when it builds one.
        navBar?.visibility = if (isToolbarHidden) View.GONE else View.VISIBLE
    }

    override val title: String? get() = getStringRes(StringIds.device_management_title)
}
