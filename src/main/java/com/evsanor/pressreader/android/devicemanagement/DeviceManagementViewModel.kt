/*
 * Holds the device management screen's list as LiveData of Resource. getActivations posts Loading,
 * takes the list from the bundle or fetches it, and maps each AccountDevice to a DeviceItem.
 * deactivateDevice calls the authorization service and, on success, drops the matching row from
 * the current list. Each path posts Success or Failure, so observers always see the outcome. All
 * subscriptions go into one CompositeDisposable that onCleared clears.
 */
package com.evsanor.pressreader.android.devicemanagement

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.auth.AuthorizationController
import com.evsanor.pressreader.android.devicemanagement.model.AccountDevice
import com.evsanor.pressreader.android.devicemanagement.model.DeviceItem
import com.evsanor.pressreader.android.di.AppContainer
import io.reactivex.Single
import java.util.Date

class DeviceManagementViewModel(context: Context) : ViewModel() {

    private val authService = AuthorizationController(context)
    /**
     * Resolved once at construction and used as the message of every Failure.
     */
    private val errorMessage = context.getString(StringIds.error_contacting_server)
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    private val devicesState = MutableLiveData<Resource<List<DeviceItem>>>()

    val devices: LiveData<Resource<List<DeviceItem>>> = devicesState

    override fun onCleared() {
        super.onCleared()
        // Disposes pending requests so their callbacks do not post after the view model is gone.
        disposables.clear()
    }

    /**
     * On error the whole list is replaced by a Failure state instead of keeping the old rows.
     */
    fun deactivateDevice(activationNumber: String, clientNumber: String, bundle: Bundle?) {
        disposables.add(
            authService.checkDeviceAuthorizationRx(
                activationNumber,
                clientNumber,
                bundle?.getString("username")
            )
                .subscribe(
                    { removeDeviceFromList(activationNumber) },
                    { e -> onRemoveError(e) }
                )
        )
    }

    fun getActivations(bundle: Bundle?) {
        devicesState.postValue(Resource.Loading())
        // When the bundle holds a "devices" list it is wrapped in a Single and no fetch happens; a
        // null bundle or missing key falls back to fetchDeviceListRx. postValue lets the results
        // arrive on any thread.
        bundle?.getParcelableArrayList<AccountDevice>("devices")
            .let { devices -> (devices?.let { Single.fromCallable { it } }) ?: authService.fetchDeviceListRx() }
            .subscribe(
                { onDevicesFetched(it) },
                { e -> onDevicesError(e) }
            )
            .let(disposables::add)
    }

    /**
     * postValue is asynchronous, so value may not yet reflect a pending post. If nothing was
     * loaded, this posts Success with an empty list.
     */
    private fun removeDeviceFromList(activationNumber: String) {
        // With rows whose activation numbers are A, B and C, removing B posts Success with A and
        // C; an unmatched number reposts the list unchanged.
        devicesState.postValue(
            Resource.Success(
                devicesState.value
                    ?.data
                    ?.filterNot { it.activationNumber == activationNumber }.orEmpty()
            )
        )
    }

    private fun onRemoveError(error: Throwable) {
        devicesState.postValue(Resource.Failure(errorMessage, true))
        error.printStackTrace()
    }

    /**
     * lastActiveAt is multiplied by 1000 because Date takes milliseconds, so 1700000000 becomes
     * 1700000000000. A row is marked current when its activation number equals the current
     * service's; with no current service, none is.
     */
    private fun onDevicesFetched(list: List<AccountDevice>) {
        devicesState.postValue(
            Resource.Success(
                list.map { device ->
                    DeviceItem(
                        device.activationNumber,
                        device.clientNumber,
                        device.clientName,
                        Date(device.lastActiveAt * 1000L),
                        isCurrentDevice = AppContainer.peekInstance()
                            .account
                            .currentService
                            ?.activationNumber == device.activationNumber
                    )
                }
            )
        )
    }

    private fun onDevicesError(error: Throwable) {
        devicesState.postValue(Resource.Failure(errorMessage, true))
        error.printStackTrace()
    }
}
