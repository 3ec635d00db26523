/*
 * Turns an incoming deep-link Uri into an Android Intent that either names a target screen in the
 * "forceOpenViewController" extra or, for web pages, carries ACTION_VIEW. handleDeepLink is the
 * entry point: https links are first rewritten by regex routing into an internal command Uri whose
 * path names the command and whose query carries its parameters, sometimes after a CatalogApi3
 * lookup, while other schemes pass through unchanged. On the io scheduler, parseDeepLink then
 * swaps in any pr_link target and tries primary commands, then routed commands, then purchase,
 * stopping at the first intent; it applies settings side effects and wraps the result in a
 * MutableRef. Several routes write into the shared AppConfig, and the companion's accessIsRunning
 * flag is raised while a radiant token grant is in flight.
 */
package com.evsanor.pressreader.android.deeplinking

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.google.gson.JsonElement
import com.evsanor.pressreader.android.core.MutableRef
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents
import com.evsanor.pressreader.android.core.net.CatalogApi3
import com.evsanor.pressreader.android.core.net.GiftApi
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * appConfiguration is both read (app mode, feature flags, navigation options) and written (locale,
 * SDK options, shared mode); navigationController supplies screen controller names and item
 * intents; myLibraryCatalog finds items already in the user's library.
 */
class DeepLinkHandler(
    private val appConfiguration: AppConfig,
    private val navigationController: ScreenNavigator,
    private val myLibraryCatalog: MyLibraryEvents
) {

    /**
     * Skips null and "" values, so a receiver can rely on hasExtra to mean a real value was given;
     * it only ever writes String extras.
     */
    private fun putExtraIfNotEmpty(intent: Intent, name: String, value: String?) {
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(name, value)
        }
    }

    private fun resolveCatalogCategories(path: String, uriBuilder: Uri.Builder): SingleSource<out Uri> {
        // The catalog remainder after "/catalog/" is resolved against the account's default
        // service; on any error the builder is built as it stands, already set to path
        // "publications" with the copied query, so a failed lookup still lands on the unfiltered
        // publications list.
        return CatalogApi3.getNavigationPath(AppContainer.peekInstance().account.defaultService, path)
            .map { json -> buildCatalogUri(uriBuilder, json) }
            .onErrorReturn { error -> buildCatalogErrorUri(uriBuilder, error) }
    }

    private fun buildCatalogUri(result: Uri.Builder, jsonElement: JsonElement): Uri {
        // Items are walked in array order and each adds one filter; the first Publication item
        // switches the path to "order" with its cid and stops the walk, keeping any filters
        // already added. Example: [Countries with iso "ca", PublicationTypes named "Newspapers"]
        // gives publications?country=ca&type=Newspapers. A non-array reply, or a root name not
        // listed below, adds nothing.
        if (jsonElement.isJsonArray) {
            val catalogPath = jsonElement.asJsonArray
            for (item in catalogPath) {
                val jsonItem = item.asJsonObject
                if ("Publication" == jsonItem.get("itemType").asString) {
                    result.path("order")
                    result.appendQueryParameter("cid", jsonItem.getAsJsonObject("item").get("cid").asString)
                    break
                }
                when (jsonItem.getAsJsonObject("root").get("name").asString) {
                    "Languages" -> result.appendQueryParameter("language", jsonItem.getAsJsonObject("item").get("iso").asString)
                    "Countries" -> {
                        val iso = jsonItem.getAsJsonObject("item").get("iso")
                        // A Countries entry without an iso code is treated as a region and passed
                        // by its name instead.
                        if (iso.isJsonNull) {
                            result.appendQueryParameter("region", jsonItem.getAsJsonObject("item").get("name").asString)
                        } else {
                            result.appendQueryParameter("country", iso.asString)
                        }
                    }
                    "PublicationTypes" -> {
                        // Any publication type other than exactly "Newspapers" is mapped to
                        // "Magazines".
                        if ("Newspapers" == jsonItem.getAsJsonObject("item").get("name").asString) {
                            result.appendQueryParameter("type", "Newspapers")
                        } else {
                            result.appendQueryParameter("type", "Magazines")
                        }
                    }
                    "BaseContentCatalog" -> result.appendQueryParameter("category", jsonItem.getAsJsonObject("item").get("name").asString)
                }
            }
        }
        return result.build()
    }

    private fun buildCatalogErrorUri(result: Uri.Builder, error: Throwable): Uri {
        error.printStackTrace()
        return result.build()
    }

    private fun resolveIssue(path: Matcher, uriBuilder: Uri.Builder): SingleSource<out Uri> {
        // The matcher must already have matched the issue pattern, since groups 1 and 2 are read
        // here. On error the builder has no path, so only query-driven commands such as jwt or
        // token can still match afterwards.
        return CatalogApi3.resolvePublication(AppContainer.peekInstance().account.defaultService, path.group(1), path.group(2))
            .map { json -> buildIssueUri(uriBuilder, path, json) }
            .onErrorReturn { error -> buildIssueErrorUri(uriBuilder, error) }
    }

    private fun buildIssueUri(result: Uri.Builder, path: Matcher, jsonElement: JsonElement): Uri {
        // A JSON null reply means the publication was not found and leaves the builder without a
        // path.
        if (!jsonElement.isJsonNull) {
            result.path("open")
            result.appendQueryParameter("cid", jsonElement.asJsonObject.get("CID").asString)
            // The empty check is needed because the third group can match an empty string and
            // isDigitsOnly returns true for "". A non-numeric third segment is dropped instead of
            // being sent as a date.
            if (!TextUtils.isEmpty(path.group(3)) && TextUtils.isDigitsOnly(path.group(3))) {
                result.appendQueryParameter("date", path.group(3))
            }
        }
        return result.build()
    }

    private fun buildIssueErrorUri(result: Uri.Builder, error: Throwable): Uri {
        error.printStackTrace()
        return result.build()
    }

    /**
     * Removes "google_index" and then every slash, so "/google_index/open" and "/open/" both give
     * "open", while "/a/b" gives "ab". A null path stays null.
     */
    private fun normalizePath(uri: Uri): String? {
        var normalizePath: String?
        //устранение пути google-index
        normalizePath = uri.path
        if (!TextUtils.isEmpty(normalizePath)) {
            normalizePath = normalizePath!!.replace("google_index", "")
            normalizePath = normalizePath.replace("/", "")
        }
        return normalizePath
    }

    //разрешение pr_link
    private fun resolvePrLink(uri: Uri): Uri {
        var resolved = uri

        if (!TextUtils.isEmpty(uri.getQueryParameter("pr_link"))) {
            val resolveLink = uri.getQueryParameter("pr_link")
            if (resolveLink == null || !resolveLink.contains("://")) {
                resolved = Uri.parse(uri.scheme + "://" + uri.host + '/'.toString() + resolveLink)
            } else {
                resolved = Uri.parse(resolveLink)
            }
        }
        return resolved
    }

    //инициация настроек из роута
    private fun applyUriSettings(uri: Uri) {
        //отдельно язык выставляем
        uri.getQueryParameter("language")?.let { appConfiguration.setLocale(it) }

        //отдельно кнопку Exit выставляем
        val exitButton = uri.getQueryParameter("exit_button")
        // An empty or missing exit_button keeps whatever text is already configured.
        if (!TextUtils.isEmpty(exitButton)) {
            appConfiguration.sdkModeOptions.exitButtonText = exitButton
        }

        //отдельно wakelock выставляем
        if ("on" == uri.getQueryParameter("wakelock")) {
            // Only the exact value "on" has an effect, and it only ever sets the flag to true, so
            // a link never clears a forced wake lock here.
            appConfiguration.sdkModeOptions.isForceWakeLock = true
        }
    }

    //формирование интента по данным пользователя
    private fun createSignInIntent(uri: Uri): Intent {

        // Query names differ from extra names: "user-name" becomes "username" and "server" becomes
        // "SERVER_URL".
        val intent = createBaseIntent(navigationController.viewControllerFactory.getAuthorizationControllerName())
        putExtraIfNotEmpty(intent, "username", uri.getQueryParameter("user-name"))
        putExtraIfNotEmpty(intent, "password", uri.getQueryParameter("password"))
        putExtraIfNotEmpty(intent, "SERVER_URL", uri.getQueryParameter("server"))
        putExtraIfNotEmpty(intent, "provider", uri.getQueryParameter("provider"))

        return intent

    }

    //General shortcut to build intent to the item, IssueList or Order. (if issue is not found)
    private fun createIssueIntent(command: String?, cid: String?, date: String?, order: String?): Intent {

        // Slashes and dashes are stripped before parsing, so "yyyy-MM-dd" and "yyyy/MM/dd" input
        // parse the same as bare yyyyMMdd digits; an empty date gives null, and a parse failure is
        // printed and also gives null.
        val issueDate =
            if (TextUtils.isEmpty(date)) null
            else try {
                SimpleDateFormat("yyyyMMdd", Locale.US).parse(
                    date?.replace("/", "")?.replace("-", "")
                )
            } catch (e: Throwable) {
                e.printStackTrace(); null
            }

        // The library lookup needs both a non-empty cid and a parsed date; otherwise the link is
        // treated as an issue not in the library.
        val item = when {
            !cid.isNullOrEmpty() && issueDate != null -> myLibraryCatalog.findByCidAndDate(cid, issueDate)
            else -> null
        }

        // There are three outcomes: an owned, non-sample item opens directly; a sample item goes
        // to My Library with cid and date; a missing item goes to the new-order screen with
        // new_order_cid and new_order_date.
        val intent = when {
            item != null && !item.isSampleContent() -> navigationController.createItemIntent(item)
            item?.isSampleContent() == true -> createBaseIntent(navigationController.viewControllerFactory.getMyLibraryControllerName()).also {
                putExtraIfNotEmpty(it, "cid", cid)
                putExtraIfNotEmpty(it, "date", date)
            }
            else -> createBaseIntent(navigationController.viewControllerFactory.getNewOrderControllerName()).also {
                putExtraIfNotEmpty(it, "new_order_cid", cid)
                putExtraIfNotEmpty(it, "new_order_date", date)
            }
        }
        // forceDownload is only added on the My Library and new-order paths, and is true only when
        // the order value is exactly "1".
        if (item == null || item.isSampleContent()) intent.putExtra("forceDownload", "1" == order)


        return intent

    }

    //формирование интента для отображения Publications в необходимом порядке
    private fun createPublicationsIntent(uri: Uri): Intent {

        // Each recognised filter key is recorded in "sequence" under its extra name, in the order
        // the keys appear in the query, so ?type=Magazines&country=ca gives [publication_type,
        // countrycode]. A key with an empty value is still recorded even though its extra is
        // skipped.
        val publicationsIntent =
            createBaseIntent(navigationController.viewControllerFactory.getLocalStoreControllerName())

        val sequence = ArrayList<String>()
        for (key in uri.queryParameterNames) {
            if (key != null) {
                when (key) {
                    "region" -> {
                        sequence.add("region")
                        putExtraIfNotEmpty(publicationsIntent, "region", uri.getQueryParameter(key))
                    }
                    "country" -> {
                        sequence.add("countrycode")
                        putExtraIfNotEmpty(publicationsIntent, "countrycode", uri.getQueryParameter(key))
                    }
                    "type" -> {
                        sequence.add("publication_type")
                        putExtraIfNotEmpty(
                            publicationsIntent,
                            "publication_type",
                            uri.getQueryParameter(key)
                        )
                    }
                    "category" -> {
                        sequence.add("category")
                        putExtraIfNotEmpty(publicationsIntent, "category", uri.getQueryParameter(key))
                    }
                    "language" -> {
                        sequence.add("language_iso_code")
                        putExtraIfNotEmpty(publicationsIntent, "language_iso_code", uri.getQueryParameter(key))
                    }
                }
            }
            // The array is put again on every loop pass, and the last pass leaves the full list; a
            // link with no query parameters gets no "sequence" extra at all.
            publicationsIntent.putExtra("sequence", sequence.toTypedArray())
        }

        return publicationsIntent

    }

    //intent для формирования Channel
    private fun createChannelIntent(uri: Uri): Intent {

        // Targets the routes built from "/@profile/bookmark" links, opening the newsfeed in
        // Profile mode.
        val readerIntent = createBaseIntent(navigationController.viewControllerFactory.getNewsfeedControllerName())
        putExtraIfNotEmpty(readerIntent, "mode", ArticleHtmlController.ViewMode.Profile.name)
        putExtraIfNotEmpty(readerIntent, "profileId", uri.getQueryParameter("profileId"))
        putExtraIfNotEmpty(readerIntent, "bookmarkId", uri.getQueryParameter("bookmarkId"))
        return readerIntent

    }

    private fun resolveDeepCommand(deepCommandUri: Uri): Single<Uri> {

        // The flatMap runs buildDeepCommandUri only on subscription, so regex routing and any
        // catalog request start when handleDeepLink's result is subscribed, and an exception
        // thrown inside becomes an error of the Single.
        return Single.just(deepCommandUri).flatMap { uri -> buildDeepCommandUri(uri) }

    }

    private fun buildDeepCommandUri(deepCommandUri: Uri): SingleSource<out Uri> {

        //переносим параметры запроса
        val uriBuilder = Uri.Builder()
        // Every query parameter is copied first, so each command keeps the original link's
        // parameters. For a repeated key only the first value is read back.
        for (key in deepCommandUri.queryParameterNames) uriBuilder.appendQueryParameter(
            key,
            deepCommandUri.getQueryParameter(key)
        )

        //получение пути
        val path = deepCommandUri.path

        //matches() нужен, чтобы заполнить группы нового матчера
        when {
            "/hotspot/map".equals(path, ignoreCase = true) -> uriBuilder.path("hotspot_map")
            //обработка канала (профиля)
            Pattern.compile("/@([^/]+)/?(.*)").matcher(path).matches() -> {
                // The pattern is compiled and matched again because group() only works on a
                // matcher that has matched. "/@daily/7" gives
                // channel?profileId=daily&bookmarkId=7; "/@daily" gives an empty bookmarkId, which
                // putExtraIfNotEmpty later drops.
                val matcher = Pattern.compile("/@([^/]+)/?(.*)").matcher(path).apply { matches() }
                uriBuilder.path("channel").appendQueryParameter("profileId", matcher.group(1))
                    .appendQueryParameter("bookmarkId", matcher.group(2))
            }
            // The branches are ordered from specific to generic: "/hotspot/map", "/@x/y",
            // "/opinion/x" and "/catalog/x" would all also match the two-segment issue pattern
            // below, so they must stay above it.
            Pattern.compile("/opinion/(.+)", Pattern.CASE_INSENSITIVE).matcher(path)
                .matches() -> {
                val matcher = Pattern.compile("/opinion/(.+)", Pattern.CASE_INSENSITIVE).matcher(path).apply { matches() }
                // "/opinion/trends" in any letter case becomes opinion_trends; any other name
                // becomes opinion?name=<name>.
                if (!"trends".equals(matcher.group(1), ignoreCase = true)) uriBuilder.path("opinion")
                    .appendQueryParameter("name", matcher.group(1))
                else uriBuilder.path("opinion_trends")
            }
            Pattern.compile("/catalog/?(.*)", Pattern.CASE_INSENSITIVE).matcher(path)
                .matches() -> {
                val matcher = Pattern.compile("/catalog/?(.*)", Pattern.CASE_INSENSITIVE).matcher(path).apply { matches() }
                uriBuilder.path("publications")
                // A bare "/catalog" or "/catalog/" skips the network and falls through to return
                // the publications Uri directly.
                if (!TextUtils.isEmpty(matcher.group(1))) return resolveCatalogCategories(
                    matcher.group(1),
                    uriBuilder
                )
            }
            // Needs at least two segments, with an optional third segment and an optional literal
            // "textview" segment, so "/a/b/1/textview" matches here but "/a/b/1/2" does not and
            // reaches the four-segment branch.
            Pattern.compile("/([^/]+)/([^/]+)/?([^/]*)/?(textview)?", Pattern.CASE_INSENSITIVE)
                .matcher(path).matches() -> {
                val matcher = Pattern.compile("/([^/]+)/([^/]+)/?([^/]*)/?(textview)?", Pattern.CASE_INSENSITIVE)
                    .matcher(path).apply { matches() }
                return resolveIssue(matcher, uriBuilder)
            }
            Pattern.compile("/([^/]+)/([^/]+)/(\\d+)/(\\d+)", Pattern.CASE_INSENSITIVE)
                .matcher(path).matches() -> {
                // "/paper/name/123/456" becomes news_feed?articleId=456; the third number is not
                // used.
                uriBuilder.path("news_feed")
                val analyticsText = Pattern.compile("/([^/]+)/([^/]+)/(\\d+)/(\\d+)", Pattern.CASE_INSENSITIVE)
                    .matcher(path).apply { matches() }
                uriBuilder.appendQueryParameter("articleId", analyticsText.group(4))
            }
        }
        // A path matching no branch yields a Uri with only the copied query and no path.
        return Single.just(uriBuilder.build())

    }

    /**
     * The intent has no action or component; the target screen is carried only by this extra,
     * which isForceOpenViewController checks. An empty controller name leaves the intent without
     * it.
     */
    private fun createBaseIntent(targetViewControllerName: String): Intent {
        val intent = Intent()
        putExtraIfNotEmpty(intent, "forceOpenViewController", targetViewControllerName)
        return intent
    }

    //формирование интента для загрузок
    private fun createDownloadIntent(uri: Uri): Intent {
        val downloadIntent =
            createBaseIntent(navigationController.viewControllerFactory.getMyLibraryControllerName())
        putExtraIfNotEmpty(downloadIntent, "cid", uri.getQueryParameter("cid"))
        putExtraIfNotEmpty(downloadIntent, "date", uri.getQueryParameter("date"))
        return downloadIntent
    }

    //intent для маршрутизации на экран Hotspot Map
    private fun createHotspotMapIntent(uri: Uri): Intent {
        // Each of the four bounding-box values is parsed separately; an unparseable one is printed
        // and skipped while the others are still added as Double extras.
        val hotspotIntent = createBaseIntent(navigationController.viewControllerFactory.getHotspotMapControllerName())
        putExtraIfNotEmpty(hotspotIntent, "search", uri.getQueryParameter("search"))
        for (points in arrayOf<String>("northEastLat", "northEastLng", "southWestLat", "southWestLng")) {
            val pointStr = uri.getQueryParameter(points)
            if (!pointStr.isNullOrEmpty()) {
                try {
                    hotspotIntent.putExtra(points, pointStr.toDouble())
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
        return hotspotIntent
    }

    //intent для просмотра Issue Gift
    private fun createIssueGiftIntent(uri: Uri): Intent {
        // Same profile newsfeed target as the channel route, with campaignId and cid added.
        val readerIntent = createBaseIntent(navigationController.viewControllerFactory.getNewsfeedControllerName())
        putExtraIfNotEmpty(readerIntent, "mode", ArticleHtmlController.ViewMode.Profile.name)
        putExtraIfNotEmpty(readerIntent, "profileId", uri.getQueryParameter("profileId"))
        putExtraIfNotEmpty(readerIntent, "bookmarkId", uri.getQueryParameter("bookmarkId"))
        putExtraIfNotEmpty(readerIntent, "campaignId", uri.getQueryParameter("campaignId"))
        putExtraIfNotEmpty(readerIntent, "cid", uri.getQueryParameter("cid"))
        return readerIntent
    }

    //intent для просмотра Top News
    private fun createNewsFeedIntent(uri: Uri): Intent {
        // Opens the newsfeed in TopNews mode, with articleId taken from the four-number path
        // route.
        val readerIntent = createBaseIntent(navigationController.viewControllerFactory.getNewsfeedControllerName())
        putExtraIfNotEmpty(readerIntent, "mode", ArticleHtmlController.ViewMode.TopNews.name)
        putExtraIfNotEmpty(readerIntent, "articleId", uri.getQueryParameter("articleId"))
        return readerIntent
    }

    //создание интента по заданному роуту [/order] [/open]
    private fun createDocumentIntent(uri: Uri, host: String?): Intent {

        //вытаскиваем id из параметра
        val document_id = uri.getQueryParameter("document-id")

        // Without document-id, the issue path uses cid, falling back to spcontentid, and
        // forceDownload acts as the order flag. An absent date becomes "", which createIssueIntent
        // treats as no date.
        return if (document_id == null) {

            //вытаскиваем параметры cid и date
            createIssueIntent(
                host,
                uri.getQueryParameter("cid")
                    ?: uri.getQueryParameter("spcontentid"),
                uri.getQueryParameter("date") ?: "",
                uri.getQueryParameter("forceDownload")
            )

        } else {

            // The library key is "doc_id_" followed by the raw id. If the item is not found, the
            // local store is opened with document_id, which is put even when it is empty.
            val item = myLibraryCatalog.findByKeyIgnoreCase("doc_id_$document_id")

            //если документа нет в списке документов открываем каталог
            if (item == null) {

                //создаем интент для Publications
                val publicationsIntent =
                    createBaseIntent(navigationController.viewControllerFactory.getLocalStoreControllerName())
                publicationsIntent.putExtra("document_id", document_id)

                return publicationsIntent

            } else {

                //открываем найденный документ
                navigationController.createItemIntent(item)

            }
        }

    }

    //создание интента для покупки
    private fun createOrderIntent(uri: Uri, host: String?): Intent {

        //вытаскиваем параметры cid и date
        return createIssueIntent(
            host,
            uri.getQueryParameter("cid") ?: uri.getQueryParameter("maincid"),
            uri.getQueryParameter("date") ?: "",
            uri.getQueryParameter("order")
        )

    }

    //первый блок разрешения роутов отвечает за базовые операции
    private fun createPrimaryIntent(uri: Uri): Intent? {

        //получение пути
        val host = normalizePath(uri)

        //ЗДЕСЬ МОЖЕТ БЫТЬ: jwt или token radiant
        return when {
            // Branches are tried in order, so jwt wins over token. Each grant blocks this thread
            // for at least the one-second delay in grantRadiantAccess, and errors are swallowed
            // there, so blockingAwait returns normally. In the order/open condition below, &&
            // binds tighter than ||, so the article_id check applies only to "open".
            !TextUtils.isEmpty(uri.getQueryParameter("jwt")) -> {
                grantRadiantAccess(uri.getQueryParameter("jwt")).blockingAwait()
                HotspotIntent()
            }
            !TextUtils.isEmpty(uri.getQueryParameter("token")) -> {
                grantRadiantAccess(uri.getQueryParameter("token")).blockingAwait()
                HotspotIntent()
            }

            //диплинк для загрузки
            "download".equals(host, ignoreCase = true) -> createDownloadIntent(uri)

            //ЕСЛИ РОУТ СОДЕРЖИТ: order,open
            "order".equals(host, ignoreCase = true)
                    || "open".equals(
                host,
                ignoreCase = true
            ) && TextUtils.isEmpty(uri.getQueryParameter("article_id"))
                ->
                createDocumentIntent(uri, host)

            //Создаем интент для Publications
            "publications".equals(
                host,
                ignoreCase = true
            ) -> createPublicationsIntent(uri)

            else -> null
        }
    }

    /**
     * The order is fixed: primary commands, then routed ones, then purchase, with the first
     * non-null intent kept. Settings from the query are applied even when no intent is produced.
     */
    private fun parseDeepLink(uri: Uri): Intent? {

        //подменим, если задан pr_link
        val prUri = resolvePrLink(uri)

        // In simplified SDK mode, every routed command (hotspot map, channel, sign-in, shared and
        // the rest) is skipped.
        val hasLogin = !appConfiguration.appMode.isSdkSimplifiedMode

        //базовые команды: jwt/token, download, order/open, publications
        var result = createPrimaryIntent(prUri)

        //если команды нет, пробуем разобрать остальные команды
        if (result == null && hasLogin) result = createRoutedIntent(prUri)

        //если команды нет, пробуем разобрать покупку
        if (result == null && appConfiguration.featureFlags.isIapAllowed) result = createPurchaseIntent(prUri)

        //применим дополнительные служебные настройки
        applyUriSettings(prUri)

        //флаг перезагрузки каталога
        return result?.apply {
            // The reload flag is added only for the exact value "1" and only when some intent was
            // produced.
            if ("1" == prUri.getQueryParameter("reloadCatalog")) putExtra(
                "reloadCatalog",
                true
            )
        }
    }

    /**
     * A null intent is still wrapped, so callers always receive a MutableRef.
     */
    private fun parseDeepLinkToWrapper(uri: Uri): MutableRef<Intent?> {
        val result = parseDeepLink(uri)
        return MutableRef(result)
    }

    //intent для остальных команд (hotspot_map, channel, sign-in, shared и т.д.)
    private fun createRoutedIntent(uri: Uri): Intent? {

        // Unlike the other hosts, "news_feed" is compared case-sensitively below.
        val host = normalizePath(uri)

        //result intent (может быть null)
        var intent: Intent? = null

        when {
            "hotspot_map".equals(host, ignoreCase = true) -> {
                if (appConfiguration.navigationOptions.isHotSpotMapEnabled) {
                    if (appConfiguration.navigationOptions.isHotSpotMapEnabled) intent = createHotspotMapIntent(uri)
                }
            }
            "channel".equals(host, ignoreCase = true) -> intent = createChannelIntent(uri)
            "sign-in".equals(host, ignoreCase = true) -> intent = createSignInIntent(uri)
            "shared".equals(host, ignoreCase = true) -> {

                // A shared link only reconfigures the app and leaves the intent null. Because it
                // turns IAP off before parseDeepLink checks that flag, a shared link also never
                // falls through to the purchase route.
                appConfiguration.appMode.isRadiantAccess = true

                //нет заголовка
                appConfiguration.sdkModeOptions.isHeaderVisible = false

                appConfiguration.sdkModeOptions.isFooterVisible = true

                //есть горячие зоны
                appConfiguration.featureFlags.isHotspotsEnable = true

                appConfiguration.featureFlags.isIapAllowed = false
                appConfiguration.featureFlags.isNewsfeedEnabled = false
                appConfiguration.settingsOptions.isAccountManagementEnabled = false

            }
            "issue_gift".equals(host, ignoreCase = true) -> intent = createIssueGiftIntent(uri)
            "news_feed" == host -> intent = createNewsFeedIntent(uri)
            "open-web-page".equals(host, ignoreCase = true) -> {
                // This is the only route that uses ACTION_VIEW instead of forceOpenViewController.
                // A missing url gives no intent.
                val url = uri.getQueryParameter("url")
                if (url != null) {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                }
            }
            "campaign".equals(host, ignoreCase = true) -> {
                intent = createBaseIntent(navigationController.viewControllerFactory.getCampaignLandingControllerName())
                putExtraIfNotEmpty(intent, "id", uri.getQueryParameter("id"))
            }
            "premiumtrial-details".equals(host, ignoreCase = true) || "premiumtrial-try".equals(host, ignoreCase = true) -> {
                intent = createBaseIntent(navigationController.viewControllerFactory.getLocalStoreControllerName())
                // trial_path carries the normalized host itself, either "premiumtrial-details" or
                // "premiumtrial-try".
                putExtraIfNotEmpty(intent, "trial_path", host)
            }
        }

        return intent

    }

    //intent для обработки Хоста [/purchase]
    private fun createPurchaseIntent(uri: Uri): Intent? {

        // Matches on the Uri host, not the path, and does so case-sensitively. A command Uri
        // rebuilt from an https link has no host, so only a link arriving with host "purchase"
        // reaches the order intent.
        return when {
            !appConfiguration.featureFlags.isIapAllowed -> null
            "purchase" == uri.host -> createOrderIntent(uri, uri.host)
            else -> null
        }

    }

    //1. превращение диплинка в deepcommand (маршрутизация)
    //2. парсинг параметров и создание из них основного интента
    fun handleDeepLink(uri: Uri?): Single<MutableRef<Intent?>> {

        // A null link yields a MutableRef built with no argument, without logging or routing.
        if (uri == null)
            return Single.just(MutableRef())

        Logger.log("DeepLink", "deepCommandUri: $uri")

        //3. маршрутизация
        val deepCommand = if ("https" == uri.scheme)
            // Only https links go through regex routing; any other scheme is parsed directly from
            // its own path and query.
            resolveDeepCommand(uri)
        else
            Single.just(uri)
        // observeOn moves parseDeepLink, including the blocking token grant and library lookups,
        // onto an io thread.
        return deepCommand
            .observeOn(Schedulers.io())
            //5. базовый маппинг
            .map { u -> parseDeepLinkToWrapper(u) }

    }

    companion object {

        /**
         * Volatile because it is written by grant setup and completion and may be read from other
         * threads. It is raised as soon as grantRadiantAccess is called, before subscription.
         */
        @JvmField
        @Volatile
        var accessIsRunning = false

        //отправка сигнала в контроллер изменения состояния
        private fun syncHotzoneState() {
            // Asks the network provider to refresh, so hotspot state reflects the access just
            // granted.
            AppContainer.peekInstance().networkProvider.refreshStatus()
        }

        //сброс флага выполнения
        private fun clearRadiantAccess() {
            accessIsRunning = false
        }

        //отправка токена/jwt в сервис управления и последующее обновление состояния горячих зон
        fun grantRadiantAccess(radiantToken: String?): Completable {

            accessIsRunning = true
            // The grant reply is ignored and only its completion counts. After a one-second delay
            // on io, the hotspot state is synced. onErrorComplete comes before doOnComplete, so
            // the flag is cleared after a failure as well as after success. The access type "jwt"
            // is sent for both jwt and token links.
            return Completable.fromSingle(
                GiftApi.manageGiftAccess(
                    "jwt",
                    radiantToken
                )
            )
                .delay(1, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io()).andThen(
                    Completable.fromAction {
                        syncHotzoneState()
                    })
                .onErrorComplete()
                .doOnComplete {
                    clearRadiantAccess()
                }

        }

        /**
         * True for every intent built through createBaseIntent with a non-empty controller name,
         * and false for the ACTION_VIEW web-page intent.
         */
        fun isForceOpenViewController(intent: Intent): Boolean {
            return intent.hasExtra("forceOpenViewController")
        }

    }

}
