/*
 * A per-process SDK entry point. The first getOrCreate boots the SDK, starts the resource check
 * and the library sync job, builds the single instance, and from then on records each resumed
 * activity through a weak reference. The instance mirrors account state into LiveData (signed-in,
 * local subscription, auth errors, service chooser requests), refreshing it from RxBus events.
 * Commands are built as http URIs by sendCommand and resolved by the deep-link provider into
 * intents, which are started from the stored activity. When the network returns while signed out,
 * the authorization client restarts, and its device-auth success sends a "sign-in" command through
 * that same path.
 */
package com.evsanor.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import com.evsanor.pressreader.android.core.MutableRef
import com.evsanor.pressreader.android.core.NetworkMonitor
import com.evsanor.pressreader.android.core.auth.AuthorizationController
import com.evsanor.pressreader.android.core.autodelivery.manager.DQSyncJobService
import com.evsanor.pressreader.android.core.auth.AuthorizationException
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry
import com.evsanor.pressreader.android.core.events.AutoDeliveryChangedEvent
import com.evsanor.pressreader.android.core.events.CatalogIssues
import com.evsanor.pressreader.android.core.events.CatalogRef
import com.evsanor.pressreader.android.core.events.ServiceFlag
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.deeplinking.DeepLinkHandler
import com.evsanor.pressreader.android.deeplinking.HotspotIntent
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.sdk.r.EventCacheInvalidator
import com.evsanor.sdk.s.SdkBootstrap
import com.evsanor.sdk.storage.LocalStorage
import com.evsanor.sdk.tracking.Tracker
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class PressReader(private val context: Context) {

    /**
     * Used only by the first getOrCreate, which hands it to SdkBootstrap.init; params given on
     * later calls have no effect.
     */
    data class Params(
            val trackers: List<Tracker> = emptyList()
    )

    /**
     * Receives null when a command's URI resolved, and the resolution error otherwise.
     */
    interface ErrorCallback {
        fun onError(error: Throwable?)
    }

    /**
     * Only AuthorizationException values reach authError, wrapped in PressReaderAuthException;
     * other errors end here. postValue allows a call from any thread.
     */
    private fun onAuthError(e: Throwable) {
        if (e is AuthorizationException) {
            authErrorSource.postValue(
                    PressReaderAuthException(e)
            )
        }
    }

    /**
     * Each request is posted as a new ServiceChooserRequest; LiveData keeps only the latest value,
     * so a second request posted before observers run replaces the first.
     */
    private fun onServiceChooserRequested(items: Array<String>, chooser: AuthorizationController.ServiceChoiceCallback) {
        val callback = object : ServiceChooserCallback {}
        val request = ServiceChooserRequest(items, callback)
        serviceChooser.postValue(request)
    }

    private fun subscribeToNetwork() {
        val disposable = NetworkMonitor.subscribeToConnectionChanges(
                { connected -> onNetworkChanged(connected) }
        )
        subscriptions.add(disposable)
    }

    /**
     * The decision reads NetworkMonitor.isNetworkConnected() and isSignedIn at call time, not the
     * passed flag. Since isSignedIn reads the LiveData value, a signed-in state that is posted but
     * not yet applied still counts as signed out.
     */
    private fun onNetworkChanged(connected: Boolean) {
        if (NetworkMonitor.isNetworkConnected() && !isSignedIn) {
            startAuthClient()
        }
    }

    /**
     * Posts only on a change. The LiveData starts with no value, so the first call always posts:
     * null differs from false as well as from true.
     */
    private fun updateSignedIn() {
        val isSignedIn = AppContainer.peekInstance().account.currentService != null
        if (signedInSource.value != isSignedIn) {
            signedInSource.postValue(isSignedIn)
        }
    }

    private fun updateLocalSubscription() {
        // Reads the current service directly, since a posted signed-in value may not be applied yet.
        val service = AppContainer.peekInstance().account.currentService
        // True only when a service is signed in and CatalogRegistry has a catalog for that
        // service.
        val isLocalSubscription = service != null && CatalogRegistry.getCatalog(service) != null
        if (localSubscriptionSource.value != isLocalSubscription) {
            localSubscriptionSource.postValue(isLocalSubscription)
        }
    }

    /**
     * Refreshes both flags first, then asks the job queue for a check, then reschedules or cancels
     * the sync for the new account.
     */
    private fun onAccountChanged(event: ServicePair?) {
        updateSignedIn()
        updateLocalSubscription()
        AppContainer.peekInstance()
                .jobQueue
                .scheduleCheck()
        // The sync runs while a service is signed in, and stops without one.
        scheduleSync(context)
    }

    /**
     * A settings change can alter the signed-in state, but not the local-subscription state.
     */
    private fun onSettingsChanged(event: ServiceFlag) {
        updateSignedIn()
    }

    private fun onSubscriptionChanged(event: CatalogRef?) {
        updateLocalSubscription()
    }

    private fun onLicenseChanged(event: CatalogIssues?) {
        updateLocalSubscription()
    }

    /**
     * Resolution runs asynchronously, and its outcome is delivered on the main thread. The
     * disposable is kept in subscriptions alongside the event subscriptions.
     */
    private fun openUri(uri: Uri, callback: ErrorCallback?) {
        subscriptions.add(
                AppContainer
                        .peekInstance()
                        .deeplinkProvider
                        .handleDeepLink(uri)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { result -> onUriResolved(callback, result) },
                                { e: Throwable -> onUriError(callback, e) }
                        )
        )
    }

    /**
     * The resolved ref holds an Intent or null; with null nothing is started, but the callback
     * still gets the success signal.
     */
    private fun onUriResolved(callback: ErrorCallback?, result: MutableRef<*>?) {
        val intent = result!!.value as Intent?
        if (intent != null) {
            startIntent(intent)
        }
        callback?.onError(null)
    }

    private fun onUriError(callback: ErrorCallback?, e: Throwable) {
        callback?.onError(e)
    }

    /**
     * HotspotIntent results are never started. Force-open intents are rebuilt to target
     * MainActivity with the same extras, so its handleIntent finds the forceOpenViewController
     * extra; others are started unchanged.
     */
    private fun startIntent(intent: Intent) {
        val isForceOpenNativeController = DeepLinkHandler.isForceOpenViewController(intent)
        val dest: Intent? = when {
            intent is HotspotIntent -> null
            isForceOpenNativeController -> Intent(context, MainActivity::class.java).apply {
                putExtras(intent)
            }
            else -> intent
        }

        // Starts from the last resumed activity; if none has resumed yet, or it has been
        // collected, the intent is dropped without an error.
        val ctx = contextRef?.get()
        if (dest != null && ctx != null) {
            ctx.startActivity(dest)
        }
    }

    fun sendCommand(command: String, params: Map<String, String>, callback: ErrorCallback?) {
        // For example, command "sign-in" with {server: x} gives an http URI with path
        // "sign-in" and query server=x. Values are encoded by appendQueryParameter.
        val uri =  Uri.Builder()
                .scheme("http")
                .appendPath(command)

        // One query parameter per map entry, in the map's iteration order.
        params.forEach { (k, v) -> uri.appendQueryParameter(k, v) }

        openUri(uri.build(), callback)
    }

    class ActivationError : Exception()

    class AuthorizationError : Exception()

    class CannotPerformOperation : Exception()

    class PublicationNotFound : Exception()

    data class ServerError(val code: Int) : Exception()

    data class ServerErrorText(val description: String) : Exception()
    
    data class ServiceChooserRequest(
            val items: Array<String>,
            val callback: ServiceChooserCallback
    )

    interface ServiceChooserCallback

    /**
     * Returns the backing serviceChooser object itself, not a read-only view.
     */
    val serviceChooserRequests: MutableLiveData<ServiceChooserRequest>
        get() = serviceChooser

    private val analytics = EventCacheInvalidator()
    private val localStorage = LocalStorage()
    private val serviceChooser = MutableLiveData<ServiceChooserRequest>()

    private val authErrorSource = MutableLiveData<PressReaderAuthException>()
    /**
     * The same object as authErrorSource, exposed under a public name.
     */
    val authError: MutableLiveData<PressReaderAuthException> = authErrorSource
    private val signedInSource = MutableLiveData<Boolean>()

    /**
     * False until a first signed-in value has been applied on the main thread.
     */
    val isSignedIn: Boolean
        get() = signedIn.value ?: false

    private val signedIn: LiveData<Boolean> = signedInSource
    private val localSubscriptionSource = MutableLiveData<Boolean>()

    private val stateSubject = BehaviorSubject.createDefault(false)

    private val localSubscription: LiveData<Boolean> = localSubscriptionSource
    /**
     * After the base handling of a device-auth success, a sign-in command goes through sendCommand
     * with no callback, so its outcome is not reported.
     */
    private val authClient = object : AuthorizationController(context, false, true) {
        override fun onDeviceAuthSuccess(serverUrl: String?) {
            // The base handling runs first, then the sign-in command. The server is sent only when
            // a URL is known.
            super.onDeviceAuthSuccess(serverUrl)

            val params = HashMap<String, String>()
            if (serverUrl != null) {
                params["server"] = serverUrl
            }
            sendCommand("sign-in", params, null)
        }
    }
    private val subscriptions = CompositeDisposable()

    /**
     * Can run again on each network return while signed out. The server URL is set only when the
     * resource is non-empty; both listeners are set again before execute.
     */
    fun startAuthClient() {
        val url = context.getString(R.string.local_server_url)
        if (!TextUtils.isEmpty(url)) {
            authClient.setServerUrl(url)
        }
        authClient.setOnErrorListener { e: Throwable -> onAuthError(e) }
        authClient.setOnServiceChooserListener { items, chooser -> onServiceChooserRequested(items, chooser) }
        authClient.execute()
    }

    companion object {

        /**
         * Null until the first getOrCreate; then it holds the single instance for the process.
         */
        private var instance: PressReader? = null

        /**
         * Weak, so a finished activity can still be collected. It is replaced on every resume and
         * not cleared on pause.
         */
        private var contextRef: WeakReference<Context>? = null

        /**
         * Companion-level, so the resource check subscription lives independently of the instance.
         */
        private val disposables = CompositeDisposable()

        @JvmStatic
        fun get(app: Application): PressReader {
            return getOrCreate(app)
        }

        /**
         * Only the first call does any work: SdkBootstrap.init must precede every
         * AppContainer.peekInstance use that follows, including the constructor's init block.
         * Activities resumed before this call are not recorded until they resume again, because
         * the lifecycle callbacks are registered last.
         */
        fun getOrCreate(app: Application, params: Params = Params()): PressReader {
            if (instance == null) {
                val context: Context = app.applicationContext
                SdkBootstrap.init(context, params)

                bindSubscriptions()

                AppContainer.peekInstance().jobQueue
                        .scheduleCheck()
                // The periodic library sync (auto-delivery downloads) runs from the start.
                scheduleSync(context)

                instance = PressReader(context)

                app.registerActivityLifecycleCallbacks(
                        object : Application.ActivityLifecycleCallbacks {
                            override fun onActivityPaused(activity: Activity) {
                            }

                            override fun onActivityResumed(activity: Activity) {
                                storeContext(activity)
                            }

                            override fun onActivityStarted(activity: Activity) {
                            }

                            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                            }

                            override fun onActivityStopped(activity: Activity) {
                            }

                            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                            }

                            override fun onActivityDestroyed(activity: Activity) {
                            }
                        })
            }
            return instance!!
        }

        /**
         * subscribeOn(mainThread) posts the action to the main looper, so it runs later, even when
         * called from the main thread.
         */
        fun runOnMainThread(callback: () -> Unit) {
            Completable.fromAction { callback() }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe()
        }

        /**
         * The library sync job (DQSyncJobService), hourly while a service is signed in. The
         * JobScheduler runs it: the build's WorkManager (AutoDeliverySyncScheduler) needs a newer
         * androidx.core than the one here (BuildCompat.isAtLeastS, at its start).
         */
        fun scheduleSync(context: Context) {
            // Scheduling with the same job id replaces the existing job, so repeated calls keep
            // one hourly job (3,600,000 ms) that needs any network connection.
            val jobs = context.getSystemService(JobScheduler::class.java)
            if (AppContainer.peekInstance().account.currentService != null) {
                jobs.schedule(JobInfo.Builder(SYNC_JOB_ID, ComponentName(context, DQSyncJobService::class.java))
                    .setPeriodic(TimeUnit.HOURS.toMillis(1)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build())
            } else {
                jobs.cancel(SYNC_JOB_ID)
            }
        }

        /**
         * Shared by schedule and cancel so both address the same job.
         */
        private const val SYNC_JOB_ID = 1001

        /**
         * Starts the job queue's resource check; errors are turned into completion, so a failure
         * is not reported.
         */
        private fun bindSubscriptions() {
            disposables.add(
                    AppContainer.peekInstance().jobQueue
                            .checkResources(true)
                            .onErrorComplete()
                            .subscribe()
            )
        }

        private fun storeContext(context: Context) {
            storeContextReference(WeakReference(context))
        }

        /**
         * Public so code outside the lifecycle callbacks can set the start context directly.
         */
        fun storeContextReference(reference: WeakReference<Context>) {
            contextRef = reference
        }
    }

    /**
     * This block runs after every property initializer above it, so the LiveData sources and
     * subscriptions already exist. The first four handlers switch to the main thread, while the
     * auto-delivery handler runs on the thread that posted the event.
     */
    init {
        updateSignedIn()
        updateLocalSubscription()

        RxBus
                .getInstance()
                .ofType(ServicePair::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> onAccountChanged(event) }
                .let { subscriptions.add(it) }

        RxBus
                .getInstance()
                .ofType(ServiceFlag::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> onSettingsChanged(event) }
                .let { subscriptions.add(it) }

        RxBus
                .getInstance()
                .ofType(CatalogRef::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> onSubscriptionChanged(event) }
                .let { subscriptions.add(it) }

        RxBus
                .getInstance()
                .ofType(CatalogIssues::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> onLicenseChanged(event) }
                .let { subscriptions.add(it) }

        // The auto-delivery setting turned on or off: the sync is scheduled again.
        RxBus
                .getInstance()
                .ofType(AutoDeliveryChangedEvent::class.java)
                .subscribe { scheduleSync(context) }
                .let { subscriptions.add(it) }

        // Subscribes last; a connection change can then call startAuthClient on a fully built
        // instance.
        subscribeToNetwork()
    }

}
