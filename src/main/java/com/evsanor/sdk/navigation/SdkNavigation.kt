/*
 * Adapts ScreenNavigator for the SDK. The constructor passes its arguments to the base class,
 * swapping the order of serviceManager and appConfig. The overrides change how the reader and
 * native collections are pushed and which activity the default intent starts. Each push goes onto
 * the given Conductor Router with explicit push and pop change handlers, and nothing happens when
 * the router is null.
 */
package com.evsanor.sdk.navigation

import android.content.Context
import android.content.Intent
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.evsanor.pressreader.android.article.ArticleViewController
import com.evsanor.pressreader.android.article.HomeController
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.ImageBlock
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.resources.LanguageCatalog
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.controllers.factory.ViewControllerFactory
import com.evsanor.pressreader.android.controllers.transition.ScaleFadeChangeHandler
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import com.evsanor.sdk.MainActivity
import pdf.odyssey.PdfDocumentController

@Suppress("UNUSED_PARAMETER", "RedundantOverride")
class SdkNavigation(
    context: Context,
    appConfig: AppConfig,
    serviceManager: ServiceRepository,
    serviceReachability: ServiceReachabilityChecker,
    sdkViewControllerFactory: ViewControllerFactory
) : ScreenNavigator(
    context,
    serviceManager,
    appConfig,
    serviceReachability,
    sdkViewControllerFactory
) {

    /**
     * Pushes an ArticleViewController that uses the same home transition for both push and pop.
     * The router null check comes first; after it, article is unwrapped with !!, so article must
     * be non-null whenever router is non-null. The constructor takes onReadyCallback before
     * articleViewMode, which is the reverse of this method's parameter order.
     */
    override fun openReader(
        router: Router?,
        article: Article?,
        article2: ImageBlock?,
        dataProvider: DataProvider?,
        pdfController: PdfDocumentController?,
        currentLanguage: LanguageCatalog.Language?,
        articleViewMode: ArticleHtmlController.ViewMode?,
        onReadyCallback: Runnable?
    ) {
        router?.pushController(
            RouterTransaction.with(
                ArticleViewController(
                    article!!,
                    article2,
                    dataProvider,
                    pdfController,
                    currentLanguage,
                    onReadyCallback,
                    articleViewMode
                )
            ).pushChangeHandler(createHomeTransition(true))
                .popChangeHandler(createHomeTransition(true))
        )
    }

    /**
     * The primary transition is whatever createTransition returns for the same root flag.
     */
    override fun createPrimaryTransition(isRootController: Boolean): ControllerChangeHandler {
        return createTransition(isRootController)
    }

    /**
     * title and subtitle are not used. Only the collection reaches HomeController, which is pushed
     * with a new ScaleFadeChangeHandler for both push and pop.
     */
    override fun openNativeCollection(
        router: Router?,
        title: String?,
        collection: Collection,
        subtitle: String?
    ) {
        router?.pushController(
            RouterTransaction.with(HomeController(collection))
                .pushChangeHandler(ScaleFadeChangeHandler())
                .popChangeHandler(ScaleFadeChangeHandler())
        )

    }

    /**
     * The default intent starts MainActivity, using the context held by the base class.
     */
    override fun createDefaultIntent(): Intent {
        return Intent(context, MainActivity::class.java)
    }
}
