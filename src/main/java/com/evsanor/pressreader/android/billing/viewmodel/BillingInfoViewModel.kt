/*
 * Sends a card update from the billing form to the profile repository and publishes the outcome as
 * LiveData for loading, a one-off error and the saved form values. submitUpdate builds a field
 * map, runs updateCreditCard on the io scheduler and wraps the reply with its 3-D Secure data. If
 * confirmation is pending, it opens the challenge screen and waits for the first Confirm3DSResult
 * on RxBus; otherwise the reply passes straight on. Both end paths clear the loading flag and then
 * set either the error or the merged form values. Subscriptions live in one composite that
 * onCleared disposes.
 */
package com.evsanor.pressreader.android.billing.viewmodel

import android.content.Context
import android.util.Pair
import android.util.SparseArray

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evsanor.pressreader.android.accounts.registration.view.RegistrationFormValidator
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.SingleLiveEvent
import com.evsanor.pressreader.android.core.events.Confirm3DSResult
import com.evsanor.pressreader.android.core.net.AccountApi
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher
import com.evsanor.pressreader.android.registration.fields.FormFieldReader
import com.evsanor.pressreader.android.registration.BillingInfoUiData
import com.evsanor.pressreader.android.registration.RegistrationFieldMap
import com.evsanor.pressreader.android.resids.AuthStrings
import com.evsanor.pressreader.android.auth.AuthIds
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.core.events.BillingInfoUpdated
import com.evsanor.pressreader.android.payment.threeds.model.DqResponseWithOptional3ds
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.ScreenNavigator

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.HashMap
import java.util.Locale

class BillingInfoViewModel(
	private val repository: UserProfileRepository,
	private val analyticService: TrackerDispatcher
) : ViewModel() {

	/**
	 * Set to false when the challenge screen opens and when an update ends either way.
	 */
	private val loadingMutable: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
	private val loading: LiveData<Boolean> = loadingMutable

	// One-off: a shown error is not handed again to the observer of a form view made again
	private val errorMutable: MutableLiveData<String> = SingleLiveEvent<String>()
	private val error: LiveData<String> = errorMutable

	/**
	 * Holds the merged form values after a successful update; observers receive the same map
	 * instance that was mutated.
	 */
	private val billingInfoMutable: MutableLiveData<BillingInfoUiData> = MutableLiveData<BillingInfoUiData>()
	private val billingInfoData: LiveData<BillingInfoUiData> = billingInfoMutable

	/**
	 * Holds the update subscriptions so onCleared can dispose of them while the container stays
	 * usable.
	 */
	private val disposables: CompositeDisposable = CompositeDisposable()

	fun getBillingInfo(): LiveData<BillingInfoUiData> {
		return billingInfoData
	}

	fun getErrorMessage(): LiveData<String> {
		return error
	}

	fun isLoading(): LiveData<Boolean> {
		return loading
	}

	/**
	 * Resolves the generic error text before the chain so the success and error paths share one
	 * string. Every reader in registrationFieldsMapping must be non-null, including the one for
	 * card_number, because the success path dereferences them without checks.
	 */
	fun submitUpdate(service: Service, isPendingPayment: Boolean, analyser: RegistrationFormValidator, registrationFieldsMapping: SparseArray<FormFieldReader>, previousBillingInfo: BillingInfoUiData?, activity: Context) {
		val errorMessage = activity.resources.getString(AuthStrings.error_unexpected_error)
		val formFieldsMap: RegistrationFieldMap = analyser.buildRegistration(registrationFieldsMapping)
		// observeOn(main) comes before flatMap because fetchUpdateOrConfirm sets LiveData and
		// opens a screen, and both need the main thread.
		val updateDisposable = repository.updateCreditCard(service, formFieldsMap, isPendingPayment)
			.subscribeOn(Schedulers.io())
			.map { mapUpdateResult(service, it) }
			.observeOn(AndroidSchedulers.mainThread())
			.flatMap { fetchUpdateOrConfirm(activity, it) }
			.subscribe(
				{ onUpdateSuccess(registrationFieldsMapping, errorMessage, previousBillingInfo, it) },
				{ onUpdateError(errorMessage, it) }
			)
		disposables.add(updateDisposable)
	}

	/**
	 * Marks 3-D Secure as pending only when the status is exactly "pending", case-sensitive, and
	 * carries the service name, confirmation URL and data along.
	 */
	private fun mapUpdateResult(service: Service, updateStatus: AccountApi.UpdateAccountStatus): DqResponseWithOptional3ds<AccountApi.UpdateAccountStatus> {
		return DqResponseWithOptional3ds(updateStatus, updateStatus.status == "pending", service.name, updateStatus.confirmationUrl, updateStatus.confirmationData, false)
	}

	/**
	 * Returns the repository reply unchanged when no challenge is needed; otherwise returns a
	 * Single that completes only once a confirmation result is posted.
	 */
	private fun fetchUpdateOrConfirm(activity: Context, result: DqResponseWithOptional3ds<AccountApi.UpdateAccountStatus>): SingleSource<AccountApi.UpdateAccountStatus> {
		return if (result.isPending3ds) {
			val config3DS = result.toBundle()
			// The form's progress dialog goes as the challenge page opens, so the page can be used
			loadingMutable.setValue(false)
			AppContainer.peekInstance().themeHolder.open3DSConfirmation(ScreenNavigator.findRouter(activity), config3DS)
			// Takes only the first result; if the stream ends without one, firstOrError fails and
			// onUpdateError shows the generic message.
			RxBus.getInstance().ofType(Confirm3DSResult::class.java)
				.firstOrError()
				.map { toUpdateStatus(activity, it) }
				.subscribeOn(Schedulers.io())
		} else {
			Single.just(result.response)
		}
	}

	private fun toUpdateStatus(activity: Context, result3ds: Confirm3DSResult): AccountApi.UpdateAccountStatus {
		val updateStatus = AccountApi.UpdateAccountStatus()
		// A failed confirmation yields the declined status with no errors, which onUpdateSuccess
		// shows as the message.
		updateStatus.status = if (result3ds.isSuccess) "ok" else activity.resources.getString(AuthStrings.cardDeclined)
		return updateStatus
	}

	/**
	 * Example: errors [(606, "Invalid card")] with a non-empty card field gives "Invalid card". No
	 * errors with status "OK" lowercases to "ok" and counts as success. No errors with a null
	 * status gives the generic message. Errors present but none matching 606 also count as
	 * success.
	 */
	private fun onUpdateSuccess(registrationFieldsMapping: SparseArray<FormFieldReader>, unexpectedErrorMessage: String, previousBillingInfo: BillingInfoUiData?, paymentError: AccountApi.UpdateAccountStatus?) {
		// Empty when the card_number reader is absent, so code 606 is then ignored.
		val ccNumberMask: String = registrationFieldsMapping.get(AuthIds.card_number)?.defaultValue ?: ""
		// Code 606 counts as an error only when a card number was entered; without listed errors any status but "ok" is one
		val errorMessage = paymentError?.errors?.firstOrNull { it.first != null && it.first == 606 && ccNumberMask.isNotEmpty() } ?.second
			?: if (paymentError?.errors.isNullOrEmpty() && paymentError?.status?.lowercase(Locale.ENGLISH) != "ok") paymentError?.status ?: unexpectedErrorMessage else null

		loadingMutable.setValue(false)
		if (errorMessage != null) {
			errorMutable.setValue(errorMessage)
		} else {
			analyticService.trackStart()
			val ccNumber: String = registrationFieldsMapping.get(AuthIds.card_number).defaultValue
			// A masked card number keeps the previously stored card description
			val ccDescriptionMask: Mask? = if (ccNumber.contains("*")) Pair(AuthIds.card_description, previousBillingInfo?.values?.get(AuthIds.card_description)) else null
			// Reuses the previous object and mutates its map in place rather than copying it.
			val updatedUiData = previousBillingInfo ?: BillingInfoUiData(HashMap<Int, String>())
			for (el: Int in 0 until registrationFieldsMapping.size()) {
				val key: Int = registrationFieldsMapping.keyAt(el)
				val field: FormFieldReader? = registrationFieldsMapping.valueAt(el)
				// Form values overwrite stored ones; the description mask is applied afterwards,
				// so it wins over the form's own description.
				updatedUiData.values.put(key, field!!.defaultValue)
			}
			ccDescriptionMask?.let { updatedUiData.values.put(ccDescriptionMask.first, ccDescriptionMask.second)}

			// The bus event goes out before the LiveData value is set.
			RxBus.getInstance().post(BillingInfoUpdated())
			billingInfoMutable.setValue(updatedUiData)
		}
	}

	/**
	 * The throwable is dropped; the user always sees the generic message.
	 */
	private fun onUpdateError(unexpectedErrorMessage: String, e: Throwable) {
		loadingMutable.setValue(false)
		errorMutable.setValue(unexpectedErrorMessage)
	}

	override fun onCleared() {
		super.onCleared()

		disposables.clear()
	}
}

/**
 * A key and value applied over the form values after they are copied.
 */
private typealias Mask = Pair<Int, String?>
