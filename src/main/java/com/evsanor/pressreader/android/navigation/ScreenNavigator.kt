/*
 * Turns requests from the rest of the app into Conductor router transactions, intents and, for
 * shared objects, entries kept in memory. Most methods build an argument Bundle, let
 * viewControllerFactory or a constructor make the controller, and hand it to push or setRoot,
 * which do nothing when the router or controller is null and choose the change handlers. setRoot
 * first closes screens above the tabs through closeAboveTabs, and withResult adds the request code
 * a screen reports back on. Many public methods only forward to another one with fixed arguments.
 * The companion functions find the activity and its two routers from any context.
 */
package com.evsanor.pressreader.android.navigation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.evsanor.pressreader.android.core.autodelivery.ui.AutoDeliveryFragment
import android.os.Parcelable
import android.view.View
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.account.details.controller.ChangePasswordController
import com.evsanor.pressreader.android.account.details.controller.EditPersonalInfoController
import com.evsanor.pressreader.android.NewspaperView
import com.evsanor.pressreader.android.article.ArticleDetailsViewController
import com.evsanor.pressreader.android.article.ArticleViewController
import com.evsanor.pressreader.android.article.CategoryFeedFragment
import com.evsanor.pressreader.android.article.DialogWrapperController
import com.evsanor.pressreader.android.article.HomeController
import com.evsanor.pressreader.android.article.PaymentConfirmationFragment
import com.evsanor.pressreader.android.article.SimilarArticlesController
import com.evsanor.pressreader.android.controllers.factory.ViewControllerFactory
import com.evsanor.pressreader.android.controllers.transition.ScaleFadeChangeHandler
import com.evsanor.pressreader.android.controllers.transition.VerticalSlideChangeHandler
import com.evsanor.pressreader.android.core.GetIssuesResponse
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker
import com.evsanor.pressreader.android.core.ServiceRepository
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.ImageBlock
import com.evsanor.pressreader.android.core.auth.AuthorizationController
import com.evsanor.pressreader.android.core.catalog.books.model.Book
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.bundles.NewspaperBundleInfo
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.mylibrary.document.DocumentLibraryItem
import com.evsanor.pressreader.android.core.purchase.BundleProduct
import com.evsanor.pressreader.android.core.resources.LanguageCatalog
import com.evsanor.pressreader.android.di.ui.AudioPlayerController
import com.evsanor.pressreader.android.documents.DocumentReaderActivity
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper
import com.evsanor.pressreader.android.newsdigest.NewsDigestDialog
import com.evsanor.pressreader.android.payment2.PaymentOptionsController
import com.evsanor.pressreader.android.personalization.trial.ValuePagerFragment
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import com.evsanor.pressreader.android.registration.BillingInfoUiData
import com.evsanor.pressreader.android.registration.Subscription
import com.evsanor.pressreader.android.registration.controllers.RequestUserInfoController
import com.evsanor.pressreader.android.subscription.view.BillingInfoFragment
import com.evsanor.pressreader.android.subscription.view.SubscriptionPlansFragment
import pdf.odyssey.PdfDocumentController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.evsanor.pressreader.android.core.catalog.bundles.Bundle as CatalogBundle
import com.evsanor.pressreader.android.view.model.UserInfo

/**
 * Opens every screen of the app. Screens are Conductor controllers pushed on the router the caller
 * passes; viewControllerFactory decides which controller stands for each screen. Activities are
 * reached through the intents built here. A null router opens nothing.
 *
 * The activity holds two routers (see ActivityResultRouter): findRouter gives the activity's own
 * router, which covers the whole window, and findNestedRouter the router of the tab content
 * under it.
 */
open class ScreenNavigator(
    protected val context: Context,
    protected val serviceManager: ServiceRepository,
    protected val appConfig: AppConfig,
    protected val serviceReachability: ServiceReachabilityChecker,
    val viewControllerFactory: ViewControllerFactory
) {

    /**
     * Shared objects handed to a screen through a Bundle key: the screen reads them back with
     * getSharedObject.
     */
    private val sharedObjects = HashMap<Int, Any>()
    private var nextSharedObjectKey = 0

    /**
     * The ViewMode name of the feed the app starts with.
     */
    open val startMode: String
        get() = ArticleHtmlController.ViewMode.TopNews.name

    /**
     * A feed shows its search button only when article search is on.
     */
    fun isSearchHidden(context: Context?, flow: NativeSmartFlow?): Boolean =
        !appConfig.featureFlags.isSmartSearchEnabled

    /**
     * The upgrade badge invites an anonymous (device) account to sign up; a signed-in account
     * does not see it.
     */
    fun shouldHideBadge(context: Context?, flow: NativeSmartFlow?): Boolean =
        serviceManager.currentService?.isDeviceAccount != true

    // ---------------------------------------------------------------------------------------------
    // Transitions

    open fun createTransition(isRootController: Boolean): ControllerChangeHandler {
        // The first screen of a stack fades in; a screen pushed over another slides in
        // horizontally. Subclasses may override this, and push's default handler, setRoot and
        // createChangeHandler all follow the override.
        return if (isRootController) FadeChangeHandler() else HorizontalChangeHandler()
    }

    open fun createPrimaryTransition(isRootController: Boolean): ControllerChangeHandler {
        // Same choice as createTransition except that non-root screens slide vertically;
        // openWithTransition with a request code and openRadio use it.
        return if (isRootController) FadeChangeHandler() else VerticalSlideChangeHandler()
    }

    fun createHomeTransition(removesFromViewOnPush: Boolean): ControllerChangeHandler {
        return ScaleFadeChangeHandler(removesFromViewOnPush)
    }

    fun createChangeHandler(isPush: Boolean): ControllerChangeHandler {
        // The flag is inverted: createChangeHandler(true) gives createTransition(false), the
        // horizontal slide, and createChangeHandler(false) gives the fade used for roots.
        return createTransition(!isPush)
    }

    // ---------------------------------------------------------------------------------------------
    // Plumbing

    protected fun push(router: Router?, controller: Controller?, handler: ControllerChangeHandler = createTransition(false)) {
        // A missing router or controller makes the call a no-op, so callers can pass lookups that
        // may fail, such as findRouter on a context whose activity is not an ActivityResultRouter.
        if (router == null || controller == null) return
        // The pop side gets handler.copy(), so push and pop of this transaction each hold their
        // own handler instance; the default argument is evaluated per call, so each default push
        // gets a new horizontal handler.
        router.pushController(
            RouterTransaction.with(controller)
                .pushChangeHandler(handler)
                .popChangeHandler(handler.copy())
        )
    }

    protected fun setRoot(router: Router?, controller: Controller?) {
        if (router == null || controller == null) return
        // Runs before the root changes so that, when router is the tab router, screens on the
        // activity's first router are popped and do not stay on top of the new root.
        closeAboveTabs(router)
        // Conductor's setRoot replaces the router's whole backstack with this one controller, so
        // nothing of the old stack stays under it; the root fades in on push and fades out on pop.
        router.setRoot(
            RouterTransaction.with(controller)
                .pushChangeHandler(createTransition(true))
                .popChangeHandler(createTransition(true))
        )
    }

    /**
     * A screen opened on the tab router (a new tab root, or Settings from the nav bar) is a tab
     * switch: the screens opened above the tabs (the activity's first router, e.g. a title page)
     * close, or they would cover the screen asked for.
     */
    private fun closeAboveTabs(router: Router) {
        (router.activity as? ActivityResultRouter)?.takeIf { it.secondRouter === router && it.firstRouter !== router }
            ?.firstRouter?.popToRoot()
    }

    /**
     * The controller reads the request code back from "requestForResult" (BaseController) and
     * reports its result to the activity when it closes. -1 asks for no result.
     */
    protected fun withResult(args: Bundle?, requestCode: Int): Bundle {
        // A non-null args is changed in place and returned, so the caller's Bundle carries
        // requestForResult afterwards too; null gets a new empty Bundle.
        val bundle = args ?: Bundle()
        // Example: withResult(null, 7) holds requestForResult = 7, while withResult(null, -1) is
        // an empty Bundle.
        if (requestCode != -1) {
            bundle.putInt("requestForResult", requestCode)
        }
        return bundle
    }

    /**
     * Gives eight digits, year then month then day; Locale.US keeps the digits ASCII whatever the
     * device language, and a null date stays null. A new SimpleDateFormat per call avoids sharing
     * that class, which is not thread-safe, between callers.
     */
    private fun formatDate(date: Date?): String? =
        date?.let { SimpleDateFormat("yyyyMMdd", Locale.US).format(it) }

    /**
     * The arguments of the order screen: it opens the issue of cid on date, or the latest one.
     */
    protected fun createOrderBundle(
        cid: String?,
        serviceName: String?,
        date: String?,
        forceDownload: Boolean,
        requestCode: Int
    ): Bundle {
        // Each key is written even when its value is null, and forceDownload is stored even when
        // false; the request code is added last through withResult, so -1 leaves no
        // requestForResult key.
        val bundle = Bundle()
        bundle.putString("new_order_cid", cid)
        bundle.putString("service_name", serviceName)
        bundle.putString("new_order_date", date)
        bundle.putBoolean("forceDownload", forceDownload)
        return withResult(bundle, requestCode)
    }

    /**
     * Resolves to the activity's first router, so openIssues and openLogin(activity) open above
     * the tabs rather than inside them.
     */
    private fun routerOf(activity: Activity?): Router? = findRouter(activity)

    // ---------------------------------------------------------------------------------------------
    // Intents

    /**
     * The intent that brings the app to the front.
     */
    open fun createDefaultIntent(): Intent {
        // getLaunchIntentForPackage returns null when the package has no launcher activity; an
        // empty Intent is returned then, so callers never receive null.
        return context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
    }

    fun getIntent(): Intent = createDefaultIntent()

    /**
     * The reader of a library item: documents open in DocumentReaderActivity, issues in
     * NewspaperView. Both find the item by its issue id.
     */
    open fun createItemIntent(item: MyLibraryItem): Intent {
        // Only a DocumentLibraryItem goes to DocumentReaderActivity; any other MyLibraryItem,
        // including other subclasses, goes to NewspaperView.
        val target = if (item is DocumentLibraryItem) DocumentReaderActivity::class.java else NewspaperView::class.java
        return Intent(context, target).putExtra("issue_id", item.issueId)
    }

    fun getReaderIntent(item: MyLibraryItem): Intent = createItemIntent(item)

    open fun createBookReaderIntent(book: Book, isSample: Boolean): Intent {
        throw NotImplementedError("Books not supported in sdk.")
    }

    /**
     * Screens of the main activity are opened by name through forceOpenViewController (see
     * routeIntent).
     */
    private fun createScreenIntent(screenName: String): Intent =
        createDefaultIntent().putExtra("forceOpenViewController", screenName)

    /**
     * Goes through the main activity to the newsfeed controller in Opinion mode, with filter as
     * its search text; a null filter is put as a null extra.
     */
    fun getOpinionHubIntent(filter: String?): Intent =
        createScreenIntent(viewControllerFactory.getNewsfeedControllerName())
            .putExtra("mode", ArticleHtmlController.ViewMode.Opinion.name)
            .putExtra("search_text", filter)

    fun createOpinionTrendsIntent(tag: String?): Intent = getOpinionHubIntent(tag)

    fun openUrl(activity: Activity?, url: String?) {
        // A null activity or a null or empty URL returns before any intent is built.
        if (activity == null || url.isNullOrEmpty()) return
        // Uri.parse does not check the string, so any non-empty text gets this far; when no
        // installed app handles the ACTION_VIEW intent, ActivityNotFoundException is caught and
        // nothing opens.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
        }
    }

    fun openLink(context: Context?, url: String?) {
        // findActivity unwraps the context first; when it finds no activity, openUrl returns
        // without opening anything.
        openUrl(findActivity(context), url)
    }

    /**
     * The full version of the app is its store page.
     */
    fun openFullVersionLink(activity: Activity?) {
        // The store's details URI is built from the package name of the navigator's own context,
        // not from activity.
        openUrl(activity, "market://details?id=" + context.packageName)
    }

    // ---------------------------------------------------------------------------------------------
    // Start and deep links

    /**
     * Opens the screen a deep link or notification asked for by name (forceOpenViewController),
     * with the intent's extras as its arguments. Sign-in opens above everything on dialogRouter;
     * the other screens open on router. An unknown name opens the catalog.
     */
    open fun routeIntent(router: Router, dialogRouter: Router, name: String, intent: Intent) {
        // With no extras the controller gets an empty Bundle rather than null.
        val args = intent.extras ?: Bundle()
        val factory = viewControllerFactory
        // Checked before the other names, so the sign-in screen goes to dialogRouter whatever
        // state router is in, and router is left untouched.
        if (name == factory.getAuthorizationControllerName()) {
            push(dialogRouter, factory.createAuthorizationController(args))
            return
        }
        // The names are compared in this order and the first equal one wins.
        val controller: Controller = when (name) {
            factory.getNewOrderControllerName() -> factory.createNewOrderController(args)
            factory.getLocalStoreControllerName() -> factory.createLocalStoreController(args)
            factory.getMyLibraryControllerName() -> factory.createMyLibraryController(args)
            factory.getNewsfeedControllerName() -> factory.createNewsfeedController(args)
            factory.getHotspotMapControllerName() -> factory.createHotspotMapController(args)
            factory.getCampaignLandingControllerName() -> factory.createCampaignLandingController(args)
            factory.getDeviceManagementControllerName() -> factory.createDeviceManagementController(args)
            factory.getSearchControllerName() -> factory.createSearchController(args)
            else -> {
                // The catalog is set through setRoot, so an unknown name clears router's backstack
                // even when screens are already open, and the method returns before the push
                // below.
                openTrendsIfAvailable(router)
                return
            }
        }
        // A router with no root yet gets the screen as its root with a fade; otherwise it is
        // pushed over the current screen with the horizontal slide.
        if (router.hasRootController()) push(router, controller) else setRoot(router, controller)
    }

    /**
     * The first screen: the publications catalog.
     */
    open fun openTrendsIfAvailable(router: Router?) {
        // setRoot also runs closeAboveTabs, so on the tab router this closes anything open on the
        // activity's first router.
        setRoot(router, viewControllerFactory.createLocalStoreController(null))
    }

    // ---------------------------------------------------------------------------------------------
    // Home, feeds and articles

    open fun openDefaultHome(router: Router?) {
        // openHomeRoot and openHome(context) come here; openHome(context) passes the tab router
        // found from the context, and a context with no such router opens nothing.
        setRoot(router, viewControllerFactory.createHomeController(null))
    }

    fun openHomeRoot(router: Router?) = openDefaultHome(router)

    fun openHome(router: Router?, a: Boolean, b: Boolean, args: Bundle?) {
        // Unlike openDefaultHome, args reach the home controller; the screen still replaces the
        // router's whole stack.
        setRoot(router, viewControllerFactory.createHomeController(args))
    }

    fun openHome(context: Context?) = openDefaultHome(findNestedRouter(context))

    fun openDefault(router: Router?, a: Boolean, b: Boolean, args: Bundle?) = openHome(router, a, b, args)

    fun openHomeWithResult(activity: Activity?, requestCode: Int) {
        // Pushed, not set as root, on the activity's tab router, so the screens under it stay and
        // the home screen can report requestCode back when it closes.
        push(findNestedRouter(activity), viewControllerFactory.createHomeController(withResult(null, requestCode)))
    }

    open fun openReader(
        router: Router?,
        article: Article?,
        article2: ImageBlock?,
        dataProvider: DataProvider?,
        pdfController: PdfDocumentController?,
        currentLanguage: LanguageCatalog.Language?,
        articleViewMode: ArticleHtmlController.ViewMode?,
        onReadyCallback: Runnable?
    ) {
        // Nothing opens without both a router and an article; the other arguments may be null.
        // ArticleViewController takes onReadyCallback before articleViewMode, the reverse of this
        // method's order.
        if (router == null || article == null) return
        push(router, ArticleViewController(article, article2, dataProvider, pdfController, currentLanguage, onReadyCallback, articleViewMode))
    }

    fun openArticleDetails(
        router: Router?,
        article: Article?,
        article2: ImageBlock?,
        dataProvider: DataProvider?,
        pdfController: PdfDocumentController?,
        currentLanguage: LanguageCatalog.Language?,
        articleViewMode: ArticleHtmlController.ViewMode?,
        onReadyCallback: Runnable?
    ) = openReader(router, article, article2, dataProvider, pdfController, currentLanguage, articleViewMode, onReadyCallback)

    /**
     * The details of one article (its text, tools and page preview), as search results open them.
     */
    fun openArticleDetails(router: Router?, article: Article?) {
        if (article == null) return
        // A null article returns here; a null router is left to push, which ignores it.
        // showRelatedArticle and openIssueOverview open this same screen.
        push(router, ArticleDetailsViewController(article, null))
    }

    fun openArticle(
        router: Router?,
        article: Article?,
        image: Any?,
        source: Any?,
        dataProvider: DataProvider?,
        currentLanguage: LanguageCatalog.Language?,
        onReadyCallback: Runnable?
    ) = openReader(router, article, null, dataProvider, null, currentLanguage, null, onReadyCallback)

    /**
     * An article opened from a feed by its name: the feed of that name.
     */
    fun openArticle(router: Router?, name: String?) {
        // The feed controller gets name under search_text, the same key getOpinionHubIntent uses;
        // a null name is stored as a null string.
        push(router, viewControllerFactory.createNewsfeedController(Bundle().apply { putString("search_text", name) }))
    }

    fun showRelatedArticle(router: Router?, article: Article?) {
        if (article == null) return
        push(router, ArticleDetailsViewController(article, null))
    }

    fun openIssueOverview(router: Router?, article: Article?) = showRelatedArticle(router, article)

    fun recommendArticle(router: Router?, article: Article?) {
        if (article == null) return
        // Opens the articles similar to this one; openSection(router, article) lands here too.
        push(router, SimilarArticlesController(article, null))
    }

    fun openSection(router: Router?, article: Article?) = recommendArticle(router, article)

    fun openHomeFeedSection(router: Router?, section: HomeFeedSection?) {
        if (section == null) return
        // RELEASE_DETACH lets Conductor drop the feed's view when it is detached, so the view is
        // rebuilt when shown again; here the section's own name is the title, while
        // openHomeFeedSectionById takes a categoryName instead.
        push(router, CategoryFeedFragment.newInstance(section, section.name, Controller.RetainViewMode.RELEASE_DETACH))
    }

    fun openSection(router: Router?, section: HomeFeedSection?) = openHomeFeedSection(router, section)

    fun openHomeFeedSectionById(router: Router?, section: HomeFeedSection?, categoryName: String) {
        if (section == null) return
        push(router, CategoryFeedFragment.newInstance(section, categoryName, Controller.RetainViewMode.RELEASE_DETACH))
    }

    open fun openNativeCollection(router: Router?, title: String?, collection: Collection, subtitle: String?) {
        push(router, HomeController(collection))
    }

    /**
     * Opens a screen with its own change handler, starting from view when there is one.
     */
    fun openWithTransition(view: View?, router: Router?, args: Bundle?, transition: ControllerChangeHandler) {
        // args go to the home controller unchanged, and transition serves the push while a copy of
        // it serves the pop.
        push(router, viewControllerFactory.createHomeController(args), transition)
    }

    fun openWithTransition(router: Router?, args: Bundle?, requestCode: Int) {
        // args get requestCode through withResult, and the home screen slides vertically, as
        // createPrimaryTransition(false) gives for a non-root push.
        push(router, viewControllerFactory.createHomeController(withResult(args, requestCode)), createPrimaryTransition(false))
    }

    // ---------------------------------------------------------------------------------------------
    // Catalog and issues

    open fun openLocalStore(router: Router?) {
        // Pushes the catalog over the current screen, unlike openTrendsIfAvailable, which makes it
        // the root.
        push(router, viewControllerFactory.createLocalStoreController(null))
    }

    fun openLocalStore(router: Router?, asRoot: Boolean) {
        // asRoot chooses setRoot, which also closes screens above the tabs; otherwise the
        // overridable openLocalStore pushes, so a subclass override applies only on that path.
        if (asRoot) setRoot(router, viewControllerFactory.createLocalStoreController(null)) else openLocalStore(router)
    }

    fun showCatalog(router: Router?) = openLocalStore(router)

    fun showCatalog(router: Router?, intent: Intent?) {
        // The intent's extras become the catalog's arguments; a null intent or one with no extras
        // gives null arguments.
        push(router, viewControllerFactory.createLocalStoreController(intent?.extras))
    }

    fun showCatalogHome(router: Router?) = openTrendsIfAvailable(router)

    fun showDocument(router: Router?, intent: Intent?) = showCatalog(router, intent)

    fun showHotSpotsHub(router: Router?, filter: String?) {
        // The filter goes under the key search, unlike the feeds' search_text.
        push(router, viewControllerFactory.createHotspotMapController(Bundle().apply { putString("search", filter) }))
    }

    open fun openSearch(router: Router?, openedFromDownloaded: Boolean?) {
        // A null openedFromDownloaded counts as false.
        push(router, viewControllerFactory.createOpenedFromDownloadedController(openedFromDownloaded ?: false))
    }

    fun openSearchResults(router: Router?, intent: Intent?) {
        push(router, viewControllerFactory.createSearchController(intent?.extras))
    }

    fun openFilterOrPrompt(router: Router?, prompt: Boolean, filter: NewspaperFilter?, all: Boolean) {
        push(router, viewControllerFactory.createFilteredControllerWithFlag(filter, all))
    }

    /**
     * A null controller gives a null router, so nothing opens; otherwise the screen goes on the
     * router that holds controller.
     */
    fun openFilterOrPrompt(controller: Controller?, prompt: Boolean, filter: NewspaperFilter?, all: Boolean) =
        openFilterOrPrompt(controller?.router, prompt, filter, all)

    fun openFilteredWithFlags(router: Router?, filter: NewspaperFilter?, haveIssues: Boolean, onlyTitles: Boolean) {
        push(router, viewControllerFactory.createFilteredControllerWithFlags(filter, haveIssues, onlyTitles))
    }

    fun openFilteredWithFlags(controller: Controller?, filter: NewspaperFilter?, haveIssues: Boolean, onlyTitles: Boolean) =
        openFilteredWithFlags(controller?.router, filter, haveIssues, onlyTitles)

    fun openPublications(router: Router?, filter: NewspaperFilter?, haveIssues: Boolean, onlyTitles: Boolean) =
        openFilteredWithFlags(router, filter, haveIssues, onlyTitles)

    fun openFilteredList(router: Router?, filter: NewspaperFilter?) {
        push(router, viewControllerFactory.createFilteredController(filter))
    }

    open fun openNewOrder(router: Router?, cid: String?, serviceName: String?, date: String?, forceDownload: Boolean, requestCode: Int) {
        // The order screen's arguments come from createOrderBundle, so requestCode -1 leaves no
        // requestForResult key and the screen reports nothing back.
        push(router, viewControllerFactory.createNewOrderController(createOrderBundle(cid, serviceName, date, forceDownload, requestCode)))
    }

    /**
     * The Date is formatted as yyyyMMdd first; a null date becomes a null new_order_date, which
     * per createOrderBundle opens the latest issue.
     */
    fun openNewOrder(router: Router?, cid: String?, serviceName: String?, date: Date?, forceDownload: Boolean, requestCode: Int) =
        openNewOrder(router, cid, serviceName, formatDate(date), forceDownload, requestCode)

    fun openIssue(router: Router?, cid: String?, serviceName: String?, date: String?, requestCode: Int) =
        openNewOrder(router, cid, serviceName, date, false, requestCode)

    /**
     * No service name and requestCode -1, so this order screen asks for no result and does not
     * force a download.
     */
    fun openIssue(router: Router?, cid: String?, date: Date?) =
        openNewOrder(router, cid, null, formatDate(date), false, -1)

    fun openIssue(router: Router?, cid: String?, serviceName: String?, date: Date?) =
        openNewOrder(router, cid, serviceName, formatDate(date), false, -1)

    fun openPublication(router: Router?, cid: String?, serviceName: String?, date: String?, requestCode: Int) =
        openIssue(router, cid, serviceName, date, requestCode)

    fun openIssues(router: Router?, cid: String?, serviceName: String?, date: String?, requestCode: Int) =
        openIssue(router, cid, serviceName, date, requestCode)

    fun openIssueOnDateOnly(router: Router?, cid: String?, date: Date?) =
        openNewOrder(router, cid, null, formatDate(date), false, -1)

    /**
     * Like openIssueOnDateOnly but keeps serviceName and forceDownload; requestCode -1 still asks
     * for no result.
     */
    fun openIssueOnDateWithSubscribe(router: Router?, cid: String?, serviceName: String?, date: Date?, forceDownload: Boolean) =
        openNewOrder(router, cid, serviceName, formatDate(date), forceDownload, -1)

    fun openIssueDetails(
        router: Router?,
        title: String?,
        cid: String?,
        date: String?,
        serviceName: String?,
        forceDownload: Boolean,
        requestCode: Int
    ) {
        val args = createOrderBundle(cid, serviceName, date, forceDownload, requestCode)
        // title is added after createOrderBundle, so the bundle holds the order keys, any
        // requestForResult, and title.
        args.putString("title", title)
        push(router, viewControllerFactory.createNewOrderController(args))
    }

    fun openIssueDetails(router: Router?, cid: String?, serviceName: String?, date: Date?) =
        openNewOrder(router, cid, serviceName, formatDate(date), false, -1)

    /**
     * The buy prompt's positive choice for the issue of an order response
     * (IssueOrderHelper.onPositiveChoice): its payment options, on to paying. Ordering it again
     * would only bring the same prompt back.
     */
    fun openIssues(activity: Activity?, response: GetIssuesResponse?) {
        // A null response returns before any router lookup.
        if (response == null) return
        // routerOf gives the activity's first router, above the tabs, and showPurchaseOptions
        // opens the options there with navigate_to_trial_dialog false.
        showPurchaseOptions(routerOf(activity), response)
    }

    fun openIssuesFromContext(activity: Activity?, response: GetIssuesResponse?) = openIssues(activity, response)

    fun openIssue(activity: Activity?, response: GetIssuesResponse?) = openIssues(activity, response)

    /**
     * The router only supplies its activity: the screen opens on that activity's first router,
     * even when router is the tab router.
     */
    fun showIssues(router: Router?, response: GetIssuesResponse?, fromTrial: Boolean) =
        openIssues(router?.activity, response)

    fun openIssueFromLibrary(router: Router?, response: GetIssuesResponse?, fromTrial: Boolean) =
        openIssues(router?.activity, response)

    /**
     * A controller class with a Bundle constructor, built here with args.
     */
    fun showController(router: Router?, controllerClass: Class<out Controller>, args: Bundle?) {
        // controllerClass needs a public constructor taking one Bundle, or getConstructor throws
        // NoSuchMethodException; an exception in that constructor comes out as
        // InvocationTargetException. The controller is built even for a null router, before push
        // ignores it.
        push(router, controllerClass.getConstructor(Bundle::class.java).newInstance(args))
    }

    /**
     * The book details screen. Books have no screen of their own here, so the catalog opens.
     */
    fun openControllerWithBundle(router: Router?, args: Bundle?) {
        push(router, viewControllerFactory.createLocalStoreController(args))
    }

    /**
     * A personalization screen opened by its name (a banner's destination), wrapped as a dialog.
     */
    fun openBanner(router: Router?, screenName: String) {
        // The controller the factory makes for screenName is pushed inside
        // DialogWrapperController, not on its own.
        push(router, DialogWrapperController(viewControllerFactory.createControllerByName(screenName)))
    }

    // ---------------------------------------------------------------------------------------------
    // Radio

    fun createIssueBundle(title: String?, cid: String?, date: String?, serviceName: String?, fromReader: Boolean): Bundle {
        // Only the title, cid, date and service name are stored, each under an issue_ key; null
        // values are stored as null strings.
        val bundle = Bundle()
        bundle.putString("issue_title", title)
        bundle.putString("issue_cid", cid)
        bundle.putString("issue_date", date)
        bundle.putString("issue_service_name", serviceName)
        return bundle
    }

    fun createRadioArgs(title: String?, cid: String?, date: String?, serviceName: String?, fromReader: Boolean): Bundle =
        createIssueBundle(title, cid, date, serviceName, fromReader)

    /**
     * Keeps value until the screen given the returned Bundle reads it with getSharedObject.
     */
    @Synchronized
    fun createSharedObjectBundle(title: String?, value: Any): Bundle {
        // Example: the first call stores value under key 0 and returns a Bundle with
        // shared_object_key 0; the next call uses key 1.
        val key = nextSharedObjectKey++
        sharedObjects[key] = value
        val bundle = Bundle()
        bundle.putString("issue_title", title)
        bundle.putInt("shared_object_key", key)
        return bundle
    }

    /**
     * remove makes each key readable once: the first getSharedObject(0) returns the value and
     * drops it, a second call returns null, as does a key never handed out.
     */
    @Synchronized
    fun getSharedObject(key: Int): Any? = sharedObjects.remove(key)

    fun openRadio(router: Router?, args: Bundle?, requestCode: Int) {
        // The player is pushed with the vertical slide, and its args get requestCode unless it is
        // -1; pushArgumentsWithResult lands here too.
        push(router, AudioPlayerController(withResult(args, requestCode)), createPrimaryTransition(false))
    }

    fun pushArgumentsWithResult(router: Router?, args: Bundle?, requestCode: Int) = openRadio(router, args, requestCode)

    // ---------------------------------------------------------------------------------------------
    // Accounts

    open fun openAuthorization(router: Router?, signIn: Boolean, recreateRouter: Boolean) {
        // signIn picks the sign-in screen, otherwise the sign-up screen; both get null arguments,
        // so no result is asked for.
        val controller = if (signIn) {
            viewControllerFactory.createAuthorizationController(null)
        } else {
            viewControllerFactory.createRegistrationController(null)
        }
        // recreateRouter replaces the stack through setRoot, which also closes screens above the
        // tabs; otherwise the screen is pushed over the current one.
        if (recreateRouter) setRoot(router, controller) else push(router, controller)
    }

    fun openAuthorization(router: Router?, args: Bundle?, requestCode: Int) {
        push(router, viewControllerFactory.createAuthorizationController(withResult(args, requestCode)))
    }

    fun openAuthorizationOrFallback(context: Context?) {
        // findRouter is null when the context's activity is not an ActivityResultRouter or has no
        // first router.
        val router = findRouter(context)
        if (router != null) {
            openAuthorization(router, true, false)
        } else {
            // Without a router, the context's activity, if there is one, is sent the launch intent
            // with forceOpenViewController set to the authorization controller's name; with no
            // activity nothing happens.
            findActivity(context)?.startActivity(createScreenIntent(viewControllerFactory.getAuthorizationControllerName()))
        }
    }

    fun showSignIn(router: Router?, requestCode: Int) {
        push(router, viewControllerFactory.createLoginController(withResult(null, requestCode)))
    }

    fun showSignIn(router: Router?) = showSignIn(router, -1)

    /**
     * The sign-in form in place of the screen that signed out (the accounts tab), under the nav bar,
     * over a new accounts screen: signed in or closed, the form goes back to that screen, built then
     * for the accounts there are.
     */
    fun openLogin(router: Router?) {
        // A null router returns before any controller is built.
        if (router == null) return
        val signIn = RouterTransaction.with(viewControllerFactory.createAuthorizationController(null))
            .pushChangeHandler(createTransition(false)).popChangeHandler(createTransition(false))
        // The new accounts screen has no change handlers of its own; only the sign-in transaction
        // carries the horizontal slide.
        val accounts = RouterTransaction.with(viewControllerFactory.createAccountController(Bundle()))
        // dropLast(1) removes only the current top screen: a stack Home, Accounts becomes Home,
        // new Accounts, sign-in, and an empty stack becomes new Accounts, sign-in. setBackstack
        // animates the change with the horizontal slide.
        router.setBackstack(router.backstack.dropLast(1) + accounts + signIn, createTransition(false))
    }

    /**
     * Unlike openLogin(router), this pushes the login controller on the activity's first router
     * and keeps the backstack as it is.
     */
    fun openLogin(activity: Activity?) = showSignIn(routerOf(activity), -1)

    /**
     * My library, for the signed-in account.
     */
    open fun openDefaultSignIn(router: Router?) {
        setRoot(router, viewControllerFactory.createMyLibraryController(null))
    }

    fun openBookmarksTab(router: Router?) {
        // The bookmarks become the root of router, replacing its stack and closing screens above
        // the tabs.
        setRoot(router, viewControllerFactory.createFavoritesController(null))
    }

    fun openBookmarks(router: Router?) = openBookmarksTab(router)

    fun openAccounts(router: Router?, service: Service?) {
        val args = Bundle()
        // Only the service's name is stored, as a string; with a null service the key is absent.
        service?.let { args.putString("preferred_service", it.name) }
        push(router, viewControllerFactory.createAccountController(args))
    }

    /**
     * The nav bar's Accounts: the tab's root, as the other tabs, so it opens once.
     */
    fun openAccounts(router: Router?) = setRoot(router, viewControllerFactory.createAccountController(Bundle()))

    /**
     * A service's auto-delivery subscriptions, listed with their remove action.
     */
    fun openAutoDelivery(router: Router?, service: Service?) {
        if (service == null) return
        // A null service opens nothing; otherwise the screen gets the service's id as a long under
        // service_id.
        push(router, AutoDeliveryFragment(Bundle().apply { putLong("service_id", service.id) }))
    }

    fun openEditProfile(router: Router?, serviceId: Long, userInfo: UserInfo?, requestCode: Int) {
        val args = Bundle()
        // Here preferred_service holds the service id as a long, while openAccounts stores a name
        // string and openManageAccount a Parcelable under the same key, so each screen reads it
        // with its own getter.
        args.putLong("preferred_service", serviceId)
        args.putParcelable("user_info", userInfo)
        push(router, EditPersonalInfoController(withResult(args, requestCode)))
    }

    fun openManageAccount(router: Router?, service: Service?, userInfo: UserInfo?, requestCode: Int) {
        val args = Bundle()
        args.putParcelable("preferred_service", service)
        args.putParcelable("user_info", userInfo)
        push(router, ChangePasswordController(withResult(args, requestCode)))
    }

    fun openAccount(router: Router?) = openAccounts(router, null)

    fun showAccount(router: Router?) = openAccounts(router, null)

    /**
     * findRouter gives the first router of the context's activity, so the accounts screen opens
     * above the tabs with no preferred service.
     */
    fun openAccountPage(context: Context?) = openAccounts(findRouter(context), null)

    fun openService(router: Router?, args: Bundle?, service: Service?, requestCode: Int) {
        // withResult may return args itself, so the caller's Bundle also receives requestForResult
        // and preferred_service.
        val bundle = withResult(args, requestCode)
        service?.let { bundle.putString("preferred_service", it.name) }
        push(router, viewControllerFactory.createAccountController(bundle))
    }

    /**
     * The sign-up screen, pushed over the screen that asked for it: its result (requestCode) goes
     * back there, as the payment screens and the sign-in screen expect (in place of it, the result
     * reached no one and the payment never resumed).
     */
    fun pushReplacingWithResult(router: Router?, args: Bundle?, requestCode: Int) {
        push(router, viewControllerFactory.createRegistrationController(withResult(args, requestCode)))
    }

    /**
     * The sign-in screen.
     */
    fun pushWithBundleAndResult(router: Router?, args: Bundle?, requestCode: Int) {
        push(router, viewControllerFactory.createAuthorizationController(withResult(args, requestCode)))
    }

    /**
     * The screen that asks for the account's missing details.
     */
    fun pushWithNullableResult(router: Router?, args: Bundle?, requestCode: Int) {
        push(router, RequestUserInfoController(withResult(args, requestCode)))
    }

    /**
     * Each call makes a new AuthorizationController for activity, and nothing is kept here;
     * createAuthorizationController below does the same.
     */
    fun createAuthorization(activity: Activity): AuthorizationController = AuthorizationController(activity)

    fun createAuthorizationController(activity: Activity): AuthorizationController = AuthorizationController(activity)

    fun showNewsDigestDialog(router: Router?, args: Bundle?, requestCode: Int): Controller? {
        // Returns null without a router; otherwise the pushed dialog itself, so the caller can
        // hold on to it.
        if (router == null) return null
        val dialog = NewsDigestDialog(withResult(args, requestCode))
        push(router, dialog)
        return dialog
    }

    // ---------------------------------------------------------------------------------------------
    // Settings

    fun openSectionById(router: Router?, section: Int) {
        // Closes screens above the tabs before pushing, as setRoot does, but keeps the tab
        // router's own stack; section reaches the screen as open_section.
        router?.let { closeAboveTabs(it) }
        push(router, viewControllerFactory.createSettingsController(Bundle().apply { putInt("open_section", section) }))
    }

    fun openSettings(router: Router?) {
        // Unlike openSectionById, this neither closes screens above the tabs nor picks a section.
        push(router, viewControllerFactory.createSettingsController(null))
    }

    fun openAutoTranslateSettings(router: Router?, section: Int) = openSectionById(router, section)

    fun openMenu(router: Router?) = openSettings(router)

    /**
     * The device limit details: the device management screen.
     */
    fun openPageWithBundle(router: Router?, args: Bundle?) {
        push(router, viewControllerFactory.createDeviceManagementController(args))
    }

    // ---------------------------------------------------------------------------------------------
    // Payment

    /**
     * The payment screen, with the arguments the order flow prepared.
     */
    fun openWithFallback(router: Router?, args: Bundle?) {
        push(router, viewControllerFactory.createSubscriptionController(args))
    }

    /**
     * The 3-D Secure confirmation of a card payment.
     */
    fun openWithBundle(router: Router?, args: Bundle?) {
        // Unlike most methods here, a null args also opens nothing.
        if (router == null || args == null) return
        push(router, viewControllerFactory.createDocumentResultController(args))
    }

    fun open3DSConfirmation(router: Router?, args: Bundle?) = openWithBundle(router, args)

    /**
     * The payment options for the issue of an order response, or for the premium trial when there
     * is none.
     */
    fun openResponseTrial(router: Router?, response: GetIssuesResponse?, fromTrial: Boolean) {
        val args = Bundle()
        // The response goes under get_issues_result here, while showPayment and the other
        // confirmation builders store it under get_issues_response.
        args.putParcelable("get_issues_result", response)
        args.putBoolean("navigate_to_trial_dialog", fromTrial)
        push(router, PaymentOptionsController(args))
    }

    fun showPurchaseOptions(router: Router?, response: GetIssuesResponse?) = openResponseTrial(router, response, false)

    fun pushDefaultHome(router: Router?) {
        // ValuePagerFragment is built with no arguments and pushed with the horizontal slide.
        push(router, ValuePagerFragment())
    }

    fun openSubscriptionList(router: Router?, service: Service?, plans: ArrayList<Subscription>?, edition: String?, requestCode: Int) {
        val args = Bundle()
        args.putParcelable("extra_service", service)
        // putParcelableArrayList accepts a null list, in which case the key holds null.
        args.putParcelableArrayList("subscription_list", plans)
        push(router, SubscriptionPlansFragment(withResult(args, requestCode)))
    }

    private fun openBillingInfo(
        router: Router?,
        subscription: Subscription?,
        billingInfo: BillingInfoUiData?,
        service: Service?,
        navigateToTrial: Boolean,
        requestCode: Int
    ) {
        val args = Bundle()
        // A null subscription is allowed: startBillingEdit passes none and false for the trial
        // flag.
        args.putParcelable("promo_subscription", subscription)
        args.putParcelable("billing_info", billingInfo)
        args.putParcelable("extra_service", service)
        args.putBoolean("navigate_to_trial_dialog", navigateToTrial)
        push(router, BillingInfoFragment(withResult(args, requestCode)))
    }

    fun openSubscriptionTrial(
        router: Router?,
        subscription: Subscription?,
        billingInfo: BillingInfoUiData?,
        service: Service?,
        navigateToTrial: Boolean,
        requestCode: Int
    ) = openBillingInfo(router, subscription, billingInfo, service, navigateToTrial, requestCode)

    /**
     * openPromoSubscription takes billingInfo before subscription but passes them on in
     * openBillingInfo's order.
     */
    fun openPromoSubscription(
        router: Router?,
        billingInfo: BillingInfoUiData?,
        service: Service?,
        subscription: Subscription?,
        navigateToTrial: Boolean,
        requestCode: Int
    ) = openBillingInfo(router, subscription, billingInfo, service, navigateToTrial, requestCode)

    fun startBillingEdit(router: Router?, billingInfo: BillingInfoUiData?, service: Service?, requestCode: Int) =
        openBillingInfo(router, null, billingInfo, service, false, requestCode)

    private fun openPaymentConfirmation(router: Router?, args: Bundle, requestCode: Int) {
        // All four payment confirmation builders end here, and requestCode is added unless it is
        // -1.
        push(router, PaymentConfirmationFragment(withResult(args, requestCode)))
    }

    fun showPayment(router: Router?, response: GetIssuesResponse?, billingInfo: BillingInfoUiData?, requestCode: Int) {
        val args = Bundle()
        args.putParcelable("get_issues_response", response)
        args.putParcelable("billing_info", billingInfo)
        openPaymentConfirmation(router, args, requestCode)
    }

    fun openBilling(router: Router?, response: GetIssuesResponse?, billingInfo: BillingInfoUiData?, requestCode: Int) =
        showPayment(router, response, billingInfo, requestCode)

    fun showSubscriptionPayment(
        router: Router?,
        subscription: Subscription?,
        response: GetIssuesResponse?,
        billingInfo: BillingInfoUiData?,
        service: Service?,
        fromTrialBanner: Boolean,
        requestCode: Int
    ) {
        val args = Bundle()
        args.putParcelable("selected_subscription", subscription)
        args.putParcelable("get_issues_response", response)
        args.putParcelable("billing_info", billingInfo)
        args.putParcelable("extra_service", service)
        // fromTrialBanner is stored as navigate_to_trial_dialog, the key openResponseTrial and
        // openBillingInfo also write.
        args.putBoolean("navigate_to_trial_dialog", fromTrialBanner)
        openPaymentConfirmation(router, args, requestCode)
    }

    fun showBundleProductPayment(
        router: Router?,
        bundleProduct: BundleProduct?,
        response: GetIssuesResponse?,
        billingInfo: BillingInfoUiData?,
        requestCode: Int
    ) {
        val args = Bundle()
        args.putParcelable("selected_bundle_product", bundleProduct)
        args.putParcelable("get_issues_response", response)
        args.putParcelable("billing_info", billingInfo)
        openPaymentConfirmation(router, args, requestCode)
    }

    fun openBundleProduct(
        router: Router?,
        bundleProduct: BundleProduct?,
        response: GetIssuesResponse?,
        billingInfo: BillingInfoUiData?,
        requestCode: Int
    ) = showBundleProductPayment(router, bundleProduct, response, billingInfo, requestCode)

    fun showBundlePayment(
        router: Router?,
        bundle: CatalogBundle?,
        response: GetIssuesResponse?,
        newspaperBundle: NewspaperBundleInfo?,
        billingInfo: BillingInfoUiData?,
        service: Service?,
        requestCode: Int
    ) {
        val args = Bundle()
        // A null passes the cast; a non-null bundle or newspaperBundle that is not Parcelable at
        // runtime throws ClassCastException here, before anything is pushed.
        args.putParcelable("selected_bundle", bundle as Parcelable?)
        args.putParcelable("selected_newspaper_bundle", newspaperBundle as Parcelable?)
        args.putParcelable("get_issues_response", response)
        args.putParcelable("billing_info", billingInfo)
        args.putParcelable("extra_service", service)
        openPaymentConfirmation(router, args, requestCode)
    }

    companion object {

        /**
         * The Activity a view or controller context belongs to, unwrapping ContextWrappers.
         */
        @JvmStatic
        fun findActivity(context: Context?): Activity? {
            // Example: a ContextThemeWrapper around an activity gives that activity after one
            // step; the application context walks down to its base context, which is neither an
            // Activity nor a ContextWrapper, and ends with null.
            var current = context
            while (current != null) {
                if (current is Activity) return current
                current = (current as? ContextWrapper)?.baseContext
            }
            return null
        }

        /**
         * The activity's own router, above the tab content.
         */
        @JvmStatic
        fun findRouter(context: Context?): Router? =
            (findActivity(context) as? ActivityResultRouter)?.firstRouter

        /**
         * The router of the tab content.
         */
        @JvmStatic
        fun findNestedRouter(context: Context?): Router? =
            (findActivity(context) as? ActivityResultRouter)?.secondRouter
    }
}
