/*
 * Shows the auto-delivery subscriptions of one service as a list and lets the user remove an entry
 * after confirming. When the view is created, it injects the factory, gets the view model from the
 * controller's store, initializes it with the "service_id" argument and registers observers, and
 * only then inflates and wires the views. The view model's loading flag drives a progress dialog,
 * and its error events open a dialog. Each subscription resource updates both the status view and
 * the list adapter. A removal passes through a confirmation dialog and a network check before it
 * reaches the view model.
 */
package com.evsanor.pressreader.android.core.autodelivery.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.StyleIds
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.core.ErrorEvent
import com.evsanor.pressreader.android.core.NetworkAlertDialog
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.purchases.adapter.ItemAdapter
import com.evsanor.pressreader.android.core.autodelivery.model.AutoDeliverySubscription
import com.evsanor.pressreader.android.core.autodelivery.viewmodel.AutoDeliveryViewModel
import com.evsanor.pressreader.android.core.showDialog
import com.evsanor.pressreader.android.di.ServiceHolder
import com.evsanor.pressreader.android.view.LoadingStatusView
import com.evsanor.pressreader.android.view.bindStatusWithEmptyMessage
import javax.inject.Inject

class AutoDeliveryFragment(bundle: Bundle) : BaseController(bundle) {

    @Inject
    lateinit var viewModelProvider: ViewModelProvider.Factory

    private var recyclerView: RecyclerView? = null
    private var toolbar: Toolbar? = null
    private var loadingStatusView: LoadingStatusView? = null
    /**
     * Assigned in onCreateView before any observer or click handler can run; the retry and remove
     * handlers depend on it.
     */
    private lateinit var viewModel: AutoDeliveryViewModel

    override val title: String?
        get() = getStringRes(StringIds.autoDeliveryTitle)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        bundle: Bundle?,
    ): View {
        val component = ServiceHolder.instance.service
        component?.inject(this)

        // The view model lives in the controller's store rather than the view, so it survives view
        // recreation and keeps its loaded list.
        viewModel = ViewModelProvider(
            viewModelStore,
            viewModelProvider
        )[AutoDeliveryViewModel::class.java]

        // Bundle.getLong returns 0 when "service_id" is missing; the view model only takes the id
        // on its first initialize call and ignores later ones.
        viewModel.initialize(args.getLong("service_id"))

        // Observers are registered before the views exist, so callbacks reach views only through
        // the nullable fields and do nothing while those fields are still null.
        observeViewModel(container.context)

        val view: View = inflater.inflate(ResIdsMain.autoDeliveryLayout, container, false)

        setupViews(view)

        return view
    }

    /**
     * Dropping the view references keeps the controller from holding a destroyed hierarchy; the
     * view model and its LiveData are left untouched.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        recyclerView = null
        toolbar = null
        loadingStatusView = null
    }

    /**
     * Stored in args so it travels with the controller's bundle; a missing key means the toolbar
     * is shown.
     */
    val isToolbarHidden: Boolean
        get() = args.getBoolean("hideToolbar", false)

    /**
     * Applies the flag right away if the toolbar exists; otherwise setupViews applies it when the
     * views are created.
     */
    fun setToolbarHidden(hideToolbar: Boolean) {
        args.putBoolean("hideToolbar", hideToolbar)
        updateToolbarVisibility()
    }

    private fun setupViews(view: View) {
        (view.findViewById<View?>(ViewIds.toolbar) as Toolbar?)?.setNavigationOnClickListener { v: View ->
            this.onNavigationClick(
                v
            )
        }

        recyclerView = view.findViewById(ViewIds.subscriptionsList)
        // The toolbar field must be assigned before updateToolbarVisibility runs, or the stored
        // flag would not take effect on this view.
        toolbar = view.findViewById(ViewIds.toolbar)
        updateToolbarVisibility()

        loadingStatusView = view.findViewById(ViewIds.loadingStatusView)
        // The status view's button refetches the list through the view model.
        loadingStatusView?.button?.setOnClickListener { v: View -> this.onRetryClick(v) }

        recyclerView?.layoutManager = LinearLayoutManager(
            view.context,
            RecyclerView.VERTICAL,
            false
        )

        recyclerView?.apply {
            // An item click opens a confirmation dialog instead of removing the entry directly.
            adapter = ItemAdapter().apply {
                listener = object : ItemAdapter.OnItemClickListener {
                    override fun onItemClick(item: AutoDeliverySubscription) {
                        showRemoveConfirmation(item)
                    }
                }
            }
        }
    }

    private fun onNavigationClick(v: View) {
        router?.popCurrentController()
    }

    private fun onRetryClick(v: View) {
        viewModel.retry()
    }

    private fun observeViewModel(context: Context) {
        viewModel.errorDialog.observe(this) { error -> this.onErrorEvent(error) }
        viewModel.loading.observe(lifecycleWrapper) { isLoading -> this.onLoadingChanged(isLoading) }

        // Builds a two-line empty-state text: the title string, a newline, then the message
        // string.
        var emptyMessage = context.getString(StringIds.autoDeliveryEmptyTitle)
        emptyMessage += "\n" + context.getString(StringIds.autoDeliveryEmptyMessage)

        val finalEmptyMessage = emptyMessage
        viewModel.subscriptions.observe(lifecycleWrapper) { subscriptions -> this.onSubscriptionsChanged(finalEmptyMessage, subscriptions) }
    }

    private fun onErrorEvent(error: ErrorEvent?) {
        if (error != null) {
            error.showDialog(activity)
        }
    }

    /**
     * Both null and false dismiss the progress dialog; only true shows it.
     */
    private fun onLoadingChanged(isLoading: Boolean?) {
        if (isLoading == true) {
            showProgressDialog(null)
        } else {
            dismissProgressDialog()
        }
    }

    /**
     * Binds the loading, error or empty state to the status view, then replaces the adapter
     * contents; a resource without data submits an empty list.
     */
    private fun onSubscriptionsChanged(
        emptyMessage: String,
        subscriptions: Resource<List<AutoDeliverySubscription>>?
    ) {
        subscriptions?.let { it.bindStatusWithEmptyMessage(loadingStatusView, null, emptyMessage) }
        updateAdapter(subscriptions!!.data ?: emptyList())
    }

    /**
     * The dialog title is the subscription's title. The positive button starts removal, and the
     * negative button only dismisses the dialog.
     */
    private fun showRemoveConfirmation(subscription: AutoDeliverySubscription) {
        val activity = activity!!
        AlertDialog.Builder(activity, StyleIds.alertDialogTheme)
            .setTitle(subscription.title)
            .setMessage(StringIds.removeConfirmationMessage)
            .setPositiveButton(
                StringIds.removeConfirmationPositive
            ) { dialog: DialogInterface, which: Int ->
                this.onRemoveConfirmed(
                    subscription,
                    dialog,
                    which
                )
            }
            .setNegativeButton(StringIds.removeConfirmationNegative) { dialog: DialogInterface, which: Int ->
                this.dismissDialog(
                    dialog,
                    which
                )
            }
            .show()
    }

    /**
     * Removal runs only once NetworkAlertDialog calls its connected listener, so the request is
     * not sent without a connection.
     */
    private fun onRemoveConfirmed(subscription: AutoDeliverySubscription, dialog: DialogInterface, which: Int) {
        NetworkAlertDialog(
            activity
        )
            .setConnectedListener { this.removeSubscription(subscription) }
            .execute()
    }

    private fun removeSubscription(subscription: AutoDeliverySubscription) {
        viewModel.removeSubscription(subscription)
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Does nothing when the list view is gone or holds a different adapter type.
     */
    private fun updateAdapter(subscriptions: List<AutoDeliverySubscription>) {
        val adapter = recyclerView?.adapter
        if (adapter is ItemAdapter) {
            adapter.submitList(subscriptions)
        }
    }

    private fun updateToolbarVisibility() {
        // GONE also frees the toolbar's space in the layout, unlike INVISIBLE.
        toolbar?.visibility = if (!isToolbarHidden) View.VISIBLE else View.GONE
    }

    companion object
}
