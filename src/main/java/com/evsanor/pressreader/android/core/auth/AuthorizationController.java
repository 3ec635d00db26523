/*
 * Runs two flows: device authorization, started by execute, and credential sign-in, started by
 * authorizeWithServices, authorizeServiceById or authorizeServiceFull. execute resolves a stored
 * service from serverUrl or the default service; when none exists it either fetches service info
 * and registers the device, or activates the default service. Network work runs on Schedulers.io()
 * and results are observed on the main thread. Device-flow successes pass through
 * checkStorageAndProceed, which may ask about internal memory before notifyResult clears busy and
 * calls the result listener. Failures become localized messages that go to the error listener in
 * silent mode or into dialogs offering retry, cancel, sign in or feedback; busy, subscription,
 * serverUrl and currentService are shared by every path.
 */
package com.evsanor.pressreader.android.core.auth;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.core.BaseTask;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.NetworkAlertDialog;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.ServiceInfoApi;
import com.evsanor.pressreader.android.core.net.HttpStatusCodes;
import com.evsanor.pressreader.android.core.net.exception.DeviceLimitException;
import com.evsanor.pressreader.android.core.net.exception.InvalidResponseException;
import com.evsanor.pressreader.android.core.net.exception.ResponseException;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.devicemanagement.model.AccountDevice;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.settings.FeedbackSender;

import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

/**
 * Performs the device authorization flow and the authorization of services with user credentials,
 * reporting the results to the registered listeners.
 */

public class AuthorizationController extends BaseTask {
    /**
     * Set when execute starts a flow so a second execute returns early. It is cleared by
     * notifyResult, onAuthCancelled, the credential branch of onPreAuth and
     * handleDeviceAuthFailure; the credential sign-in methods neither set nor check it.
     */
    private boolean busy = false;
    /**
     * Empty or null selects the default service in execute. Otherwise it picks the stored service
     * with this URL and is the server passed to every registration and service-name call.
     */
    private String serverUrl;
    /**
     * The service resolved by the most recent successful step; checkStorageAndProceed and the
     * storage prompt buttons hand it to the result listener.
     */
    private Service currentService = null;

    /**
     * In this class every call passes success as true; failures reach ErrorListener or a dialog
     * instead.
     */
    public interface AuthResultListener {
        void onResult(boolean success, Service service);
    }

    /**
     * Called after the pending request is disposed: in silent mode for every mapped failure, and
     * in any mode for the "No Services" and "serviceChooser is null" failures of
     * authorizeFromServiceMap.
     */
    public interface ErrorListener {
        void onError(Throwable throwable);
    }

    /**
     * which is an index into the names array given to showChooser, and it is used directly to
     * index the candidate list.
     */
    public interface ServiceChoiceCallback {
        void onChosen(int which);
    }

    /**
     * An implementation that never calls the callback leaves the credential flow without a result
     * or error.
     */
    public interface ServiceChooser {
        void showChooser(String[] names, ServiceChoiceCallback callback);
    }

    /**
     * Listeners should tolerate onLoadingFinished without a preceding start: the known-service
     * path in execute reaches hideLoading without ever calling showLoading.
     */
    public interface LoadingListener {
        void onLoadingStarted();

        void onLoadingFinished();
    }

    /**
     * Every call on this object in the class runs inside a reactive source subscribed on
     * Schedulers.io(), never on the calling thread.
     */
    @Inject
    DeviceAuthorizationManager api;

    /**
     * Used only to record the unsuccessful device-authorization page when that error dialog is
     * built.
     */
    @Inject
    TrackerDispatcher analytics;

    @Inject
    ServiceRepository serviceManager;

    @Inject
    DeviceIdentifier settings;

    /**
     * Holds the use-internal-memory answer from the storage prompt; once true,
     * checkStorageAndProceed no longer asks.
     */
    @Inject
    AppSettings authPreferences;

    @Inject
    AppConfig networkState;

    /**
     * Opens the device-management page from the Manage devices button of the device limit dialog.
     */
    @Inject
    ScreenNavigator navigator;
    private AuthResultListener resultListener;
    private ErrorListener errorListener;
    /**
     * Holds the most recent request. Each new request overwrites it without disposing the previous
     * one. Only notifyCancelled disposes it and sets it to null.
     */
    private Disposable subscription;
    /**
     * The default chooser shows an AlertDialog list. If setOnServiceChooserListener passes null,
     * authorizeFromServiceMap fails with "serviceChooser is null" whenever a choice is needed.
     */
    private ServiceChooser serviceChooser = (names, callback) -> {
        showChooserFromArray(names, callback);
    };
    private LoadingListener loadingListener;
    private boolean skipPrompt;
    /**
     * isSilent gates the storage prompt and every error dialog, while the network dialog in
     * execute and the service chooser do not check it.
     */
    private boolean silentMode;


    /**
     * Prompts for network when offline and shows dialogs.
     */
    public AuthorizationController(Context ctx) {
        this(ctx, false, false);
    }

    /**
     * @param ctx            - context
     * @param skipPrompt     - pass true if you don't want to prompt the user to enter network; when there is no
     *                       network the finish listener will be called instead
     * @param isSilentReauth - pass true if you don't want to show any type of dialogs
     */
    public AuthorizationController(Context ctx, boolean skipPrompt, boolean isSilentReauth) {
        super(ctx);
        this.skipPrompt = skipPrompt;
        this.silentMode = isSilentReauth;
        // The @Inject fields are set only by this call, so they are usable once the constructor
        // returns.
        AppContainer
                .peekInstance()
                .getAppComponent()
                .inject(this);
    }

    /**
     * Hook for subclasses. onPreAuth calls it with serverUrl when the server requires credentials.
     * The Sign in button of the device error dialog calls it with null.
     */
    protected void onDeviceAuthSuccess(String serviceKey) {
    }

    /**
     * Consulted only when offline with no known service; returning true makes execute return
     * without setting busy or calling any listener.
     */
    protected boolean shouldSkipAuth() {
        return false;
    }

    /**
     * The listener setters return this for chaining; null turns a callback off, since each call
     * site checks for null.
     */
    public AuthorizationController withResultListener(AuthResultListener listener) {
        this.resultListener = listener;
        return this;
    }

    public AuthorizationController setOnErrorListener(ErrorListener listener) {
        errorListener = listener;
        return this;
    }

    public AuthorizationController withLoadingListener(LoadingListener listener) {
        loadingListener = listener;
        return this;
    }

    @Override
    public void execute() {
        // Returns without queuing anything while a flow is in progress.
        if (busy) return;
        String id = serverUrl;
        // A null service means the device still has to be authorized for this URL, or for the
        // default service when serverUrl is empty.
        Service service = TextUtils.isEmpty(id) ? serviceManager.getDefaultService() : serviceManager.findByUrl(id);
        if (service == null) {
            if (!NetworkMonitor.isNetworkConnected()) {
                if (shouldSkipAuth()) return;
                // busy is not set on this path, so execute may be called again at once.
                if (skipPrompt) {
                    if (finishListener != null) finishListener.onFinish();
                } else {
                    // busy is set before the dialog opens so repeated execute calls do not stack
                    // dialogs. Retry starts device authorization. Cancel clears busy and calls
                    // cancelListener.
                    busy = true;
                    ((NetworkAlertDialog) new NetworkAlertDialog(context)
                            .setConnectedListener(this::startDeviceAuthorization)
                            .setCancelListener(this::onAuthCancelled)
                            .setTag(tag))
                            .execute();
                }
                return;
            }
            // Online with no stored service: busy stays set until a result, a device-auth failure
            // or a cancel clears it.
            busy = true;
            startDeviceAuthorization();
        } else {
            // A known service skips the network. This path reports success=true with the service
            // that was found.
            busy = true;
            currentService = service;
            checkStorageAndProceed(true);
        }
    }

    public void setServerUrl(String id) {
        serverUrl = id;
    }

    public void setOnServiceChooserListener(ServiceChooser chooser) {
        serviceChooser = chooser;
    }

    /**
     * busy is cleared before the callback so the listener can call execute again from inside
     * onResult.
     */
    protected void notifyResult(boolean authorized, Service service) {
        busy = false;
        if (resultListener != null) resultListener.onResult(authorized, service);
    }

    /**
     * Disposing first means the pending request can no longer deliver a result after the error is
     * reported. busy is left as it is; the device path clears it beforehand.
     */
    protected void notifyAuthFailed(Throwable throwable) {
        notifyCancelled();
        if (errorListener != null) errorListener.onError(throwable);
    }

    /**
     * This override only disposes the pending request. It never calls cancelListener.
     */
    @Override
    public void notifyCancelled() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * Used only as the cancel listener of the network dialog opened by execute.
     */
    private void onAuthCancelled() {
        busy = false;
        if (cancelListener != null) cancelListener.onCancel();
    }

    private void hideLoading() {
        if (loadingListener != null) loadingListener.onLoadingFinished();
    }

    /**
     * Called from onPreAuth, that is, from the success of the service-info request, so overwriting
     * subscription drops a source that has already finished. Success goes to onServiceResolved and
     * failure to handleDeviceAuthFailure.
     */
    private void authorizeAndSubscribe(ServiceInfoApi.ServiceInfo pre) {
        subscription = Single.fromCallable(() -> registerDeviceForService(pre))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onServiceResolved, this::handleDeviceAuthFailure);
    }

    /**
     * Registers against serverUrl under the service name that the fetched info carries.
     */
    private Service registerDeviceForService(ServiceInfoApi.ServiceInfo info) throws InvalidResponseException, ResponseException {
        return api.registerDevice(serverUrl, info.serviceName);
    }

    private void onServiceResolved(Service service) {
        currentService = service;
        checkStorageAndProceed(true);
    }

    /**
     * Mutates both the matched service and info, then returns the same info. When a local service
     * with that name exists, it is bound to serverUrl and activated, and authorizedRequired is
     * cleared.
     */
    private ServiceInfoApi.ServiceInfo prepareServiceAuth(ServiceInfoApi.ServiceInfo info) {
        Service service = serviceManager.findByName(info.serviceName);
        if (service != null) {
            service.setUrl(serverUrl);
            service.setActive(true);
            info.authorizedRequired = false;
        }
        return info;
    }

    /**
     * Public form of prepareServiceAuth; it returns the argument it was given.
     */
    public ServiceInfoApi.ServiceInfo applyServiceInfo(ServiceInfoApi.ServiceInfo info) {
        prepareServiceAuth(info);
        return info;
    }

    /**
     * Yes button of the storage prompt: stores true and reports the result. handled stops a second
     * tap, on either button, from reporting twice.
     */
    private void confirmDeviceLimitAllow(MutableRef<Boolean> handled, boolean success, DialogInterface dialog, int which) {
        if (handled.value) return;
        handled.value = true;
        dialog.cancel();
        authPreferences.setUseInternalMemory(true);
        notifyResult(success, currentService);
    }

    /**
     * Shared end of the device flow and the known-service path in execute; the loading indicator
     * is hidden before any prompt appears.
     */
    private void checkStorageAndProceed(boolean success) {
        hideLoading();
        // The prompt appears only when not silent, external storage is not writable and internal
        // memory has not been accepted yet.
        if (!isSilent() && !DataStorageHelper.isExternalWritable() && !authPreferences.isUseInternalMemory()) {
            // Integer division by 1048576 gives whole megabytes, truncating: 524288000 bytes gives
            // "500" and 1048575 bytes gives "0".
            final String availableMegabytes = Long.toString(DataStorageHelper.getAvailableBytes(DataStorageHelper.getInternalDirectory(context)) / 1048576);
            final String message = context.getString(StringIds.use_internal_memory_prompt, availableMegabytes);
            final MutableRef<Boolean> handled = new MutableRef<>(false);
            // Not cancelable, so the only way out is a button, and both buttons report the result.
            new AlertDialog.Builder(context, StyleIds.AlertDialogTheme)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(StringIds.btn_yes, (dialog, which) -> confirmDeviceLimitAllow(handled, success, dialog, which))
                    .setNegativeButton(StringIds.btn_no, (dialog, which) -> confirmDeviceLimitDeny(handled, success, dialog, which))
                    .show();
        } else {
            notifyResult(success, currentService);
        }
    }

    /**
     * No button: because false is stored, a later success while external storage is still not
     * writable shows the prompt again.
     */
    private void confirmDeviceLimitDeny(MutableRef<Boolean> handled, boolean success, DialogInterface dialog, int which) {
        if (handled.value) return;
        handled.value = true;
        dialog.cancel();
        authPreferences.setUseInternalMemory(false);
        notifyResult(success, currentService);
    }

    /**
     * With a serverUrl, the service info is fetched first and onPreAuth decides the next step.
     * Without one, the default service is activated directly. Neither path sets busy.
     */
    private void startDeviceAuthorization() {
        // Retry buttons reach this method directly, so it runs without setting busy.
        showLoading();
        if (!TextUtils.isEmpty(serverUrl)) {
            // The fetched info passes through AuthResponseCallback before onPreAuth sees it; an
            // error from the request or from that mapping goes to handleDeviceAuthFailure.
            subscription = ServiceInfoApi
                    .getServiceInfo(null, serverUrl)
                    .map(new AuthResponseCallback(this))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onPreAuth, this::handleDeviceAuthFailure);
        } else {
            // Without a server URL, the default service is activated on an io thread and handled
            // by onServiceLoaded.
            subscription = Single
                    .fromCallable(this::fetchDeviceService)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onServiceLoaded, this::handleDeviceAuthFailure);
        }
    }

    private void onPreAuth(ServiceInfoApi.ServiceInfo pre) {
        // The server needs credentials: the flow ends here with busy cleared and no result, and
        // the subclass hook receives serverUrl.
        if (pre.authorizedRequired) {
            busy = false;
            hideLoading();
            onDeviceAuthSuccess(serverUrl);
        } else {
            // No credentials needed, so the device is registered for the named service.
            authorizeAndSubscribe(pre);
        }
    }

    private Service fetchDeviceService() throws InvalidResponseException, ResponseException {
        return api.activateDefaultService();
    }

    private void onServiceLoaded(Service service) {
        currentService = service;
        checkStorageAndProceed(true);
    }

    /**
     * Unregisters the default service using the given token, account id and URL prefix.
     */
    private void checkDeviceAuthorization(String token, final String accountId, final String urlPrefix) {
        api.unregister(serviceManager.getDefaultService(), token, accountId, urlPrefix);
    }

    /**
     * Both log lines run when this method is called. The unregister call is wrapped in the
     * returned Completable and is not run here.
     */
    public Completable checkDeviceAuthorizationRx(String token, final String accountId, final String urlPrefix) {
        Logger.debug("DeviceAuthorizationChecker", serviceManager.getDefaultService() != null ? serviceManager.getDefaultService().toString() : "Service is null.");
        Logger.debug("DeviceAuthorizationChecker", "mServiceManager.getServicesCount() == " + serviceManager.getCount());
        // The action runs on an io thread and completion is delivered on the main thread. The
        // Completable is not stored in subscription, so the caller owns its disposal.
        return Completable
                .fromAction(() -> checkDeviceAuthorization(token, accountId, urlPrefix))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    /**
     * The returned source is not stored in subscription, so notifyCancelled never disposes it. The
     * caller owns it.
     */
    public Single<List<AccountDevice>> fetchDeviceListRx() {
        return Single.fromCallable(this::fetchAccountDevices)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    private List<AccountDevice> fetchAccountDevices() {
        return api.getAccountDevices(serviceManager.getDefaultService());
    }

    /**
     * busy is cleared before reporting so execute can start a new attempt from the error callback
     * or a dialog.
     */
    private void handleDeviceAuthFailure(Throwable throwable) {
        busy = false;
        hideLoading();
        Logger.error("DeviceAuthorization", throwable);

        // The message is built once so the silent exception and the dialog show the same text.
        final String message = detailedErrorMessage(throwable);
        if (isSilent()) {
            notifyAuthFailed(new AuthorizationException(message, throwable));
        } else {
            handleDeviceAuthError(message, throwable);
        }
    }

    /**
     * An IOException gives the no-connection text. A ResponseException gives "status: message",
     * falling back to the device-authorization text, so status 403 with an empty message becomes
     * "403: " plus that text. Any other Exception gives the generic text, and a Throwable that is
     * not an Exception gives "".
     */
    private String detailedErrorMessage(Throwable throwable) {
        String message = "";
        if (throwable instanceof IOException) {
            message = context.getString(StringIds.error_no_connection);
        } else if (throwable instanceof ResponseException) {
            String errorMsg = throwable.getMessage();
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = context.getString(StringIds.error_device_authorization);
            }
            message = ((ResponseException) throwable).getStatusCode() + ": " + errorMsg;
        } else if (throwable instanceof Exception) {
            message = context.getString(StringIds.error_device_authorization);
        }
        return message;
    }

    /**
     * An IOException gets the feedback button and any other Exception the Sign in button; a
     * Throwable that is not an Exception shows no dialog, though busy is already cleared.
     */
    private void handleDeviceAuthError(String message, Throwable throwable) {
        if (throwable instanceof IOException) {
            showDeviceAuthError(false, message);
        } else if (throwable instanceof Exception) {
            showDeviceAuthError(true, message);
        }
    }

    /**
     * Every button and the cancel listener share handled, so only the first of them acts.
     */
    protected void showDeviceAuthError(boolean makeSilentReAuthorizationAvailable, String message) {
        analytics.onPageUrlLoaded("/pressreader/device-authorize/unsuccessful");
        final MutableRef<Boolean> handled = new MutableRef<>(false);
        // An exception while building or showing the dialog is printed and dropped; no listener is
        // told.
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                    .setTitle(StringIds.error_device_authorization)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (handled.value) {
                                return ;
                            }
                            handled.value = true;
                            dialog.dismiss();
                            notifyCancelled();
                        }
                    })
                    .setPositiveButton(context.getString(StringIds.btn_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (handled.value) {
                                return ;
                            }
                            handled.value = true;
                            dialog.dismiss();
                            startDeviceAuthorization();
                        }
                    })
                    .setNegativeButton(context.getString(StringIds.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (handled.value) {
                                return ;
                            }
                            handled.value = true;
                            dialog.dismiss();
                            notifyCancelled();
                        }
                    });

            if (makeSilentReAuthorizationAvailable) {
                // Passes null to the hook instead of serverUrl.
                dialogBuilder.setNeutralButton(StringIds.btn_sign_in, (dialog, which) -> {
                    if (handled.value) return;
                    handled.value = true;
                    dialog.dismiss();
                    onDeviceAuthSuccess(null);
                });
                dialogBuilder.setMessage(context.getString(StringIds.error_device_authorization_message) + "\n" + message);
            } else {
                // Used for connection errors, where signing in would not help.
                dialogBuilder.setNeutralButton(StringIds.btn_send_feedback, (dialog, which) -> {
                    if (handled.value) return;
                    handled.value = true;
                    dialog.dismiss();
                    FeedbackSender.INSTANCE.showFeedbackDialog(context);
                });
                dialogBuilder.setMessage(message);
            }

            dialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each request path calls this first and calls hideLoading when it settles.
     */
    private void showLoading() {
        if (loadingListener != null) {
            loadingListener.onLoadingStarted();
        }
    }

    private boolean isSilent() {
        return silentMode;
    }

    /**
     * Fetches the services available to these credentials on an io thread. Success goes to
     * authorizeFromServiceMap and failure to handleErrorInternal, which keeps the credentials for
     * a retry; busy is not touched.
     */
    public void authorizeWithServices(final String loginName, final String secret, final String secretType) {
        showLoading();

        subscription = Single.fromCallable(() -> fetchServiceMap(loginName, secret, secretType))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(map -> {
                            onServiceMapLoaded(loginName, secret, secretType, map);
                        },
                        throwable -> handleServiceError(loginName, secret, secretType, throwable)
                );
    }

    /**
     * authorizeFromServiceMap treats the keys as names looked up in serviceManager and the values
     * as labels shown to the user.
     */
    private HashMap fetchServiceMap(String loginName, String secret, String secretType) {
        return api.getServiceNames(serverUrl, loginName, secret, secretType);
    }

    private void onServiceMapLoaded(String loginName, String secret, String secretType, HashMap map) {
        authorizeFromServiceMap(loginName, secret, secretType, map);
    }

    private void handleServiceError(String loginName, String secret, String secretType, Throwable throwable) {
        handleErrorInternal(loginName, secret, secretType, throwable);
    }

    public void authorizeFromServiceMap(final String loginName, final String secret, final String secretType, final HashMap<String, String> services) {
        if (services == null) {
            hideLoading();
            notifyAuthFailed(new AuthorizationException("No Services"));
            return;
        }

        // Collects the services that still need this login: unknown locally, not a registered
        // user, registered to another subscriber (compared ignoring case), or inactive.
        final List<String> clearServices = new ArrayList<>();

        for (final String v : services.keySet()) {
            String name = v;
            Service s = serviceManager.findByName(name);
            if (s == null || !s.isRegisteredUser() || !s.getSubscriberId().equalsIgnoreCase(loginName) || !s.isActive()) {
                clearServices.add(name);
            }
        }

        hideLoading();

        // With 3 services all matching, the error is shown; with one candidate it is authorized
        // directly; with two or more a chooser opens. An empty map skips the first branch and has
        // no candidates, so it reaches the chooser with an empty array.
        if (services.size() > 0 && clearServices.isEmpty()) {
            showNoServicesError();
        } else if (clearServices.size() == 1) {
            authorizeServiceById(loginName, secret, secretType, clearServices.get(0));
        } else {
            // Labels keep the order of clearServices so the chosen index maps back to the right
            // service id.
            String[] servicesAvailable = new String[clearServices.size()];

            for (int i = 0; i < clearServices.size(); i++) {
                String id = clearServices.get(i);
                servicesAvailable[i] = services.get(id);
            }

            if (serviceChooser != null) {
                serviceChooser.showChooser(servicesAvailable, which -> {
                    onServiceChosen(loginName, secret, secretType, clearServices, which);
                });
            } else {
                notifyAuthFailed(new AuthorizationException("serviceChooser is null"));
            }
        }
    }

    /**
     * which must be a valid index into clearServices, since it is used without a check.
     */
    private void onServiceChosen(String loginName, String secret, String secretType, List<String> clearServices, int which) {
        authorizeServiceById(loginName, secret, secretType, clearServices.get(which));
    }

    /**
     * Every returned service is already signed in with this login.
     */
    private void showNoServicesError() {
        final String message = context.getString(StringIds.error_services_already_authorized);
        if (isSilent()) {
            notifyAuthFailed(new AuthorizationException(message));
        } else {
            showErrorDialog(message);
        }
    }

    /**
     * The optional subscriber, type, title and user id are passed as null.
     */
    public void authorizeServiceById(String loginName, String secret, String secretType, String serviceId) {
        authorizeServiceFull(loginName, secret, secretType, serviceId,
                null, null, null, null);
    }

    public void authorizeServiceFull(String loginName, String secret, String secretType,
                                     String serviceId, String subscriberId,
                                     String serviceType, String title, String userId) {
        showLoading();
        // Looked up on the calling thread before the request, so authorizeService can sign this
        // service out first.
        Service s = serviceManager.findByName(serviceId);

        // doOnError sits upstream of observeOn, so reportAuthError runs on the io thread before
        // handleAuthError runs on the main thread.
        subscription = Single.fromCallable(() -> authorizeService(s, serviceId, loginName, secret, secretType, subscriberId, serviceType, title, userId))
                .doOnError(throwable -> reportAuthError(serviceId, throwable))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onServiceAuthorized, throwable -> handleAuthError(loginName, secret, secretType, serviceId, throwable));
    }

    /**
     * Signs out an existing local service, with false as the second argument, and then registers
     * it; the key parameter receives userId.
     */
    private Service authorizeService(Service s, String serviceId, String loginName, String secret, String secretType,
                                     String subscriberId, String serviceType, String title, String key)
            throws InvalidResponseException {
        if (s != null) {
            api.signOut(s, false);
        }
        return api.registerUniversal(serverUrl, serviceId, loginName, secret, secretType, subscriberId, serviceType, title, key);
    }

    /**
     * The throwable is ignored; the only side effect is the fallback device registration.
     */
    private void reportAuthError(String serviceId, Throwable throwable) {
        registerServiceQuietly(serverUrl, serviceId);
    }

    /**
     * Runs only when no service is stored at all. Any failure is swallowed so the original error
     * still reaches handleAuthError.
     */
    private void registerServiceQuietly(String url, String serviceId) {
        if (serviceManager.getAllServices().isEmpty()) {
            try {
                api.registerDevice(url, serviceId);
            } catch (Exception e2) {
                //Nothing to do here
            }
        }
    }

    /**
     * Retry uses authorizeServiceById, so it drops any subscriber, type, title or user id passed
     * to authorizeServiceFull.
     */
    private void handleAuthError(String login, String secret, String secretType, String serviceId, Throwable throwable) {
        if (throwable instanceof DeviceLimitException) {
            ((DeviceLimitException) throwable).setUsername(login);
        }
        handleError(throwable, () -> retryAuthorization(login, secret, secretType, serviceId));
    }

    private void retryAuthorization(String loginName, String secret, String secretType, String serviceId) {
        authorizeServiceById(loginName, secret, secretType, serviceId);
    }

    /**
     * This path skips checkStorageAndProceed. A service that is not a registered user hides
     * loading and reports nothing.
     */
    private void onServiceAuthorized(Service service) {
        currentService = service;
        hideLoading();
        if (service.isRegisteredUser()) {
            notifyResult(true, service);
        }
    }

    /**
     * The retry action is used only by the connection-error dialog.
     */
    private void handleError(Throwable throwable, Action retry) {
        Logger.error("Authorization", throwable);
        hideLoading();

        String message = errorMessage(throwable);

        if (isSilent()) {
            notifyAuthFailed(new AuthorizationException(message, throwable));
        } else {
            showAuthErrorDialog(message, throwable, retry);
        }
    }

    /**
     * IOException gives the no-connection text and ResponseException a status-based text; anything
     * else gives the unknown-error text.
     */
    private String errorMessage(Throwable throwable) {
        final String message;
        if (throwable instanceof IOException) {
            message = context.getString(StringIds.error_no_connection);
        } else if (throwable instanceof ResponseException) {
            ResponseException re = (ResponseException) throwable;
            message = messageForStatus(re.getStatusCode(), re);
        } else {
            message = context.getString(StringIds.error_unknown);
        }
        return message;
    }

    /**
     * Handles failures of the service-name request, which distinguish only connection errors from
     * all others.
     */
    private void handleErrorInternal(String loginName, String secret, String secretType, Throwable throwable) {
        throwable.printStackTrace();
        hideLoading();
        String message = ioOrGenericMessage(throwable);
        if (isSilent()) {
            notifyAuthFailed(new AuthorizationException(message, throwable));
        } else {
            showIoErrorDialog(message, loginName, secret, secretType, throwable);
        }
    }

    private String ioOrGenericMessage(Throwable throwable) {
        String message;
        if (throwable instanceof IOException) {
            message = context.getString(StringIds.error_no_connection);
        } else {
            message = context.getString(StringIds.error_unknown);
        }
        return message;
    }

    /**
     * For an IOException, Retry runs the given action and logs any exception it throws. For a
     * ResponseException the dialog depends on the status. Anything else gets a Retry button that
     * only dismisses and a Cancel button that disposes the request.
     */
    private void showAuthErrorDialog(String message, Throwable throwable, Action runnable) {
        if (throwable instanceof IOException) {
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(context.getString(StringIds.btn_retry), (dialog, which) -> {
                                try {
                                    runnable.run();
                                } catch (Exception e) {
                                    Logger.error("Authorization", e);
                                }
                            }
                    )
                    .setNegativeButton(context.getString(StringIds.btn_cancel), (dialog, which) -> cancelDialogAndDispose(dialog, which))
                    .show();
        } else if (throwable instanceof ResponseException) {
            showResponseErrorDialog(message, (ResponseException) throwable);
        } else {
            throwable.printStackTrace();
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(StringIds.error_unknown))
                    .setCancelable(false)
                    .setPositiveButton(context.getString(StringIds.btn_retry), (dialog, which) -> dialog.dismiss()
                    )
                    .setNegativeButton(context.getString(StringIds.btn_cancel), (dialog, which) -> cancelAndDispose(dialog, which))
                    .show();
        }
    }

    /**
     * Cancels the dialog and disposes the pending request; cancelListener is not called.
     */
    private void cancelAndDispose(DialogInterface dialog, int which) {
        dialog.cancel();
        notifyCancelled();
    }

    private void cancelDialogAndDispose(DialogInterface dialog, int which) {
        dialog.cancel();
        notifyCancelled();
    }

    /**
     * Uses the same status mapping as messageForStatus: 200 shows the plain error dialog, 201
     * shows the device limit dialog and any other status a retry/cancel dialog.
     */
    private void showResponseErrorDialog(String message, ResponseException responseException) {

        switch (responseException.getStatusCode()) {
            case 200:
                showErrorDialog(message);
                break;
            // A 201 that is not a DeviceLimitException shows nothing.
            case 201:
                if (responseException instanceof DeviceLimitException) {
                    DeviceLimitException dle = (DeviceLimitException) responseException;
                    showDeviceLimitDialog(message, dle.getExtras());
                }
                break;
            // Retry here only dismisses the dialog; it does not resend the request.
            default:
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(context.getString(StringIds.btn_retry), (dialog, which) -> dialog.dismiss())
                        .setNegativeButton(context.getString(StringIds.btn_cancel), (dialog, which) -> dismissAndDispose(dialog, which))
                        .show();
                break;
        }
    }

    private void showDeviceLimitDialog(String message, Bundle extras) {
        // Cancel and back call cancelListener without disposing the pending request. Manage
        // devices opens the page built from the exception's extras.
        buildErrorDialog(message, StringIds.device_limit_title)
                .setPositiveButton(StringIds.btn_manage_devices, (d, i) -> openDeviceLimitDetails(extras, d, i))
                .setNegativeButton(StringIds.btn_cancel, (d, w) -> dismissAndNotify(d, w))
                .setOnCancelListener(this::dismissAndNotifyCallback)
                .show();
    }

    /**
     * The page is built from the exception's extras and opened through the router found for this
     * context; the dialog is dismissed afterwards.
     */
    private void openDeviceLimitDetails(Bundle extras, DialogInterface d, int i) {
        navigator.openPageWithBundle(
                ScreenNavigator.findRouter(context),
                extras
        );
        d.dismiss();
    }

    /**
     * Same as cancelAndDispose: closes the dialog and disposes the pending request.
     */
    private void dismissAndDispose(DialogInterface dialog, int which) {
        dialog.cancel();
        notifyCancelled();
    }

    /**
     * Closes the dialog and calls cancelListener; the pending request is left in place.
     */
    private void dismissAndNotify(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    private void dismissAndNotifyCallback(DialogInterface dialog) {
        dialog.dismiss();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    /**
     * Cancel button of the connection-error dialog for the service-name request; it disposes that
     * request.
     */
    private void dismissAndDisposeNeutral(DialogInterface dialog, int which) {
        dialog.cancel();
        notifyCancelled();
    }

    /**
     * For statuses other than 200 and 201, the server message is kept only when it is non-empty
     * and HttpStatusCodes.isRetryable accepts the status. So status 500 with "Timeout" keeps
     * "Timeout" only if isRetryable(500) is true, and an empty message always becomes the
     * unknown-error text.
     */
    private String messageForStatus(int testStatus, ResponseException exception) {
        String message;
        switch (testStatus) {
            case 200:
                message = context.getString(StringIds.error_auth_failed);
                break;
            case 201:
                message = context.getString(StringIds.error_device_limit_reached);
                break;
            default:
                message = exception.getMessage();
                if (TextUtils.isEmpty(message) || !HttpStatusCodes.isRetryable(testStatus)) {
                    message = context.getString(StringIds.error_unknown);
                }
                break;
        }
        return message;
    }

    /**
     * Default chooser; it uses this controller's context for the dialog.
     */
    private void showChooserFromArray(String[] items, ServiceChoiceCallback callback) {
        showServiceChooser(context,
                items,
                callback
        );
    }

    /**
     * The dialog is cancelable and has no cancel listener, so backing out never calls the
     * callback. handled stops a second tap from choosing twice.
     */
    public static void showServiceChooser(Context context, String[] names, ServiceChoiceCallback callback) {
        final MutableRef<Boolean> handled = new MutableRef<>(false);
        new AlertDialog.Builder(context, StyleIds.AlertDialogTheme)
                .setTitle(context.getString(StringIds.select_service_title))
                .setItems(names, (dialog, which) -> {
                    if (handled.value) return ;
                    handled.value = true;
                    dialog.dismiss();
                    callback.onChosen(which);
                })
                .show();
    }

    /**
     * Retry repeats the whole service-name request with the same credentials; errors other than
     * IOException get a plain error dialog.
     */
    private void showIoErrorDialog(String message, String loginName, String secret, String secretType, Throwable throwable) {
        if (throwable instanceof IOException) {
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(context.getString(StringIds.btn_retry), (dialog, which) -> retryServiceAuth(loginName, secret, secretType, dialog, which)
                    )
                    .setNegativeButton(context.getString(StringIds.btn_cancel), (dialog, which) -> dismissAndDisposeNeutral(dialog, which)
                    )
                    .show();
        } else {
            showErrorDialog(message);
        }
    }

    /**
     * Cancels the dialog before starting the request again, and showLoading runs again.
     */
    private void retryServiceAuth(String loginName, String secret, String secretType, DialogInterface dialog, int which) {
        dialog.cancel();
        authorizeWithServices(loginName, secret, secretType);
    }

    private void showErrorDialog(String message) {
        buildErrorDialog(message, StringIds.error_dialog_title)
                .show();
    }

    /**
     * The OK button only dismisses. Callers can replace it, as showDeviceLimitDialog does by
     * setting its own positive button.
     */
    private AlertDialog.Builder buildErrorDialog(String message, int stringRes) {
        return new AlertDialog.Builder(context)
                .setTitle(stringRes)
                .setMessage(message)
                .setPositiveButton(context.getString(StringIds.btn_ok), (dialog, which) -> dialog.dismiss());
    }
}
