/*
 * Tracks whether the device is inside a sponsored hot zone and tells subscribed observers when
 * that state changes. Reloads are MSG_RELOAD messages on a main-thread handler, posted by
 * subscriptions, network changes, service updates and the server's call interval. A reload runs
 * refreshStatus, which runs fetchHotspotStatus on an IO thread. That request sends Wi-Fi and
 * geofence data, parses the returned zone, swaps currentState, pushes the change through
 * stateSubject and, when nobody is subscribed, shows or cancels a notification. The class also
 * walks the user through location permission and settings dialogs and registers or unregisters the
 * geofence client.
 */
package com.evsanor.pressreader.android.core.hotspot;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Pair;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.NotificationHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.RemoteConfigCache;
import com.evsanor.pressreader.android.core.hotspot.location.GeoFenceClient;
import com.evsanor.pressreader.android.core.hotspot.location.HotSpotMacSource;
import com.evsanor.pressreader.android.core.hotspot.location.LocationGeoFenceClient;
import com.evsanor.pressreader.android.core.hotzone.model.HotZone;
import com.evsanor.pressreader.android.core.hotzone.model.HotZoneText;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.PoolHolder;
import com.evsanor.pressreader.android.eventbus.CachedSingle;
import com.evsanor.pressreader.android.permissions.PermissionHelper;
import com.evsanor.pressreader.android.util.Values;

import dagger.Lazy;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.math.BigInteger;
import java.util.List;

import org.xml.sax.Attributes;

public class HotZoneManager {

    /**
     * Message code for the reload. removeMessages with this code cancels a queued reload before a
     * new one is posted, so at most one is waiting.
     */
    private static final int MSG_RELOAD = 1;
    /**
     * Name of the manager's own preference file, which holds the notify and welcome keys; the
     * opt-out key lives in the app-wide preferences instead.
     */
    private static final String PREF_PREFIX = "Hotspot";
    private static final String PREF_HOTZONE_LAST_NOTIFY = "HS.NOTIF.LAST";
    /**
     * Prefix for per-zone keys that hold the time in milliseconds a zone was last notified; the
     * full key is the prefix plus the zone id.
     */
    private static final String PREF_HOTZONE_NOTIFY_PREFIX = "HS.NOTIF.";
    private static final String PREF_HOTZONE_LAST_WELCOME = "HS.WELCOME.LAST";
    private static final String PREF_HOTZONE_LOCATION_OPTOUT = "HS.LOCFENC.OPTOUT";

    /**
     * Request codes passed to startActivityForResult and checked in onActivityResult, where either
     * code retries the pending action.
     */
    private static final int LOCATION_PERMISSION_ASKED = 22001;
    private static final int LOCATION_SETTINGS_ASKED = 22002;

    /**
     * Bound to the main looper, so reloads posted here enter refreshStatus on the main thread even
     * when the message was sent from the IO thread that parses call-interval.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RELOAD) {
                Logger.log("HOTZONE", "RELOAD hasObservers: " + stateSubject.hasObservers());
                // A reload runs only while stateSubject.hasObservers() is true, as the log line above
                // records.
                if (stateSubject.hasObservers()) {
                    refreshStatus();
                }
            }
            super.handleMessage(msg);
        }
    };
    private final Context context;
    private final ServiceReachabilityChecker appManager;
    private final AppConfig settings;
    private final Lazy<RemoteConfigCache> remoteConfig;
    private final AppSettings appPreferences;
    private final NotificationHelper notifier;
    private final SharedPreferences prefs;
    /**
     * Carries the hot-zone state paired with a changed flag. A PublishSubject keeps no value, so a
     * new observer only sees what subscribe or later fetches emit. The subject is also the lock
     * shared by subscribe and disposeSubscriptions.
     */
    private final PublishSubject<Pair<HotZone, Boolean>> stateSubject;
    /**
     * Holds the service-update subscription and any running fetch; clearing it cancels both.
     */
    private CompositeDisposable disposables;
    private Disposable locationsSubscription;

    /**
     * True while a fetch runs; refreshStatus skips a new fetch while it is set, and it is cleared
     * on completion, error or disposal.
     */
    private volatile boolean fetching;
    private volatile long lastFetchTime;
    /**
     * Reload period in milliseconds, taken from the server's call-interval element. While it is
     * still zero, subscribe reuses cached state only if no time has passed since the last fetch.
     */
    private volatile int callInterval;
    /**
     * Wi-Fi SSID recorded at the start of the last fetch; subscribe compares it with the current
     * SSID.
     */
    private String currentNetworkId;
    /**
     * Both states start as a HotZone built with 0. fetchHotspotStatus replaces currentState only
     * when the response differs, keeping the old value in previousState.
     */
    private volatile HotZone currentState = new HotZone(0);
    private volatile HotZone previousState = new HotZone(0);
    private HotSpotMacSource hotSpotMacs;
    private String geoFenceId;
    private LocationGeoFenceClient geoFenceClient;
    private boolean statusLoaded;
    private String lastNotifiedId;
    private String lastWelcomeId;
    private volatile boolean hotzoneEnabled;
    /**
     * Action to run once location permission and settings are settled; retryPendingAction runs it
     * and clears it.
     */
    private Runnable pendingAction;

    /**
     * Loads the remembered notify and welcome zone ids and creates the subject before the feature
     * check, so a disabled manager can still be subscribed to. Only an enabled manager queues the
     * first reload, tries geofence registration and listens for service and network changes.
     */
    public HotZoneManager(
            Context context,
            ServiceReachabilityChecker appManager,
            AppConfig settings,
            AppSettings appPreferences,
            NotificationHelper notifier,
            Lazy<RemoteConfigCache> remoteConfig) {
        this.context = context;
        this.appManager = appManager;
        this.settings = settings;
        this.remoteConfig = remoteConfig;
        this.appPreferences = appPreferences;
        this.notifier = notifier;
        this.prefs = appPreferences.getSharedPreferences(PREF_PREFIX);
        this.lastNotifiedId = prefs.getString(PREF_HOTZONE_LAST_NOTIFY, null);
        this.lastWelcomeId = prefs.getString(PREF_HOTZONE_LAST_WELCOME, null);
        this.stateSubject = PublishSubject.create();
        this.disposables = new CompositeDisposable();

        if (isFeatureDisabled()) {
            return;
        }

        if (hotzoneEnabled) {
            this.hotSpotMacs = new HotSpotMacSource();
        }
        this.showWelcomeIfNeeded();
        this.registerGeoFenceIfNeeded();
        subscribeToLocations();
        observeNetworkChanges();
    }

    /**
     * Subscribes only when there is no live subscription, so repeated calls from subscribe do not
     * stack listeners. After disposeSubscriptions clears it, the next first observer subscribes
     * again.
     */
    private void subscribeToLocations() {
        if (locationsSubscription == null || locationsSubscription.isDisposed()) {
            locationsSubscription = appManager.observeServices(this::onGeoFenceUpdate);
            disposables.add(locationsSubscription);
        }
    }

    private void onGeoFenceUpdate(List services) {
        scheduleReload();
    }

    /**
     * Debounces reload triggers: each call cancels the queued reload and posts a new one 250 ms
     * out, so a burst of network or service events leads to one fetch. Nothing is queued when
     * there are no observers.
     */
    private void scheduleReload() {
        if (stateSubject.hasObservers()) {
            handler.removeMessages(MSG_RELOAD);
            handler.sendEmptyMessageDelayed(MSG_RELOAD, 250);
        }
    }

    private void onSettingsDialogDismissed(DialogInterface dialog) {
        retryPendingAction();
    }

    private void onSettingsDialogNegative(DialogInterface dialog, int e) {
        retryPendingAction();
    }

    /**
     * Tries geofence registration again, then runs the stored action once. The field is cleared
     * before the action runs, so an action that stores a new pending action keeps it.
     */
    private void retryPendingAction() {
        registerGeoFenceIfNeeded();
        if (pendingAction != null) {
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
    }

    private boolean isFeatureDisabled() {
        return !settings.getFeatureFlags().isHotspotsEnable();
    }

    /**
     * refreshStatus skips the fetch when this returns null.
     */
    private Service getCurrentService() {
        return this.appManager.selectService(null);
    }

    /**
     * Registers this manager with the geofence client only when hotzoneEnabled is set, the user
     * has not opted out, and the client is enabled.
     */
    private void registerGeoFenceIfNeeded() {
        if (this.hotzoneEnabled && !isLocationOptedOut()) {
            GeoFenceClient gfc = geoFenceClient;
            if (gfc != null && gfc.isEnabled()) {
                gfc.register(this);
            }
        }
    }

    private void observeNetworkChanges() {
        NetworkMonitor.subscribeToConnectionChanges(this::onNetworkChanged);
    }

    /**
     * Builds a get-hotzone-info request whose SAX end-text listeners fill a fresh HotZoneText:
     * brought-to-you-message goes to title, sponsored-by-message to subtitle, and hotzone-name to
     * detail. The object is returned after request(service) returns, and elements missing from the
     * response leave their fields unset.
     */
    private HotZoneText fetchHotzoneInfo(Service service) {
        final HotZoneText hotZoneText = new HotZoneText();

        HttpRequestHelper request = new HttpRequestHelper("get-hotzone-info");
        request.getResponseElement().getChild("brought-to-you-message")
                .setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        hotZoneText.title = body;
                    }
                });
        request.getResponseElement().getChild("sponsored-by-message")
                .setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        hotZoneText.subtitle = body;
                    }
                });
        request.getResponseElement().getChild("hotzone-name")
                .setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        hotZoneText.detail = body;
                    }
                });
        request.request(service);
        return hotZoneText;
    }

    private void clearFetching() {
        this.fetching = false;
    }

    private void onNetworkChanged(Boolean event) {
        scheduleReload();
    }

    /**
     * Either location request code retries the pending action, and the method always returns
     * false.
     */
    public boolean onActivityResult(Activity activity, int requestCode, Intent data) {
        if (requestCode == LOCATION_PERMISSION_ASKED ||
                requestCode == LOCATION_SETTINGS_ASKED) {
            retryPendingAction();
        }
        return false;
    }

    /**
     * When the remote flag is on (default true), forgets the last welcome zone both in memory and
     * in preferences. It then queues an immediate reload, replacing any delayed one; the handler
     * still fetches only if someone observes.
     */
    public void showWelcomeIfNeeded() {
        if (remoteConfig.get().getBoolean("HOTSPOT_WELCOME_POPUP_SHOW_ON_START", true)) {
            lastWelcomeId = null;
            prefs.edit().remove(PREF_HOTZONE_LAST_WELCOME).apply();
        }
        handler.removeMessages(MSG_RELOAD);
        handler.sendEmptyMessage(MSG_RELOAD);
    }

    /**
     * Stores the current time under the zone's own key and records the zone as last notified;
     * shouldShowNotification reads both. apply() writes the preferences asynchronously.
     */
    public void markNotified(final String id) {
        prefs.edit().putLong(PREF_HOTZONE_NOTIFY_PREFIX + id, System.currentTimeMillis())
                .putString(PREF_HOTZONE_LAST_NOTIFY, id)
                .apply();
        this.lastNotifiedId = id;
    }

    /**
     * Synchronized on stateSubject like subscribe, so disposing cannot interleave with a new
     * subscription. Disposes only while stateSubject.hasObservers() is false.
     */
    public final void disposeSubscriptions() {
        try {
            synchronized (stateSubject) {
                if (!stateSubject.hasObservers()) {
                    // Clearing disposes the service-update subscription, which subscribe later
                    // restores, and any running fetch, whose doOnDispose resets fetching.
                    disposables.clear();
                }
            }
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Registers the observer, then either replays the cached state or schedules a reload. On
     * IllegalStateException, EmptyDisposable.INSTANCE is returned instead of a subscription.
     */
    public Disposable subscribe(HotZoneObserver observer) {
        try {
            synchronized (stateSubject) {
                boolean hadObservers = stateSubject.hasObservers();
                // Each observer gets its own chain delivered on the main thread.
                // distinctUntilChanged drops a pair equal to the last one it passed, comparing
                // both the zone and the flag.
                Disposable disposable = stateSubject.observeOn((AndroidSchedulers.mainThread()))
                        .distinctUntilChanged()
                        .subscribe(observer);
                // Compares only the sponsorship codes of the last two states, so replayed state
                // counts as changed when the last fetch moved between sponsorship types.
                boolean hasChanged = currentState.sponsorship != previousState.sponsorship;
                if (isFeatureDisabled()) {
                    // onNext reaches every current observer, not just the new one.
                    stateSubject.onNext(new Pair<HotZone, Boolean>(currentState, hasChanged));
                } else {
                    // The first observer after disposeSubscriptions restores the service-update
                    // subscription.
                    if (!hadObservers) {
                        subscribeToLocations();
                    }

                    //if still on the same wifi network and the call interval has not passed
                    if (Values.isEqual(currentNetworkId, NetworkMonitor.getWifiSsid()) &&
                            System.currentTimeMillis() - lastFetchTime <= callInterval) {
                        // For example, with a call interval of 300000 ms and a fetch 100 s ago on
                        // the same SSID, the cached state is replayed and the hot-zone
                        // notification cancelled. A new SSID, or a fetch 400 s ago, queues a
                        // reload in 250 ms instead.
                        stateSubject.onNext(new Pair<HotZone, Boolean>(currentState, hasChanged));
                        notifier.cancelNotification(context, 11044);
                    } else {
                        handler.removeMessages(MSG_RELOAD);
                        handler.sendEmptyMessageDelayed(MSG_RELOAD, 250);
                    }
                }
                return disposable;
            }
        } catch (IllegalStateException ignored) {
        }
        return EmptyDisposable.INSTANCE;
    }

    /**
     * Returns true when it has shown a dialog or started a permission request; the action then
     * runs later through retryPendingAction. False means no dialog or request was started. A null
     * action keeps any earlier pending action.
     */
    public boolean ensureLocationPermission(final Activity activity, int code, Runnable action) {
        if (action != null) {
            pendingAction = action;
        }
        PermissionHelper permissionHelper = PermissionHelper.INSTANCE;
        if (!permissionHelper.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // If the permission was asked before, the user is not asked again. Instead a dialog
            // offers the app's system details page, opened for result with
            // LOCATION_PERMISSION_ASKED so that returning triggers the retry. Negative or cancel
            // retries right away.
            if (permissionHelper.wasPermissionAsked(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setTitle(StringIds.locationPermissionTitle)
                        .setMessage(StringIds.locationPermissionDeniedMessage)
                        .setPositiveButton(StringIds.dialogPositiveButton, (dialogInterface, i) -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivityForResult(intent, LOCATION_PERMISSION_ASKED);
                        })
                        .setNegativeButton(StringIds.dialogNegativeButton, (dialog, which) -> onSettingsDialogNegative(dialog, which))
                        .setOnCancelListener(dialog -> onSettingsDialogDismissed(dialog))
                        .setCancelable(true)
                        .show();
                return true;
            } else if (permissionHelper.requestPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return true;
            }
        }

        // Location being switched on is checked only with code LOCATION_PERMISSION_ASKED and a
        // client that supports location. For any other code the pending action is left for
        // onActivityResult or a later call.
        if (code == LOCATION_PERMISSION_ASKED &&
                geoFenceClient != null &&
                geoFenceClient.isLocationSupported()) {
            boolean enabled = geoFenceClient.isLocationEnabled();

            if (!enabled) {
                new androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setTitle(StringIds.locationPermissionTitle)
                        .setMessage(StringIds.locationDisabledMessage)
                        .setPositiveButton(StringIds.dialogPositiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_PERMISSION_ASKED);
                            }
                        })
                        .setNegativeButton(StringIds.dialogNegativeButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retryPendingAction();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                retryPendingAction();
                            }
                        })
                        .setCancelable(true)
                        .show();
                return true;
            }

            // Location is on, so the pending action runs now and the method returns false.
            retryPendingAction();
        }
        return false;
    }

    /**
     * Persists the choice in the app-wide preferences. Opting in registers the geofence only while
     * hot zones are enabled and the client is enabled; opting out unregisters whenever a client
     * exists.
     */
    public void setLocationOptedOut(boolean locationOptedOut) {
        appPreferences.getPreferences().edit().putBoolean(PREF_HOTZONE_LOCATION_OPTOUT, locationOptedOut).apply();
        if (!locationOptedOut) {
            if (hotzoneEnabled) {
                GeoFenceClient gfc = geoFenceClient;
                if (gfc != null && gfc.isEnabled()) {
                    gfc.register(this);
                }
            }
        } else {
            GeoFenceClient gfc = geoFenceClient;
            if (gfc != null) {
                gfc.unregister(this);
            }
        }
    }

    /**
     * Never notifies in SDK mode or for an empty id. Otherwise it notifies when the remote
     * interval (in hours, default 3) has passed since this zone's last notification, or when
     * NOTIFICATION_SHOW_ON_SWITCH is on and the zone differs from the last notified one. For
     * example, 3 hours is 10800000 ms, so a zone notified 2 hours ago gives false unless the
     * switch rule applies. A zone never notified reads 0 and gives true.
     */
    public boolean shouldShowNotification(final String hotZoneId) {
        boolean shouldNotify = false;
        boolean sdk = settings.getAppMode().isSdkMode();
        if (!TextUtils.isEmpty(hotZoneId) && !sdk) {
            long lastNotificationAt = prefs.getLong(PREF_HOTZONE_NOTIFY_PREFIX + hotZoneId, 0);
            long intervalMs = 60 * 60 * 1000L * remoteConfig.get().getInt("HOTSPOT_NOTIFICATION_INTERVAL", 3);
            boolean showOnSwitch = remoteConfig.get().getBoolean("NOTIFICATION_SHOW_ON_SWITCH", false);
            shouldNotify = (System.currentTimeMillis() - lastNotificationAt > intervalMs) ||
                    (showOnSwitch && !hotZoneId.equals(lastNotifiedId));
            Logger.log("HOTZONE", hotZoneId + " shouldShowNotification " + shouldNotify
                    + ": " + (System.currentTimeMillis() - lastNotificationAt > intervalMs)
                    + " || " + (showOnSwitch && !hotZoneId.equals(lastNotifiedId)));
        }
        return shouldNotify;
    }

    /**
     * False only when a client exists, is available and is not enabled; having no client, or an
     * unavailable one, counts as usable.
     */
    public boolean isGeoFenceUsable() {
        GeoFenceClient gfc = geoFenceClient;
        return gfc == null || !gfc.isAvailable() || gfc.isEnabled();
    }

    public String getCountryCode() {
        return currentState.currentCountry;
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Runs fetchHotzoneInfo on an IO thread. CachedSingle gets a key joining service id, request
     * name and zone id, for example 7/get-hotzone-info/abc.
     */
    public Single<HotZoneText> fetchHotzoneInfoAsync(final Service service, final String hotzoneId) {
        return Single.fromCallable(() -> fetchHotzoneInfo(service))
                .subscribeOn(Schedulers.io())
                .compose(CachedSingle.getInstance(service.getId() + "/get-hotzone-info/" + hotzoneId));
    }

    public Drawable getNotificationIcon(HotZone hotZone) {
        int color = context.getResources().getColor(ColorIds.hotzoneDefault);
        // Tint depends on the hot zone's sponsorship type
        if (hotZone.sponsorship == 4) {
            color = context.getResources().getColor(ColorIds.hotzoneConnect);
        } else if (hotZone.sponsorship == 1) {
            color = context.getResources().getColor(ColorIds.hotzoneSponsor);
        }
        // mutate() comes before tinting so the tint stays on this copy and does not change other
        // drawables loaded from the same resource.
        Drawable d = androidx.core.graphics.drawable.DrawableCompat.wrap(context.getResources().getDrawable(DrawableIds.hotzoneIcon).mutate());
        androidx.core.graphics.drawable.DrawableCompat.setTint(d, color);
        return d;
    }

    public HotZone getState() {
        return currentState;
    }

    /**
     * Skipped while a fetch is running, when the feature is off, or when no service is selected.
     * The fetch runs on an IO thread, errors are dropped by onErrorComplete, and fetching is reset
     * on completion or disposal. Keeping the fetch in disposables lets disposeSubscriptions cancel
     * it.
     */
    public void refreshStatus() {
        boolean isError = fetching || isFeatureDisabled();

        if (!isError && getCurrentService() != null) {
            fetching = true;
            disposables.add(Completable.fromAction(this::fetchHotspotStatus)
                    .subscribeOn(Schedulers.io())
                    .onErrorComplete()
                    .doOnDispose(this::clearFetching)
                    .subscribe(this::clearFetching)
            );
        }
    }

    /**
     * Receives pairs of the zone state and whether it changed.
     */
    public interface HotZoneObserver extends Consumer<Pair<HotZone, Boolean>> {
    }

    public boolean isHotzoneEnabled() {
        return hotzoneEnabled;
    }

    public boolean hasGeoFenceClient() {
        return geoFenceClient != null;
    }

    public boolean isLocationOptedOut() {
        return appPreferences.getPreferences().getBoolean(PREF_HOTZONE_LOCATION_OPTOUT, false);
    }

    /**
     * Runs the get-hotspot-status request and applies its result; refreshStatus calls it on an IO
     * thread. The holder starts as currentState, so a response without account-status leaves it
     * unchanged and reports no change.
     */
    public void fetchHotspotStatus() {
        final MutableRef<HotZone> holder = new MutableRef<>(currentState);
        Service service = getCurrentService();

        // SSID and time are recorded before the request, so even a failed request starts a new
        // call interval for subscribe.
        currentNetworkId = NetworkMonitor.getWifiSsid();
        lastFetchTime = System.currentTimeMillis();
        StringBuilder extraContent = new StringBuilder();
        String bssid = NetworkMonitor.getWifiBssid();
        // The request body carries the current BSSID and, when set, the geofence id. Known
        // hot-spot addresses are joined by commas, for example
        // <HotSpotMACAddresses>1,2</HotSpotMACAddresses>, and sent only when there is at least
        // one.
        extraContent.append("<CurrentMACAddress>")
                .append(NetworkMonitor.parseMacAddress(bssid))
                .append("</CurrentMACAddress>");
        if (hotSpotMacs != null) {
            StringBuilder hotSpotBuilder = new StringBuilder();
            for (BigInteger hotSpotMac : hotSpotMacs.getAddresses()) {
                if (hotSpotBuilder.length() != 0) {
                    hotSpotBuilder.append(",");
                }
                hotSpotBuilder.append(hotSpotMac);
            }
            if (hotSpotBuilder.length() != 0) {
                extraContent.append("<HotSpotMACAddresses>").append(hotSpotBuilder).append("</HotSpotMACAddresses>");
            }
        }
        if (geoFenceId != null) {
            extraContent.append("<geo-fence-id>").append(geoFenceId).append("</geo-fence-id>");
        }

        HttpRequestHelper request = new HttpRequestHelper("get-hotspot-status")
                .setExtraContent(extraContent.toString());

        request.getResponseElement().getChild("account-status").setStartElementListener(
                new StartElementListener() {
                    @Override
                    public void start(Attributes attributes) {
                        // hotzoneEnabled is true only for the attribute value "1", so a missing or
                        // other value turns it off. The zone itself is built from the same
                        // attributes.
                        hotzoneEnabled = "1".equals(attributes.getValue("hotzone-enabled"));
                        holder.value = new HotZone(attributes);
                    }
                });
        request.getResponseElement().getChild("call-interval").setEndTextElementListener(
                new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        // The server sends seconds, so "300" becomes 300000 ms. The next reload is
                        // queued that far ahead, replacing any pending one.
                        callInterval = Integer.valueOf(body) * 1000;
                        handler.removeMessages(MSG_RELOAD);
                        handler.sendEmptyMessageDelayed(MSG_RELOAD, callInterval);
                    }
                });
        try {
            request.request(service);

            // Compared with HotZone.equals against the value parsed from this response.
            boolean hasChanged = !currentState.equals(holder.value);

            // Registers the geofence when hot zones are enabled, the user has not opted out and
            // the client is enabled. If a client exists and any of those conditions fails, it is
            // unregistered.
            GeoFenceClient gfc;
            if (hotzoneEnabled &&
                    !isLocationOptedOut() &&
                    (gfc = geoFenceClient) != null &&
                    gfc.isEnabled()) {
                gfc.register(this);
            } else if (geoFenceClient != null &&
                    (!hotzoneEnabled || isLocationOptedOut() || !geoFenceClient.isEnabled())) {
                geoFenceClient.unregister(this);
            }

            // On a change, clears PoolHolder, moves the current state into previousState and
            // publishes the new one with changed set to true.
            if (hasChanged) {
                PoolHolder.clear();
                previousState = currentState;
                currentState = holder.value;
                stateSubject.onNext(new Pair<HotZone, Boolean>(holder.value, hasChanged));
                // The notification is shown only while stateSubject.hasObservers() is false, and otherwise
                // cancelled. Its text falls back to the zone name when the message is empty.
                if (!stateSubject.hasObservers()) {
                    if (currentState.isSponsored()) {
                        if (shouldShowNotification(currentState.hotZoneId)) {
                            notifier.showNotification(
                                    context,
                                    context.getString(StringIds.hotzoneNotificationTitle),
                                    TextUtils.isEmpty(currentState.message)
                                            ? currentState.hotZoneName
                                            : currentState.message,
                                    11044);

                            markNotified(currentState.hotZoneId);

                        }
                    } else {
                        notifier.cancelNotification(context, 11044);
                    }
                } else {
                    notifier.cancelNotification(context, 11044);
                }
            }
            // Set only when the request and the state update finish without an exception; an
            // exception is printed and otherwise ignored.
            statusLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
