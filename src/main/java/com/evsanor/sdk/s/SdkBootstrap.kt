/*
 * Connects the SDK to the shared AppContainer once per process. The first init call builds the
 * single instance, and its constructor does all the work: it installs SDK navigation, theming,
 * download, ad and stub view services, registers analytics trackers, and then publishes
 * dependency-injection components into static holders. Later init calls change nothing, so the
 * context and params of the first call are the ones that count. Order matters wherever a later
 * step reads back what an earlier one set.
 */
package com.evsanor.sdk.s

import android.content.Context
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.ads.AdItemsRepository
import com.evsanor.pressreader.android.core.article.MediaViewFactory
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.downloading.DownloadManager
import com.evsanor.pressreader.android.analytics.AnalyticsLogger
import com.evsanor.pressreader.android.component.DaggerAppComponent
import com.evsanor.pressreader.android.component.ComponentInjector
import com.evsanor.pressreader.android.auth.ExternalSystemRepository
import com.evsanor.pressreader.android.di.AppComponentImpl
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.di.NewspaperViewInjector
import com.evsanor.pressreader.android.di.NewspaperViewMembersInjector
import com.evsanor.pressreader.android.di.BooksDataModule
import com.evsanor.pressreader.android.di.PublicationsViewInjector
import com.evsanor.pressreader.android.w1.di.ApplicationComponent
import com.evsanor.pressreader.android.w1.di.ComponentProvider
import com.evsanor.pressreader.android.modules.setup.ModuleInitializer
import com.evsanor.pressreader.android.di.component.DaggerRadioComponent
import com.evsanor.pressreader.android.di.component.RadioComponentProvider
import com.evsanor.pressreader.android.di.component.RadioModule
import com.evsanor.pressreader.android.reading.nativeflow.flows.HomeFeedViewFactory
import com.evsanor.sdk.PressReader
import com.evsanor.sdk.R
import com.evsanor.sdk.navigation.NavigationBarController
import com.evsanor.sdk.navigation.SdkNavigation
import com.evsanor.sdk.navigation.SdkViewControllerFactory

class SdkBootstrap private constructor(context: Context, params: PressReader.Params) {

    companion object Starter {
        private var instance: SdkBootstrap? = null

        /**
         * Only the first call constructs; any later call returns without effect, whatever context
         * or params it passes.
         */
        fun init(context: Context, params: PressReader.Params) {
            if (SdkBootstrap.instance == null) {
                SdkBootstrap.instance = SdkBootstrap(context, params)
            }
        }
    }

    init {
        // Every step below reads from or writes to this one container, obtained for the given
        // context.
        val appContainer = AppContainer.getInstance(context)

        // Subscribes to the download provider once, at startup, with no callbacks.
        appContainer.getDownloadProvider().subscribe()
        val appConfig: AppConfig = appContainer.coreServices
        val serviceRepository: ServiceRepository = appContainer.account
        val serviceReachability: ServiceReachabilityChecker = appContainer.subscriptionsProvider
        // These three services and the factory are passed only to the SdkNavigation constructor
        // below; later steps read the same services straight from the container.
        val factory = SdkViewControllerFactory()

        appContainer.setScreenNavigator(SdkNavigation(context, appConfig, serviceRepository, serviceReachability, factory))
        // The cast throws ClassCastException unless getThemeHolder() returns an
        // SdkNavigation, like the one added just above, so keep this after it.
        appContainer.setThemeManager(NavigationBarController(
                appContainer.coreServices,
                appContainer.getThemeHolder() as SdkNavigation,
                appContainer.account,
                appContainer.subscriptionsProvider
        ))
        appContainer.setLicenseManager(MediaViewFactory())
        appContainer.setDownloadManager(DownloadManager(context))
        // StubViewFactory fills the current-route slot with an empty view and a personalization
        // source that reports itself unavailable.
        appContainer.setCurrentRoute(StubViewFactory())
        appContainer.setFlowNavigator(HomeFeedViewFactory())
        appContainer.setLanguageState(AdItemsRepository(context, appContainer.coreServices, appContainer.account))
        // ModuleInitializer gets the container only after all the setters above have run, so
        // moving it earlier changes what it finds there.
        ModuleInitializer.initialize(appContainer)
        // In simplified SDK mode the social sign-in component is never initialized.
        if (!appContainer.coreServices.appMode.isSdkSimplifiedMode) {
            // The social sign-in component is looked up and initialized through reflection
            Class.forName("com.evsanor.pressreader.android.accounts.thirdparty.di.SocialSignInComponent")
                    .getDeclaredMethod("init", Context::class.java, ExternalSystemRepository::class.java)
                    .invoke(null, context, appContainer.getTranslationProvider())
        }
        // Client trackers from params are added first, in list order; the built-in AnalyticsLogger
        // is then added after them, so it always comes last.
        for (tracker in params.trackers) {
            appContainer.getPermissionsAdapter().addTracker(tracker.createTracker())
        }
        appContainer.getPermissionsAdapter().addTracker(AnalyticsLogger(context, false, 2, appContainer.networkProvider))
        // Auto rotation follows the autoRotationEnabled boolean resource, so a host app can switch
        // it through a resource override.
        appContainer.coreServices.featureFlags.isAutoRotationEnabled = context.resources.getBoolean(R.bool.autoRotationEnabled)
        // Each of the next five blocks builds one DI component from container modules and assigns
        // it to a static field, which is where other code picks it up.
        val newspaperViewListener = NewspaperViewMembersInjector.builder()
                .setAppModule(appContainer.moduleHolder)
                .setFrameworkHolder(appContainer.frameworkHolder)
                .setAnalyticsProvider(appContainer.articlesViewHolder)
                .build()
        NewspaperViewInjector.component = newspaperViewListener
        val radioOn = DaggerRadioComponent.builder()
                .setRadioModule(RadioModule())
                .setAppModule(appContainer.moduleHolder)
                .setFrameworkHolder(appContainer.frameworkHolder)
                .build()
        RadioComponentProvider.component = radioOn
        val applicationOn = DaggerAppComponent.builder()
                .appModule(appContainer.moduleHolder)
                .build()
        ComponentInjector.component = applicationOn
        // Besides the shared modules, this component gets a BooksDataModule built from false and
        // six container services.
        val publicationsWidgetListener = AppComponentImpl.builder()
                .clientModule(appContainer.cloudConfig)
                .app(appContainer.moduleHolder)
                .readerViewModule(appContainer.factoryHolder)
                .analytics(appContainer.articlesViewHolder)
                .frameworkHolder(appContainer.frameworkHolder)
                .booksData(BooksDataModule(false,
                        appContainer.account,
                        appContainer.settings,
                        appContainer.configHolder,
                        appContainer.coreServices,
                        appContainer.userProvider))
                .build()
        PublicationsViewInjector.component = publicationsWidgetListener
        val getStartedSE = ApplicationComponent.builder()
                .appModule(appContainer.moduleHolder)
                .build()
        ComponentProvider.component = getStartedSE
    }
}
