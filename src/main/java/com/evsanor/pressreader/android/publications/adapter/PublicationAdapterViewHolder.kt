/*
 * Binds a publication details row's subscribe switch and service spinner to a
 * PublicationDetailsViewModel through LiveData observers. bindSwitch wires the switch both ways:
 * user toggles call changeSubscription, while observed values set the checked state and the
 * loading indicator, and a shared flag keeps those programmatic updates from echoing back.
 * bindLatest rebuilds the spinner on each newspaper change, and the spinner's listener writes the
 * chosen service back into the view model. unbindObservers undoes the bind call that matches the
 * row's view type.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.evsanor.pressreader.android.core.IssueOrderHelper
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.publications.view.ServiceSelectionFrameLayout
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.StringRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.search.viewmodel.PublicationDetailsViewModel
import kotlin.jvm.internal.Ref

open class PublicationAdapterViewHolder(view: View) : PublicationAdapter.PublicationViewHolder(view) {

    /**
     * Runs on every checked change but forwards to changeSubscription only while the flag is
     * clear, so only user toggles reach the view model.
     */
    private fun onSwitchCheckedChanged(
        isProgrammaticChange: Ref.BooleanRef,
        viewModel: PublicationDetailsViewModel,
        button: CompoundButton,
        isChecked: Boolean,
    ) {
        if (!isProgrammaticChange.element) {
            viewModel.changeSubscription(isChecked)
        }
    }

    private fun setSwitchCheckedProgrammatically(
        isProgrammaticChange: Ref.BooleanRef,
        compat: SwitchCompat,
        checked: Boolean,
    ) {
        // The flag is raised before setChecked, which notifies the listener synchronously, and
        // cleared afterwards; without it every observed state update would be sent back as a new
        // subscription request.
        isProgrammaticChange.element = true
        compat.setChecked(checked)
        isProgrammaticChange.element = false
    }

    private fun updateSwitchState(compat: SwitchCompat, holder: PublicationAdapterViewHolder, view: View, isLoading: Boolean) {
        // While isLoading is true, the switch label is cleared and the progress view is shown. When
        // it is false, the subscribe text comes back and the progress view is hidden.
        compat.setText(if (isLoading) null else holder.itemView.context.getString(StringRes.subscribeSwitchText))
        view.visibility = if (isLoading) VISIBLE else GONE
    }


    private fun populateServiceSpinner(viewModel: PublicationDetailsViewModel, publication: Publication) {
        val serviceSelectionItems = mutableListOf<Service>()

        val orderData = IssueOrderHelper.OrderState().apply {
            issueCode = publication.cid
        }

        // chooseService fills serviceSelectionItems and orderData; the list becomes the spinner
        // options and orderData.service one of the selection fallbacks below.
        IssueOrderHelper.chooseService(publication, null, serviceSelectionItems, orderData)

        val serviceLayoutView = itemView.findViewById<ServiceSelectionFrameLayout>(ViewIds.serviceSelectionLayout)
        val serviceSpinner = itemView.findViewById<Spinner>(ViewIds.serviceSpinner)

        // The spinner shows only with no preferredService and at least two services; a single
        // service, or a set preferredService, hides it and drops the bottom padding.
        if (viewModel.preferredService == null && serviceSelectionItems.size > 1) {
            serviceSpinner.visibility = VISIBLE
            serviceLayoutView.setPadding(
                0,
                0,
                0,
                itemView.context.resources.getDimensionPixelOffset(DimenRes.serviceSelectionBottomPadding)
            )

            val adapter = ArrayAdapter(
                itemView.context,
                android.R.layout.simple_spinner_item,
                serviceSelectionItems
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            serviceSpinner.setAdapter(adapter)
            serviceSpinner.setOnItemSelectedListener(SpinnerSelectionListener(adapter, viewModel))

            // Falls back from the service stored in the view model, to the one chooseService
            // picked, to the account default; getPosition gives -1 if that service is not among
            // the options.
            val selectedService = viewModel.getSelectedService().value
                ?: orderData.service
                ?: AppContainer.peekInstance().account.defaultService
            serviceSpinner.setSelection(adapter.getPosition(selectedService), false)
        } else {
            serviceSpinner.visibility = GONE
            serviceLayoutView.setPadding(0, 0, 0, 0)
        }
    }

    private fun onLatestNewspaper(viewModel: PublicationDetailsViewModel, newspaper: Publication) {
        populateServiceSpinner(viewModel, newspaper)
    }

    fun bindSwitch(viewModel: PublicationDetailsViewModel, lifecycleOwner: LifecycleOwner) {
        // One flag per bind call, shared by the listener and the observer so both see the same
        // programmatic-change state.
        val isProgrammaticChange = Ref.BooleanRef()
        val compat = itemView.findViewById<SwitchCompat>(ViewIds.subscribeSwitch)
        val view = itemView.findViewById<View>(ViewIds.subscribeProgress)
        view.visibility = GONE

        compat.setOnCheckedChangeListener { button, isChecked ->
            onSwitchCheckedChanged(isProgrammaticChange, viewModel, button, isChecked)
        }

        // Each value from getDetailsLoading becomes the switch's checked state, set under the flag
        // so changeSubscription is not called.
        viewModel.getDetailsLoading()
            .observe(lifecycleOwner, Observer { checked ->
                setSwitchCheckedProgrammatically(isProgrammaticChange, compat, checked)
            })

        viewModel.getSubscribeLoading()
            .observe(lifecycleOwner, Observer { isLoading ->
                updateSwitchState(compat, this, view, isLoading)
            })
    }

    /**
     * Stores each selected item as the view model's selected service, which populateServiceSpinner
     * reads back to restore the selection on the next rebuild.
     */
    class SpinnerSelectionListener(
        private val adapter: ArrayAdapter<Service>,
        private val viewModel: PublicationDetailsViewModel
    ) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            val item = adapter.getItem(position)
            viewModel.getSelectedService().setValue(item)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            // no-op
        }
    }

    fun bindLatest(viewModel: PublicationDetailsViewModel, lifecycleOwner: LifecycleOwner) {
        // Each newspaper emission rebuilds the spinner's options and selection from scratch.
        viewModel.newspaper.observe(lifecycleOwner, Observer { newspaper ->
            onLatestNewspaper(viewModel, newspaper)
        })
    }

    /**
     * Removes all observers owned by lifecycleOwner on the LiveData that this view type uses and
     * returns true; any other view type returns false and nothing is removed.
     */
    fun unbindObservers(
        viewModel: PublicationDetailsViewModel,
        lifecycleOwner: LifecycleOwner
    ): Boolean {
        // View type 14 observes the switch state, view type 15 the latest newspaper
        if (itemViewType == 14) {
            viewModel.getDetailsLoading().removeObservers(lifecycleOwner)
            viewModel.getSubscribeLoading().removeObservers(lifecycleOwner)
            return true
        } else if (itemViewType == 15) {
            viewModel.newspaper.removeObservers(lifecycleOwner)
            return true
        }
        return false
    }
}
