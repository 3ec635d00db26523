/*
 * Supplies objects to both components, because AppContainer passes one shared instance as
 * ReaderComponentImpl's data module and as ActivityComponent's app module. Most methods build a
 * new object from their arguments. createNetworkClient and createGeneralAppInfo also read global
 * state through AppContainer.peekInstance(). They need a container whose userProvider, settings
 * and coreServices are already set when they run, or the call throws NullPointerException.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evsanor.pressreader.android.AtomicFlag;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.analytics.AnalyticsEventTracker;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.auth.conflict.AccountSettingsMigrator;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.errorhandling.CrashlyticsErrorHandler;
import com.evsanor.pressreader.android.core.errorhandling.ErrorHandler;
import com.evsanor.pressreader.android.core.books.SubscriptionManager;
import com.evsanor.pressreader.android.core.log.HttpLogger;
import com.evsanor.pressreader.android.core.net.LocalDeliveryQueueServer;
import com.evsanor.pressreader.android.core.net.PRHostResolver;
import com.evsanor.pressreader.android.core.net.parser.IapResponseParser;
import com.evsanor.pressreader.android.core.net.parser.IssuesParser;
import com.evsanor.pressreader.android.core.net.repository.IssueRepository;
import com.evsanor.pressreader.android.core.net.injection.IssueRequests;
import com.evsanor.pressreader.android.network.ConnectivityChecker;
import com.evsanor.pressreader.android.network.appinfo.GeneralAppInfo;
import com.evsanor.pressreader.android.network.client.ServerConfig;
import com.evsanor.pressreader.android.network.client.ServiceClient;
import com.evsanor.pressreader.android.search.SearchDatabase;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppModule {
    /**
     * The Context given by AppContainer's constructor, returned by getContext.
     */
    private final Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }

    AccountSettingsMigrator createAccountSettingsMigrator() {
        return new AccountSettingsMigrator();
    }

    /**
     * Wraps the single tracker in a new mutable HashSet, so the provided set always starts with
     * exactly one element.
     */
    Set<AnalyticsTracker> provideSet(AnalyticsEventTracker myTracker) {
        return new HashSet<>(Collections.singletonList(myTracker));
    }

    /**
     * Returns its argument unchanged, so any ErrorHandler request is answered with the
     * CrashlyticsErrorHandler instance.
     */
    ErrorHandler bindErrorHandler(CrashlyticsErrorHandler errorHandler) {
        return errorHandler;
    }

    ServiceClient createNetworkClient(Context context,
                                      GeneralAppInfo generalAppInfo,
                                      ServerConfig settings) {

        // AtomicFlag.active is read once, when the client is built: true picks
        // LocalDeliveryQueueServer, false picks PRHostResolver. Flipping the flag later does not
        // change a client already built. The push id and Locale.getDefault() are also captured at
        // build time.
        return new ServiceClient(
                context,
                AtomicFlag.active.get()
                        ? new LocalDeliveryQueueServer()
                        : new PRHostResolver(),
                new ConnectivityChecker((ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE)),
                settings,
                generalAppInfo,
                AppContainer.peekInstance().getUserProvider().getPushId(),
                Locale.getDefault(),
                context.getPackageName(),
                new HttpLogger()
        );
    }

    IssueRequests createIssueRequests(AppConfig appConfig,
                               Context context,
                               DeviceIdentifier deviceIdentifier,
                               ServiceClient client) {
        // The constructor argument order differs from this method's parameter order: the client
        // comes second and the context last.
        return new IssueRequests(appConfig, client, true, deviceIdentifier, context);
    }

    IssueRepository createNetworkRequestManager(IssueRequests requestSender,
                                                IssuesParser networkResponseParser,
                                                IapResponseParser apiV2ResponseParser) {
        return new IssueRepository(requestSender, networkResponseParser, apiV2ResponseParser);
    }

    SearchDatabase createSearchDatabase(DatabaseHelper db) {
        return new SearchDatabase(db);
    }

    ServerConfig createSettingsStore(Context context) {
        // Opens shared preferences named after AppConfig.databaseName, which is set by
        // AppContainer's constructor through initDatabaseName before the components are built.
        return ServerConfig.Companion.getOrCreate(context.getString(StringIds.aliasName),
                context.getSharedPreferences(AppConfig.databaseName, Context.MODE_PRIVATE));
    }

    GeneralAppInfo createGeneralAppInfo() {
        final DeviceIdentifier instance = AppContainer.peekInstance().getSettings();

        // In SDK mode the name is the client version; otherwise it equals the version name. For
        // example, with version name 5.2 outside SDK mode, applicationName and applicationVersion
        // are both 5.2.
        final String applicationName = AppContainer.peekInstance().getCoreServices().getAppMode().isSdkMode()
                ? instance.getClientVersion()
                : instance.getVersionName();
        final String applicationVersion = instance.getVersionName();
        final String deviceManufacturer = instance.getManufacturer();
        final String deviceModel = instance.getModel();
        // The values are passed by position, so each slot holds whatever DeviceIdentifier method
        // feeds it: the serial-number slot gets getAffiliation, the device-name slot gets
        // getNetworkOperator, and the build number is hashCodeOfDeviceId.
        final String deviceSerialNumber = instance.getAffiliation();
        final String devicePlatformName = instance.getServiceName();
        final String deviceUserAlias = instance.getPrefixedDeviceId();
        final String deviceName = instance.getNetworkOperator();
        final int buildNumber = instance.hashCodeOfDeviceId();

        return new GeneralAppInfo(
                applicationName, applicationVersion,
                deviceManufacturer, deviceModel, deviceSerialNumber, devicePlatformName,
                deviceUserAlias, deviceName, buildNumber
        );
    }

    SubscriptionManager createLibraryRepo(Context context, ServiceRepository account) {
        // Builds a new SubscriptionManager on each call, bound to the given Context and account
        // repository.
        return new SubscriptionManager(context, account);
    }
}
