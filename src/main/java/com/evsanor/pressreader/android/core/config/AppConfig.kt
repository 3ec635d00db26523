/*
 * Builds one snapshot of build-time settings from Android resources, grouped into nested data
 * holders that the rest of the app reads through the public vals. The constructor does all the
 * work in one pass. It first fills the tracking info on ReadingBatch and checks Google Play
 * services once. It then fills each group in a fixed order, because later groups combine earlier
 * ones: app mode feeds the feature flags, the flags feed navigation and the OEM parameters, and
 * the OEM parameters feed onboarding. Many raw values are string resources turned into Boolean or
 * Int here, so a non-numeric integer resource makes construction throw. After construction the
 * class itself changes only the locale, through setLocale, while the holders' var properties stay
 * open to callers.
 */
package com.evsanor.pressreader.android.core.config

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.tracking.model.ReadingBatch
import com.evsanor.pressreader.android.util.Values
import com.google.android.gms.common.wrappers.InstantApps
import java.util.Locale

/**
 * Keeps the Context for the resource reads that happen after construction, in setLocale,
 * initTrackingIds, isWebRegistrationEnabled and isWebContentBannerEnabled. The values copied into
 * the holders during init are not refreshed when resources or the locale change.
 */
@Suppress("PropertyName")
class AppConfig(private val context: Context) {

    /**
     * Build variant flags taken from the app_id string resource alone. The two flags are computed
     * independently, so a build can have neither, one or both of them.
     */
    data class AppBuild(
        val isPartnerStoreBuild: Boolean,
        val isUkNewspaperBuild: Boolean
    ) {
        override fun toString(): String {
            return "AppBuild(" +
                    "isPartnerStoreBuild=$isPartnerStoreBuild, " +
                    "isUkNewspaperBuild=$isUkNewspaperBuild)"
        }

        companion object {
            /**
             * Each flag is a plain case-sensitive substring test of app_id against a fixed
             * package-like fragment. An id that merely contains the fragment, for example one with
             * an extra suffix, also matches.
             */
            fun fromContext(context: Context): AppBuild {
                val appId = context.getString(R.string.app_id)
                return AppBuild(
                    appId.contains("com.evsanor.kioskoymas.android.hc"),
                    appId.contains("uk.co.thetimes.epaper")
                )
            }
        }
    }

    /**
     * Run modes read from boolean resources plus the instant-app check. featureFlags and
     * navigationOptions copy several of these values during init. isSdkMode is the only var
     * constructor property: changing it later affects code that reads it on each call, such as
     * isHelpAvailable, but not flags already derived from it, such as isHotSpotMapEnabled.
     */
    data class AppMode(
        val isSmartEdition: Boolean,
        val isInstantApp: Boolean,
        val isOfflineMode: Boolean,
        var isSdkMode: Boolean,
        val isSdkSimplifiedMode: Boolean,
        val isHomeHiddenForHorizontalOrientation: Boolean
    ) {
        /**
         * Set by the "shared" deep link, which opens the reader for sponsored (radiant) access.
         */
        var isRadiantAccess: Boolean = false

        /** Article text sent to the web text view ends with a copyright line; no build resource sets it. */
        @get:JvmName("shouldShowCopyright")
        var shouldShowCopyright: Boolean = false

        // Same flag as isSdkSimplifiedMode
        fun isSimplifiedSdk(): Boolean = isSdkSimplifiedMode

        /**
         * The printed text covers five constructor fields. Two modes that print alike can still be
         * unequal through isHomeHiddenForHorizontalOrientation. The two body flags take no part in
         * equals at all.
         */
        override fun toString(): String {
            return "AppMode(isSmartEdition=$isSmartEdition, " +
                    "isInstantApp=$isInstantApp, " +
                    "isOfflineMode=$isOfflineMode, " +
                    "isSdkMode=$isSdkMode, " +
                    "isSdkSimplifiedMode=$isSdkSimplifiedMode)"
        }
    }

    /**
     * Integer codes stored in the channel_feed_article_access_mode resource. value is the stored
     * code, not the ordinal, although here the two coincide.
     */
    enum class ChannelFeedArticleAccessMode(val value: Int) {
        Free(0),
        RequiresLogin(1),
        RequiresSubscription(2);


        companion object {
            /**
             * Unknown codes fall back to Free instead of failing: 2 gives RequiresSubscription,
             * while 7 or -1 gives Free. The caller runs Integer.parseInt first, so a non-numeric
             * resource throws before this lookup is reached.
             */
            fun fromValue(value: Int): ChannelFeedArticleAccessMode {
                return values().firstOrNull { it.value == value } ?: Free
            }
        }
    }

    /**
     * Reader behaviour options. The defaults matter for the fields init does not pass:
     * pageviewImpressionThreshold stays 5000, and addCornerPageMenu, isOfflineActionsSupported and
     * isResumeReadingEnabled stay false.
     */
    data class ReadingSettings(
        var minArticleWidth: Int = 0,
        var isAddWatermark: Boolean = true,
        var watermarkFormat: String = "",
        var isArticleToolbarPageViewButtonEnabled: Boolean = false,
        var isArticleToolbarListenButtonEnabled: Boolean = false,
        var isArticleToolbarCopyEnabled: Boolean = false,
        var isArticleHashsymbolInHashtagEnabled: Boolean = false,
        var isArticleOnlineShowByLine: Boolean = false,
        var isOfflineActionsSupported: Boolean = false,
        var showSimilarArticle: Boolean = false,
        var isNavigationPanelEnabled: Boolean = true,
        var showBookmarkSection: Boolean = true,
        var addCornerPageMenu: Boolean = false,
        var showLongTapMenuForEmptyArticle: Boolean = false,
        var openArticleInSeparateViewController: Boolean = true,
        var singleTapZoomDefault: Boolean = false,
        var showSection: Boolean = false,
        var channelFeedArticleAccessMode: ChannelFeedArticleAccessMode = ChannelFeedArticleAccessMode.Free,
        var channelFeedArticleAccessModeTrial: Boolean = false,
        var localTTSDefault: Boolean = false,
        var isZoomInOnPageViewSwitchEnabled: Boolean = true,
        var pageviewImpressionThreshold: Int = 5000,
        var bookLocationDivider: Int = 1000,
        var tipsEnabled: Boolean = true,
        var hasBoundaryPages: Boolean = true,
        var isCardLayoutEnabled: Boolean = false,
        var isPopupActionsEnabled: Boolean = true,
        var isArticlePreloadEnabled: Boolean = false,
        var isPageNumbersEnabled: Boolean = false
    ) {
        /** The flow list menu's "Resume reading" entry; no build resource sets it. */
        var isResumeReadingEnabled: Boolean = false

        // The text stops after tipsEnabled. hasBoundaryPages through isPageNumbersEnabled are
        // constructor fields that equals compares but this output does not show.
        override fun toString(): String {
            return "ReadingSettings(" +
                    "minArticleWidth=$minArticleWidth, " +
                    "isAddWatermark=$isAddWatermark, " +
                    "watermarkFormat=$watermarkFormat, " +
                    "isArticleToolbarPageViewButtonEnabled=$isArticleToolbarPageViewButtonEnabled, " +
                    "isArticleToolbarListenButtonEnabled=$isArticleToolbarListenButtonEnabled, " +
                    "isArticleToolbarCopyEnabled=$isArticleToolbarCopyEnabled, " +
                    "isArticleHashsymbolInHashtagEnabled=$isArticleHashsymbolInHashtagEnabled, " +
                    "isArticleOnlineShowByLine=$isArticleOnlineShowByLine, " +
                    "isOfflineActionsSupported=$isOfflineActionsSupported, " +
                    "showSimilarArticle=$showSimilarArticle, " +
                    "isNavigationPanelEnabled=$isNavigationPanelEnabled, " +
                    "showBookmarkSection=$showBookmarkSection, " +
                    "addCornerPageMenu=$addCornerPageMenu, " +
                    "showLongTapMenuForEmptyArticle=$showLongTapMenuForEmptyArticle, " +
                    "openArticleInSeparateViewController=$openArticleInSeparateViewController, " +
                    "singleTapZoomDefault=$singleTapZoomDefault, " +
                    "showSection=$showSection, " +
                    "channelFeedArticleAccessMode=$channelFeedArticleAccessMode, " +
                    "channelFeedArticleAccessModeTrial=$channelFeedArticleAccessModeTrial, " +
                    "localTTSDefault=$localTTSDefault, " +
                    "isZoomInOnPageViewSwitchEnabled=$isZoomInOnPageViewSwitchEnabled, " +
                    "pageviewImpressionThreshold=$pageviewImpressionThreshold, " +
                    "bookLocationDivider=$bookLocationDivider, " +
                    "tipsEnabled=$tipsEnabled)"
        }
    }

    /**
     * Switches for rows of the settings screen, plus contact data. Init sets all nineteen
     * constructor fields from string resources, so the defaults here apply only when the class is
     * built without those arguments.
     */
    data class SettingsOptions(
        var isInfoEnabled: Boolean = false,
        var isTipsEnabled: Boolean = false,
        var isDataStoragePathEnabled: Boolean = false,
        var isBackgroundUpdatesEnabled: Boolean = false,
        var isSmartZoomEnabled: Boolean = false,
        var isFullscreenEnabled: Boolean = false,
        var isFullscreenHighlightsEnabled: Boolean = false,
        var isPostponeSleepEnabled: Boolean = false,
        var prefFeedbackEmail: String? = null,
        var prefFeedbackPhoneNumber: String? = null,
        var autoCleanupDefault: Int = -1,
        var isAccountManagementEnabled: Boolean = false,
        var isDeviceAccountManagementEnabled: Boolean = false,
        var isSubscriptionManagementEnabled: Boolean = false,
        var isRadioSupport: Boolean = false,
        var isLocalTTSAvailable: Boolean = false,
        var isSubscriptionChangeAllowed: Boolean = false,
        var isCreditCardManagementEnabled: Boolean = false,
        var showTimeLimitedLicenseDialog: Boolean = false
    ) {
        /** Rows of the reading settings (autoscroll, muted, delivery alerts); no build resource sets them. */
        var isAutoscrollVisible: Boolean = false
        var isAutoscrollSupported: Boolean = false
        var isMutedVisible: Boolean = false
        var isDeliveryAlertsVisible: Boolean = false

        /**
         * The label is SettingsOption, without the final s, so a search of log output for this
         * class must use that spelling.
         */
        override fun toString(): String {
            return "SettingsOption(" +
                    "isInfoEnabled=$isInfoEnabled, " +
                    "isTipsEnabled=$isTipsEnabled, " +
                    "isDataStoragePathEnabled=$isDataStoragePathEnabled, " +
                    "isBackgroundUpdatesEnabled=$isBackgroundUpdatesEnabled, " +
                    "isSmartZoomEnabled=$isSmartZoomEnabled, " +
                    "isFullscreenEnabled=$isFullscreenEnabled, " +
                    "isFullscreenHighlightsEnabled=$isFullscreenHighlightsEnabled, " +
                    "isPostponeSleepEnabled=$isPostponeSleepEnabled, " +
                    "prefFeedbackEmail=$prefFeedbackEmail, " +
                    "prefFeedbackPhoneNumber=$prefFeedbackPhoneNumber, " +
                    "autoCleanupDefault=$autoCleanupDefault, " +
                    "isAccountManagementEnabled=$isAccountManagementEnabled, " +
                    "isDeviceAccountManagementEnabled=$isDeviceAccountManagementEnabled, " +
                    "isSubscriptionManagementEnabled=$isSubscriptionManagementEnabled, " +
                    "isRadioSupport=$isRadioSupport, " +
                    "isLocalTTSAvailable=$isLocalTTSAvailable, " +
                    "isSubscriptionChangeAllowed=$isSubscriptionChangeAllowed, " +
                    "isCreditCardManagementEnabled=$isCreditCardManagementEnabled, " +
                    "showTimeLimitedLicenseDialog=$showTimeLimitedLicenseDialog" +
                    ")"
        }
    }

    /**
     * Drawer and toolbar entries, all five set by init. Three of them are gated there by offline
     * mode, SDK mode or Play services availability.
     */
    data class NavigationOptions(
        var isHelpEnabled: Boolean = false,
        var isOpinionTrends: Boolean = false,
        var isHotSpotMapEnabled: Boolean = false,
        var isSettingsToolbarEnabled: Boolean = false,
        var isCatalogEnabled: Boolean = false
    ) {
        override fun toString(): String {
            return "NavigationOptions(" +
                    "isHelpEnabled=$isHelpEnabled, " +
                    "isOpinionTrends=$isOpinionTrends, " +
                    "isHotSpotMapEnabled=$isHotSpotMapEnabled, " +
                    "isSettingsToolbarEnabled=$isSettingsToolbarEnabled, " +
                    "isCatalogEnabled=$isCatalogEnabled)"
        }
    }

    /**
     * Feature switches. Init fills most of them, combining a resource with app mode where its code
     * shows. isRadioSupported keeps true, and isNewPaymentFlowEnabled and isAutoRotationEnabled
     * keep false, because init passes nothing for them. screenshotDisabledCids is the
     * screenshot_disabled_cid resource split on commas, with each piece trimmed and lowercased
     * under Locale.US, so " AB12, Cd34" becomes ab12 and cd34. Splitting a resource with no comma
     * gives a one-element list, never an empty one.
     */
    data class FeatureFlags(
        var isSmartFlowEnabled: Boolean = false,
        var isInterestSearchEnabled: Boolean = false,
        var isArticleSearchV2Enabled: Boolean = false,
        var isSmartSearchEnabled: Boolean = false,
        var isNewsfeedEnabled: Boolean = false,
        var isBookmarksEnabled: Boolean = false,
        var isBookmarksDialogEnabled: Boolean = false,
        var isBookmarksPageSetsEnabled: Boolean = false,
        var isOpinionEnabled: Boolean = false,
        var isGooglePlayEnabled: Boolean = false,
        var isUserChannelEnabled: Boolean = false,
        var isHideSharing: Boolean = false,
        var isVoteEnabled: Boolean = false,
        var isCommentsEnabled: Boolean = false,
        var isHotspotsEnable: Boolean = false,
        var isBeaconsEnabled: Boolean = false,
        var isTranslateEnabled: Boolean = false,
        var isSocialSigninEnabled: Boolean = false,
        var isPianoSigninEnabled: Boolean = false,
        var isGigyaEnabled: Boolean = false,
        var isFavouriteEnabled: Boolean = false,
        var isRadioSupported: Boolean = true,
        var screenshotDisabledCids: List<String> = emptyList(),
        var isHideRegister: Boolean = false,
        var isShowCustomerSupport: Boolean = false,
        var isThemeSwitchingEnabled: Boolean = false,
        var isNewPaymentFlowEnabled: Boolean = false,
        var useSystemRateUs: Boolean = false,
        var hyphenationDisabled: Boolean = false,
        var autoTranslationFlows: Int = 0,
        var autoTranslationLimit: Int = 0,
        var showIssuesAutoCleanupOption: Boolean = true,
        var isIapAllowed: Boolean = true,
        var rateUsPromptDisabled: Boolean = true,
        var enableDirectPayment: Boolean = false,
        var googlePlayIapEnabled: Boolean = false,
        var isAutoRotationEnabled: Boolean = false,
        var isFullTextPreview: Boolean = false,
        var isFillCountries: Boolean = false,
        var isAlternativeSearchHint: Boolean = false
    ) {
        /**
         * Sign-in only through an external system: no sign-up button, no forgot-password link.
         * No build resource sets it.
         */
        var isExternalAuthOnly: Boolean = false

        /**
         * Issue orders: SDK builds that sell subscriptions only open the issue view instead of the
         * payment prompt, and the prompt's alternative button can be hidden. No build resource sets them.
         */
        var isSubscriptionOnly: Boolean = false
        var isSecondaryOptionHidden: Boolean = false

        /** The article toolbar's note button; no build resource sets it. */
        var isNoteEnabled: Boolean = false

        // The text ends at googlePlayIapEnabled. The four constructor flags after it, and the body
        // flags, are not printed.
        override fun toString(): String {
            return "FeatureFlags(" +
                    "isSmartFlowEnabled=$isSmartFlowEnabled, " +
                    "isInterestSearchEnabled=$isInterestSearchEnabled, " +
                    "isArticleSearchV2Enabled=$isArticleSearchV2Enabled, " +
                    "isSmartSearchEnabled=$isSmartSearchEnabled, " +
                    "isNewsfeedEnabled=$isNewsfeedEnabled, " +
                    "isBookmarksEnabled=$isBookmarksEnabled, " +
                    "isBookmarksDialogEnabled=$isBookmarksDialogEnabled, " +
                    "isBookmarksPageSetsEnabled=$isBookmarksPageSetsEnabled, " +
                    "isOpinionEnabled=$isOpinionEnabled, " +
                    "isGooglePlayEnabled=$isGooglePlayEnabled, " +
                    "isUserChannelEnabled=$isUserChannelEnabled, " +
                    "isHideSharing=$isHideSharing, " +
                    "isVoteEnabled=$isVoteEnabled, " +
                    "isCommentsEnabled=$isCommentsEnabled, " +
                    "isHotspotsEnable=$isHotspotsEnable, " +
                    "isBeaconsEnabled=$isBeaconsEnabled, " +
                    "isTranslateEnabled=$isTranslateEnabled, " +
                    "isSocialSigninEnabled=$isSocialSigninEnabled, " +
                    "isPianoSigninEnabled=$isPianoSigninEnabled, " +
                    "isGigyaEnabled=$isGigyaEnabled, " +
                    "isFavouriteEnabled=$isFavouriteEnabled, " +
                    "isRadioSupported=$isRadioSupported, " +
                    "screenshotDisabledCids=$screenshotDisabledCids, " +
                    "isHideRegister=$isHideRegister, " +
                    "isShowCustomerSupport=$isShowCustomerSupport, " +
                    "isThemeSwitchingEnabled=$isThemeSwitchingEnabled, " +
                    "isNewPaymentFlowEnabled=$isNewPaymentFlowEnabled, " +
                    "useSystemRateUs=$useSystemRateUs, " +
                    "hyphenationDisabled=$hyphenationDisabled, " +
                    "autoTranslationFlows=$autoTranslationFlows, " +
                    "autoTranslationLimit=$autoTranslationLimit, " +
                    "showIssuesAutoCleanupOption=$showIssuesAutoCleanupOption, " +
                    "isIapAllowed=$isIapAllowed, " +
                    "rateUsPromptDisabled=$rateUsPromptDisabled, " +
                    "enableDirectPayment=$enableDirectPayment, " +
                    "googlePlayIapEnabled=$googlePlayIapEnabled" +
                    ")"
        }
    }

    /**
     * Options for running embedded as an SDK. Init fills the first ten parameters by position and
     * authType by name, so inserting or reordering a parameter here can shift which resource lands
     * in which field without any error. isForceWakeLock keeps false because init passes nothing
     * for it.
     */
    data class SdkModeOptions(
        var isAllowAddAccount: Boolean = true,
        var isDisableSuggestInstallPressReader: Boolean = false,
        val showExitButton: Boolean = false,
        val showHomeFeedButton: Boolean = false,
        val showCatalogButton: Boolean = false,
        val showMyLibraryButton: Boolean = false,
        val showAccountsButton: Boolean = false,
        val showSettingsButton: Boolean = false,
        val showBookmarksButton: Boolean = false,
        var exitButtonText: String?,
        var isForceWakeLock: Boolean = false,
        val authType: AuthType?
    ) {
        /**
         * The "shared" deep link hides the header and keeps the footer.
         */
        var isHeaderVisible: Boolean = true
        var isFooterVisible: Boolean = true

        /**
         * Three labels drop the is prefix (allowAddAccount, disableSuggestInstallPressReader,
         * forceWakeLock). The header and footer visibility flags are not printed.
         */
        override fun toString(): String {
            return "SdkModeOptions(" +
                    "allowAddAccount=$isAllowAddAccount, " +
                    "disableSuggestInstallPressReader=$isDisableSuggestInstallPressReader, " +
                    "showExitButton=$showExitButton, " +
                    "showHomeFeedButton=$showHomeFeedButton, " +
                    "showCatalogButton=$showCatalogButton, " +
                    "showMyLibraryButton=$showMyLibraryButton, " +
                    "showAccountsButton=$showAccountsButton, " +
                    "showSettingsButton=$showSettingsButton, " +
                    "showBookmarksButton=$showBookmarksButton, " +
                    "exitButtonText=$exitButtonText, " +
                    "forceWakeLock=$isForceWakeLock, " +
                    "authType=$authType)"
        }
    }

    /**
     * Codes of the sdk_auth_type resource: 0 maps to JWT and 1 maps to ServiceName.
     */
    enum class AuthType(val value: Int) {
        JWT(0),
        ServiceName(1);

        companion object {
            /**
             * Unlike the other lookups in this class, this one has no fallback. Any code other
             * than 0 or 1 makes the !! throw a NullPointerException, and because init calls this
             * lookup, AppConfig construction fails with that exception.
             */
            fun fromValue(value: Int): AuthType {
                return AuthType.values().firstOrNull { it.value == value }!!
            }
        }
    }

    /**
     * Both values come straight from string resources. googleAnalyticsWebId is declared nullable,
     * but getString returns a non-null string, so after init it always holds text.
     */
    data class AnalyticsSettings(
        var isEnableGoogleAnalytics: Boolean = false,
        var googleAnalyticsWebId: String? = null
    ) {
        override fun toString(): String {
            return "AnalyticsSettings(" +
                    "isEnableGoogleAnalytics=$isEnableGoogleAnalytics, " +
                    "googleAnalyticsWebId=$googleAnalyticsWebId)"
        }
    }

    /**
     * The onboarding switch and two placeholder orders, kept as the raw comma-split pieces of
     * their resources.
     */
    data class OnboardingSettings(
        var isOnboardingSupported: Boolean = false,
        var interestPlaceholdersOrder: List<String> = emptyList(),
        var publicationPlaceholdersOrder: List<String> = emptyList()
    ) {
        override fun toString(): String {
            return "OnboardingSettings(" +
                    "isOnboardingSupported=$isOnboardingSupported, " +
                    "interestPlaceholdersOrder=$interestPlaceholdersOrder, " +
                    "publicationPlaceholdersOrder=$publicationPlaceholdersOrder)"
        }
    }

    /**
     * Catalog behaviour. The first twelve parameters have no defaults, and init passes all
     * nineteen by position, so this parameter order must match the order of init's arguments.
     * updateInterval is the only val. isPriceVisible is the only field left at its default.
     */
    data class CatalogSettings(
        var defaultAppPanel: Int,
        var booksSection: Boolean,
        var usePublicationDetailsAsOrderView: Boolean,
        var presentIssueAsExemplar: Boolean,
        var nonContextualSearchEnabled: Boolean,
        var issueOpenOrderIfNotDownloaded: Boolean,
        var issueOpenOrderAllowDirectOpen: Boolean,
        val updateInterval: Int,
        var issueBalanceAlert: Int,
        var cidPrivilege: String,
        var isShowTrialAlert: Boolean,
        var booksResetInterval: Int,
        var isOptedOut: Boolean = false,
        var isCustomCategoriesEnabled: Boolean = false,
        var isCompactHeader: Boolean = false,
        var isEmptyQueryIgnored: Boolean = false,
        var isRefreshOnShowEnabled: Boolean = true,
        var orderDurationThreshold: Int = 0,
        var isSupplementsHidden: Boolean = false
    ) {
        /** An order of a priced issue asks to confirm its access duration; no build resource sets it. */
        var isPriceVisible: Boolean = true

        /**
         * Output ends at booksResetInterval. The seven later constructor fields and isPriceVisible
         * are not printed.
         */
        override fun toString(): String {
            return "CatalogSettings(" +
                    "defaultAppPanel=$defaultAppPanel, " +
                    "booksSection=$booksSection, " +
                    "usePublicationDetailsAsOrderView=$usePublicationDetailsAsOrderView, " +
                    "presentIssueAsExemplar=$presentIssueAsExemplar, " +
                    "nonContextualSearchEnabled=$nonContextualSearchEnabled, " +
                    "issueOpenOrderIfNotDownloaded=$issueOpenOrderIfNotDownloaded, " +
                    "issueOpenOrderAllowDirectOpen=$issueOpenOrderAllowDirectOpen, " +
                    "updateInterval=$updateInterval, " +
                    "issueBalanceAlert=$issueBalanceAlert, " +
                    "cidPrivilege=$cidPrivilege, " +
                    "isShowTrialAlert=$isShowTrialAlert, " +
                    "booksResetInterval=$booksResetInterval)"
        }
    }

    /**
     * Links and text for the about screen. The types are nullable, but init stores getString
     * results, which are never null. Code that hides an entry therefore has to test the text
     * itself rather than check for null.
     */
    data class AboutInfoSettings(
        var facebookUrl: String? = null,
        var twitterUrl: String? = null,
        var instagramUrl: String? = null,
        var youtubeUrl: String? = null,
        var privacyPolicyUrl: String? = null,
        var legalUrl: String? = null,
        var fairUsage: String? = null
    ) {
        override fun toString(): String {
            return "AboutInfoSettings(" +
                    "facebookUrl=$facebookUrl, " +
                    "twitterUrl=$twitterUrl, " +
                    "instagramUrl=$instagramUrl, " +
                    "youtubeUrl=$youtubeUrl, " +
                    "privacyPolicyUrl=$privacyPolicyUrl, " +
                    "legalUrl=$legalUrl, " +
                    "fairUsage=$fairUsage)"
        }
    }

    /**
     * Per-build partner settings, mostly raw strings from resources. homeFeedType is revised in
     * init right after this object is built whenever its parsed code is Unknown. onlineViewParams
     * and checkDownloadLicense are vals, and callers can change every other field.
     */
    data class OemBuildParams(
        var publisherChannel: String = "",
        var publisherPushTopicChannel: String = "",
        var homeCollectionId: String = "",
        var homeCollectionName: String = "",
        var mandatoryAuthorization: Boolean = false,
        var singleTitleMode: Boolean = false,
        var showFreeIcon: Boolean = false,
        var showSplashLogin: Boolean = false,
        var bundlesSupported: Boolean = false,
        var sampleIssuesCids: List<String> = emptyList(),
        var useWebRegistration: Boolean = false,
        var registrationUrl: String = "",
        var updateAccountUrl: String = "",
        var selectBestFrontImage: Boolean = false,
        var hideRegister: Boolean = false,
        var passwordRecoveryUrl: String = "",
        var webUpdateSubscriptionUrl: String = "",
        var homeFeedType: NewsFeedApi = NewsFeedApi.None,
        var autodownloadPromptCount: Int = 0,
        var autodownloadPromptDaysDelay: Int = 0,
        var isFreeApp: Boolean = false,
        var skipLibraryHubPage: Boolean = false,
        val onlineViewParams: OnlineViewParams = OnlineViewParams("", "", OnlineViewLocation.Unknown),
        var manageDevicesUrl: String = "",
        var showFreeIconOnboarding: Boolean = false,
        val checkDownloadLicense: Boolean = false,
        var showGdprConsentBanner: Boolean = false,
        var isPopupArticleView: Boolean = false,
        var isNavBarConfigExists: Boolean = false,
        var pianoClientId: String = "",
        var pianoClientBaseUrl: String = "",
        var brazeApiKey: String = "",
        var gigyaApiKey: String = "",
        var comscorePublisherId: String = "",
        var gigyaScreenSet: String = "",
        var gigyaStartScreen: String = "",
        var publicationDetailsSupplementsSort: SortOrder = SortOrder.Privilege,
        var homeToolbarType: ToolbarMode = ToolbarMode.Sticky,
        var homeLayoutMode: HomeLayoutMode = HomeLayoutMode.PUBLICATIONS_AND_RSS,
        var scaleFeaturedThumbnailHeightToPageHeight: Boolean = false
    ) {
        /**
         * No build resource sets these; the sign-in screen offers the e-mail page and leaves the
         * back stack after a sign-in unless a build turns them on.
         */
        var isEmailDisabled: Boolean = false
        var isSignInKeptInBackStack: Boolean = false

        /**
         * Issue orders: the page opened to buy when the access state gives none, and a build-wide
         * subscription that opens issues directly. No build resource sets them.
         */
        var purchaseUrl: String = ""
        var isSubscriptionActive: Boolean = false

        // Prints homeFeedType under the label newsFeedApi. The four body fields are not printed.
        override fun toString(): String {
            return "OemBuildParams(" +
                "publisherChannel=$publisherChannel, " +
                "publisherPushTopicChannel=$publisherPushTopicChannel, " +
                "homeCollectionId=$homeCollectionId, " +
                "homeCollectionName=$homeCollectionName, " +
                "mandatoryAuthorization=$mandatoryAuthorization, " +
                "singleTitleMode=$singleTitleMode, " +
                "showFreeIcon=$showFreeIcon, " +
                "showSplashLogin=$showSplashLogin, " +
                "bundlesSupported=$bundlesSupported, " +
                "sampleIssuesCids=$sampleIssuesCids, " +
                "useWebRegistration=$useWebRegistration, " +
                "registrationUrl=$registrationUrl, " +
                "updateAccountUrl=$updateAccountUrl, " +
                "selectBestFrontImage=$selectBestFrontImage, " +
                "hideRegister=$hideRegister, " +
                "passwordRecoveryUrl=$passwordRecoveryUrl, " +
                "webUpdateSubscriptionUrl=$webUpdateSubscriptionUrl, " +
                "newsFeedApi=$homeFeedType, " +
                "autodownloadPromptCount=$autodownloadPromptCount, " +
                "autodownloadPromptDaysDelay=$autodownloadPromptDaysDelay, " +
                "isFreeApp=$isFreeApp, " +
                "skipLibraryHubPage=$skipLibraryHubPage, " +
                "onlineViewParams=$onlineViewParams, " +
                "manageDevicesUrl=$manageDevicesUrl, " +
                "showFreeIconOnboarding=$showFreeIconOnboarding, " +
                "checkDownloadLicense=$checkDownloadLicense, " +
                "showGdprConsentBanner=$showGdprConsentBanner, " +
                "isPopupArticleView=$isPopupArticleView, " +
                "isNavBarConfigExists=$isNavBarConfigExists, " +
                "pianoClientId=$pianoClientId, " +
                "pianoClientBaseUrl=$pianoClientBaseUrl, " +
                "brazeApiKey=$brazeApiKey, " +
                "gigyaApiKey=$gigyaApiKey, " +
                "comscorePublisherId=$comscorePublisherId, " +
                "gigyaScreenSet=$gigyaScreenSet, " +
                "gigyaStartScreen=$gigyaStartScreen, " +
                "publicationDetailsSupplementsSort=$publicationDetailsSupplementsSort, " +
                "homeToolbarType=$homeToolbarType, " +
                "homeLayoutMode=$homeLayoutMode, " +
                "scaleFeaturedThumbnailHeightToPageHeight=$scaleFeaturedThumbnailHeightToPageHeight" +
                ")"
        }
    }

    /**
     * String codes stored in publication_details_supplements_sort. Matching is exact and
     * case-sensitive.
     */
    enum class SortOrder(val value: String) {
        Date("date"),
        Privilege("privilege"),
        Default("default");

        companion object {
            /**
             * first throws NoSuchElementException when nothing matches, and the catch turns that
             * into Privilege, which is also the OemBuildParams default. So "date" gives Date,
             * while "Date" or "newest" gives Privilege.
             */
            fun fromValue(value: String): SortOrder {
                return try {
                    SortOrder.values().first { it.value == value }
                } catch (exception: Exception) {
                    Privilege
                }
            }
        }
    }

    enum class ToolbarMode(val value: String) {
        Sticky("sticky"),
        Fixed("fixed");

        companion object {
            /**
             * Exact match on the home_toolbar_type text. Anything else, including "FIXED" in
             * capitals, becomes Sticky, which is also the field's default.
             */
            fun fromValue(value: String): ToolbarMode {
                return try {
                    ToolbarMode.values().first { it.value == value }
                } catch (exception: Exception) {
                    Sticky
                }
            }
        }
    }

    enum class HomeLayoutMode(val value: String) {
        PUBLICATIONS_AND_RSS("publications_and_rss"),
        RSS_ONLY("rss_only");

        companion object {
            /**
             * "rss_only" gives RSS_ONLY. Any other text, including a different letter case, falls
             * back to PUBLICATIONS_AND_RSS.
             */
            fun fromValue(value: String): HomeLayoutMode {
                return try {
                    HomeLayoutMode.values().first { it.value == value }
                } catch (exception: Exception) {
                    PUBLICATIONS_AND_RSS
                }
            }
        }
    }

    /**
     * Integer codes of the news_feed_api resource. Unknown (-1) also serves as the marker that
     * makes init infer the feed type from the collection and channel ids.
     */
    enum class NewsFeedApi(val value: Int) {
        Unknown(-1),
        None(0),
        HomeFeed(1),
        PublicationsRSSFeed(2),
        Channel(3),
        Bookmarks(4);

        companion object {
            /**
             * Any code outside -1..4 maps to Unknown: 9 gives Unknown, which triggers the
             * inference in init, while 0 gives None and skips it.
             */
            fun fromValue(value: Int) = values().firstOrNull { it.value == value } ?: Unknown
        }
    }

    /**
     * Unlike the other enums, the resource stores the position of the constant: "0" is More, "1"
     * is About and "2" is Unknown. Reordering these constants changes what existing resource
     * values mean.
     */
    enum class OnlineViewLocation{
        More,
        About,
        Unknown;

        companion object {
            /**
             * Both failure paths end at Unknown. "about" fails toInt with a NumberFormatException,
             * and "5" or "-1" fail the array index.
             */
            fun fromValue(value: String): OnlineViewLocation {
                return try {
                    values()[value.toInt()]
                } catch (exception: Exception) {
                    Unknown
                }
            }
        }
    }

    /**
     * Target text, title and placement of the online view entry. Init builds it through
     * buildOnlineViewParams. The OemBuildParams default uses empty texts and Unknown.
     */
    data class OnlineViewParams(
        var onlineViewUrl: String,
        var onlineViewTitle: String,
        var location: OnlineViewLocation
    ) {
        override fun toString(): String {
            return "OnlineViewParams(" +
                    "onlineViewUrl=$onlineViewUrl, " +
                    "onlineViewTitle=$onlineViewTitle, " +
                    "location=$location)"
        }
    }

    /**
     * Three variant numbers, all vals, so they keep whatever init passes for the life of this
     * AppConfig.
     */
    data class ExperimentSettings(
        val signInTextsVariant: Int = 0,
        val onboardingBannerTextsVariant: Int = 0,
        val publicationDetailsSubscribeButtonText: Int = 0
    ) {
        override fun toString(): String {
            return "ExperimentSettings(" +
                    "signInTextsVariant=$signInTextsVariant, " +
                    "onboardingBannerTextsVariant=$onboardingBannerTextsVariant, " +
                    "publicationDetailsSubscribeButtonText=$publicationDetailsSubscribeButtonText)"
        }
    }

    /**
     * Holds pubhub_banners_order as raw resource text. Nothing here splits or checks it.
     */
    data class PublicationsHubBannersSettings(
        var publicationsHubBannersOrder: String
    ) {
        override fun toString() = "PublicationsHubBannersSettings(" +
                "publicationsHubBannersOrder=$publicationsHubBannersOrder)"
    }

    /**
     * Two flags read from boolean resources near the end of init. There is no custom toString, so
     * the generated one lists both fields.
     */
    data class NotificationSettings(
        val isSilenced: Boolean,
        val isSuppressed: Boolean
    )

    data class DownloadSettings(
        val isDownloadPromptDisabled: Boolean
    )

    data class AdvertisementSettings(
        var isAdvertisementDisplayEnabled: Boolean = false
    ) {
        override fun toString() = "AdvertisementSettings(" +
                "isAdvertisementDisplayEnabled=$isAdvertisementDisplayEnabled)"
    }

    // Fields and methods of AppConfig class

    private var locale: Locale? = null

    /**
     * Read once at construction. A later locale change through setLocale does not refresh it.
     */
    val appName = context.getString(R.string.app_name)
    /**
     * Each of these is assigned exactly once in init, in an order that differs from this list. The
     * references are fixed, but most holders expose var properties, so a change made through one
     * reader is seen by every other user of this AppConfig.
     */
    val appBuild: AppBuild
    val appMode: AppMode
    val sdkModeOptions: SdkModeOptions
    val navigationOptions: NavigationOptions
    val featureFlags: FeatureFlags
    val settingsOptions: SettingsOptions
    val analyticsSettings: AnalyticsSettings
    val catalogSettings: CatalogSettings
    val aboutInfoSettings: AboutInfoSettings

    val readingSettings: ReadingSettings
    val oemBuildParams: OemBuildParams
    val onboardingSettings: OnboardingSettings
    val experimentSettings: ExperimentSettings
    val publicationsHubBannersSettings: PublicationsHubBannersSettings
    val advertisementSettings: AdvertisementSettings
    val downloadSettings: DownloadSettings
    val notificationSettings: NotificationSettings

    /** The purchase-date notice when a recent issue is ordered again; no build resource turns it on. */
    data class Reminders(var isEnabled: Boolean = false)
    /**
     * Created with isEnabled false when this declaration runs, which is before the init block.
     * Nothing in this class changes it afterwards.
     */
    val reminders = Reminders()

    /** The native text flow keeps the system typeface unless a build turns the bundled font on. */
    data class FontSettings(@get:JvmName("useSystemFont") var useSystemFont: Boolean = true)
    val fontSettings = FontSettings()

    /**
     * Steps run top to bottom, and several read results built earlier. appMode must come before
     * featureFlags; featureFlags before navigationOptions and oemBuildParams; and oemBuildParams
     * before the homeFeedType fallback and onboardingSettings. Moving a block above the values it
     * reads breaks that chain.
     */
    init {
        /**
         * Runs first and writes process-wide ReadingBatch fields. It needs only context, which is
         * already set as a constructor property at this point.
         */
        initTrackingIds()

        /**
         * Computed once and reused by isGooglePlayEnabled, isOpinionTrends and
         * isHotSpotMapEnabled. Any result other than SUCCESS, such as an update being required,
         * counts as no Play services, and the answer is not checked again later.
         */
        val isPlayUser = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

        // App build
        appBuild = AppBuild.fromContext(context)

        // App mode
        appMode = AppMode(
            isSmartEdition = context.resources.getBoolean(R.bool.smart_edition),
            isInstantApp = InstantApps.isInstantApp(context),
            isOfflineMode = context.resources.getBoolean(R.bool.offline_only_mode),
            isSdkMode = context.resources.getBoolean(R.bool.sdk_mode),
            isSdkSimplifiedMode = context.resources.getBoolean(R.bool.sdk_mode_simplified),
            isHomeHiddenForHorizontalOrientation = context.resources.getBoolean(R.bool.home_hidden_for_horizontal_orientation)
        )

        // SDK mode options
        sdkModeOptions = SdkModeOptions(
            context.resources.getBoolean(R.bool.show_forced_login_required),
            context.resources.getBoolean(R.bool.show_build_suggest_pr_installation),
            context.resources.getBoolean(R.bool.show_exit_in_drawer),
            context.resources.getBoolean(R.bool.show_home_in_drawer),
            context.resources.getBoolean(R.bool.show_library_in_drawer),
            context.resources.getBoolean(R.bool.show_my_library_in_drawer),
            context.resources.getBoolean(R.bool.show_accounts_in_drawer),
            context.resources.getBoolean(R.bool.show_settings_in_drawer),
            context.resources.getBoolean(R.bool.show_bookmarks_in_drawer),
            context.getString(R.string.sdk_exit_button_text),
            authType = AuthType.fromValue(Integer.parseInt(context.getString(R.string.sdk_auth_type)))
        )

        /**
         * Most flags use String.toBoolean, which is true only for "true" in any letter case; "1"
         * or "yes" give false. isSmartFlowEnabled needs both sface_enabled and smart_flow_enabled,
         * while isOpinionEnabled reads smart_flow_enabled together with the drawer switch but
         * without sface_enabled. For isNewsfeedEnabled, newsfeed_enabled "true" with
         * newsfeed_on_phone_enabled false gives false at screenSize 2 and true at screenSize 3,
         * unless offline mode is on. The two auto-translation numbers use toInt and throw on
         * non-numeric text.
         */
        featureFlags = FeatureFlags(
            isSmartFlowEnabled = context.resources.getBoolean(R.bool.sface_enabled)
                    && context.getString(R.string.smart_flow_enabled).toBoolean(),
            isInterestSearchEnabled = context.getString(R.string.interest_search_enabled).toBoolean(),
            isArticleSearchV2Enabled = context.getString(R.string.article_search_v2_enabled).toBoolean(),
            isSmartSearchEnabled = context.getString(R.string.smart_search_enabled).toBoolean()
                    && !appMode.isOfflineMode,
            isNewsfeedEnabled = context.getString(R.string.newsfeed_enabled).toBoolean()
                    && (context.resources.getBoolean(R.bool.newsfeed_on_phone_enabled)
                        || DisplayUtils.screenSize >= 3)
                    && !appMode.isOfflineMode,
            isBookmarksEnabled = context.getString(R.string.bookmarks_enabled).toBoolean()
                    && !appMode.isOfflineMode
                    && !appMode.isSdkSimplifiedMode,
            isBookmarksDialogEnabled = context.getString(R.string.bookmarks_dialog_enabled).toBoolean(),
            isBookmarksPageSetsEnabled = context.getString(R.string.bookmarks_page_sets_enabled).toBoolean(),
            isOpinionEnabled = context.getString(R.string.smart_flow_enabled).toBoolean()
                    && context.resources.getBoolean(R.bool.show_opinion_trends_in_drawer)
                    && !appMode.isOfflineMode,
            isGooglePlayEnabled = context.getString(R.string.google_play_enabled).toBoolean() && isPlayUser,
            isUserChannelEnabled = context.getString(R.string.user_channel_enabled).toBoolean()
                    && !appMode.isOfflineMode,
            isHideSharing = context.getString(R.string.hide_sharing).toBoolean()
                    || appMode.isSdkSimplifiedMode,
            isVoteEnabled = context.getString(R.string.vote_enabled).toBoolean(),
            isCommentsEnabled = context.getString(R.string.comments_enabled).toBoolean()
                    && !appMode.isSdkSimplifiedMode,
            isHotspotsEnable = context.getString(R.string.hotspots_enabled).toBoolean(),
            isBeaconsEnabled = context.getString(R.string.beacons_enabled).toBoolean(),
            isTranslateEnabled = context.getString(R.string.translate_enabled).toBoolean(),
            isSocialSigninEnabled = context.getString(R.string.social_signin_enabled).toBoolean(),
            isPianoSigninEnabled = context.getString(R.string.piano_signin_enabled).toBoolean(),
            isGigyaEnabled = context.getString(R.string.gigya_enabled).toBoolean(),
            isFavouriteEnabled = context.getString(R.string.favourite_enabled).toBoolean()
                    && !appMode.isSdkSimplifiedMode,
            screenshotDisabledCids = context.getString(R.string.screenshot_disabled_cid).split(",")
                .map { it.trim().lowercase(Locale.US) },
            isHideRegister = context.getString(R.string.hide_register).toBoolean(),
            isShowCustomerSupport = context.getString(R.string.show_customer_support).toBoolean(),
            isThemeSwitchingEnabled = context.getString(R.string.theme_switching_enabled).toBoolean(),
            useSystemRateUs = context.getString(R.string.use_system_rate_us).toBoolean(),
            hyphenationDisabled = context.getString(R.string.hyphenation_disabled).toBoolean(),
            autoTranslationFlows = context.getString(R.string.auto_translation_flows).toInt(),
            autoTranslationLimit = context.getString(R.string.auto_translation_pairs_limit).toInt(),
            showIssuesAutoCleanupOption = context.getString(R.string.show_issues_auto_cleanup_option).toBoolean(),
            isIapAllowed = context.getString(R.string.iap_allowed).toBoolean(),
            rateUsPromptDisabled = context.getString(R.string.rate_us_prompt_disabled).toBoolean(),
            enableDirectPayment = context.getString(R.string.enable_direct_payment).toBoolean(),
            googlePlayIapEnabled = context.getString(R.string.google_play_iap_enabled).toBoolean(),
            isFullTextPreview = context.getString(R.string.full_text_preview).toBoolean(),
            isFillCountries = context.resources.getBoolean(R.bool.fill_countries),
            isAlternativeSearchHint = context.resources.getBoolean(R.bool.alternative_search_hint)
        )

        /**
         * isOpinionTrends reads featureFlags.isSmartFlowEnabled, so it also depends on
         * sface_enabled, and it needs both drawer booleans, online mode and Play services.
         * isHotSpotMapEnabled reflects SDK mode as read at this moment. isSettingsToolbarEnabled
         * and isCatalogEnabled take their resources unchanged.
         */
        navigationOptions = NavigationOptions(
            isHelpEnabled = !appMode.isOfflineMode
                    && context.getString(R.string.help_enabled).toBoolean(),
            isOpinionTrends = featureFlags.isSmartFlowEnabled
                    && context.resources.getBoolean(R.bool.show_opinion_trends_in_drawer)
                    && context.resources.getBoolean(R.bool.show_trends_in_drawer)
                    && !appMode.isOfflineMode
                    && isPlayUser,
            isHotSpotMapEnabled = context.getString(R.string.hot_spot_map_enabled).toBoolean()
                    && !appMode.isSdkMode
                    && !appMode.isOfflineMode
                    && isPlayUser,
            isSettingsToolbarEnabled = context.resources.getBoolean(R.bool.settings_toolbar_enable),
            isCatalogEnabled = context.resources.getString(R.string.catalog_enabled).toBoolean()
        )

        /**
         * Arguments are positional and follow CatalogSettings' parameter order. updateInterval is
         * fixed in code, not read from resources: 15 * 60 * 1000 = 900000 for partner store builds
         * and 24 * 60 * 60 * 1000 = 86400000 otherwise, which is fifteen minutes and one day when
         * read as milliseconds. The Integer.parseInt calls throw NumberFormatException on
         * non-numeric text and end construction. order_duration_threshold is read as a typed
         * integer resource instead.
         */
        catalogSettings = CatalogSettings(
            Integer.parseInt(context.getString(R.string.default_app_panel)),
            context.resources.getBoolean(R.bool.books_show_section),
            context.resources.getBoolean(R.bool.use_publication_details_as_order_view),
            context.getString(R.string.present_issue_as_exemplar).toBoolean(),
            context.getString(R.string.non_contextual_search_enabled).toBoolean(),
            context.resources.getString(R.string.issue_open_order_if_not_downloaded).toBoolean(),
            context.resources.getString(R.string.issue_open_order_allow_direct_open).toBoolean(),
            if (appBuild.isPartnerStoreBuild) 15 * 60 * 1000 else 24 * 60 * 60 * 1000,
            Integer.parseInt(context.getString(R.string.issue_balance_alert)),
            context.getString(R.string.priv_sort_cids),
            context.resources.getBoolean(R.bool.show_trial_alert),
            Integer.parseInt(context.resources.getString(R.string.books_reset_interval)),
            context.resources.getBoolean(R.bool.catalog_opted_out),
            context.resources.getBoolean(R.bool.custom_categories_enabled),
            context.resources.getBoolean(R.bool.compact_publications_header),
            context.resources.getBoolean(R.bool.empty_search_query_ignored),
            context.resources.getBoolean(R.bool.refresh_publications_on_show),
            context.resources.getInteger(R.integer.order_duration_threshold),
            context.resources.getBoolean(R.bool.hide_supplements)
        )

        /**
         * autoCleanupDefault is the only number parsed here, and it throws on non-numeric text.
         * The two feedback contacts are stored as given and are never null.
         */
        settingsOptions = SettingsOptions(
            isInfoEnabled = context.getString(R.string.settings_info_enabled).toBoolean(),
            isTipsEnabled = context.getString(R.string.settings_tips_enabled).toBoolean(),
            isDataStoragePathEnabled = context.getString(R.string.settings_data_storage_path_enabled).toBoolean(),
            isBackgroundUpdatesEnabled = context.getString(R.string.settings_background_updates_enabled).toBoolean(),
            isSmartZoomEnabled = context.getString(R.string.settings_smart_zoom_enabled).toBoolean(),
            isFullscreenEnabled = context.getString(R.string.settings_fullscreen_enabled).toBoolean(),
            isFullscreenHighlightsEnabled = context.getString(R.string.settings_fullscreen_highlights_enabled)
                .toBoolean(),
            isPostponeSleepEnabled = context.getString(R.string.settings_postpone_sleep_enabled).toBoolean(),
            prefFeedbackEmail = context.getString(R.string.pref_feedback_email),
            prefFeedbackPhoneNumber = context.getString(R.string.pref_feedback_phone_number),
            autoCleanupDefault = Integer.parseInt(context.getString(R.string.settings_autocleanup_default)),
            isAccountManagementEnabled = context.getString(R.string.settings_account_management_enabled)
                .toBoolean(),
            isDeviceAccountManagementEnabled = context.getString(R.string.settings_device_account_management_enabled)
                .toBoolean(),
            isSubscriptionManagementEnabled = context.getString(R.string.settings_subscription_management_enabled)
                .toBoolean(),
            isRadioSupport = context.getString(R.string.settings_radio_support).toBoolean(),
            isLocalTTSAvailable = context.getString(R.string.settings_local_tts_available).toBoolean(),
            isSubscriptionChangeAllowed = context.getString(R.string.settings_subscription_change_allowed)
                .toBoolean(),
            isCreditCardManagementEnabled = context.getString(R.string.settings_credit_card_management_enabled)
                .toBoolean(),
            showTimeLimitedLicenseDialog = context.getString(R.string.show_time_limited_license_dialog).toBoolean()
        )

        /**
         * Passed by position: the boolean first, then the web id text.
         */
        analyticsSettings = AnalyticsSettings(
            context.getString(R.string.enable_google_analytics).toBoolean(),
            context.getString(R.string.google_analytics_web_id)
        )

        /**
         * Seven texts stored unchanged. None of them is checked here for being a well-formed link.
         */
        aboutInfoSettings = AboutInfoSettings(
            facebookUrl = context.getString(R.string.facebook_url),
            twitterUrl = context.getString(R.string.twitter_url),
            instagramUrl = context.getString(R.string.instagram_url),
            youtubeUrl = context.getString(R.string.youtube_url),
            privacyPolicyUrl = context.getString(R.string.privacy_policy_url),
            legalUrl = context.getString(R.string.legal_url),
            fairUsage = context.getString(R.string.fair_usage)
        )

        /**
         * minArticleWidth is read from the min_article_length resource, and bookLocationDivider
         * from book_location_divider, both through Integer.parseInt, which throws on non-numeric
         * text. isNavigationPanelEnabled is forced off in simplified SDK mode.
         * channelFeedArticleAccessMode parses first and then maps: "1" gives RequiresLogin, "9"
         * gives Free, and "x" throws.
         */
        readingSettings = ReadingSettings(
            minArticleWidth = Integer.parseInt(context.getString(R.string.min_article_length)),
            isAddWatermark = context.getString(R.string.add_watermark).toBoolean(),
            watermarkFormat = context.getString(R.string.watermark_format),
            isArticleToolbarPageViewButtonEnabled = context.getString(R.string.article_toolbar_page_view_button_enabled)
                .toBoolean(),
            isArticleToolbarListenButtonEnabled = context.getString(R.string.article_toolbar_listen_button_enabled)
                .toBoolean(),
            isArticleToolbarCopyEnabled = context.getString(R.string.article_toolbar_copy_enabled).toBoolean(),
            isArticleHashsymbolInHashtagEnabled = context.getString(R.string.article_hashsymbol_in_hashtag_enabled)
                .toBoolean(),
            isArticleOnlineShowByLine = context.getString(R.string.article_online_show_by_line).toBoolean(),
            showSimilarArticle = context.resources.getString(R.string.show_similar_article).toBoolean(),
            isNavigationPanelEnabled = context.getString(R.string.navigation_panel_enabled).toBoolean()
                    && !appMode.isSdkSimplifiedMode,
            showBookmarkSection = context.resources.getString(R.string.show_bookmark_section).toBoolean(),
            showLongTapMenuForEmptyArticle = context.resources.getString(R.string.show_long_tap_menu_for_empty_article)
                .toBoolean(),
            openArticleInSeparateViewController = context.resources
                .getBoolean(R.bool.open_article_in_separate_view_controller),
            singleTapZoomDefault = context.getString(R.string.single_tap_zoom_default).toBoolean(),
            showSection = context.resources.getBoolean(R.bool.show_section),
            channelFeedArticleAccessMode = ChannelFeedArticleAccessMode.fromValue(
                Integer.parseInt(
                    context.getString(R.string.channel_feed_article_access_mode)
                )
            ),
            channelFeedArticleAccessModeTrial = context.getString(R.string.channel_feed_article_access_mode_trial)
                .toBoolean(),
            localTTSDefault = context.getString(R.string.local_tts_default).toBoolean(),
            isZoomInOnPageViewSwitchEnabled = context.resources.getString(R.string.zoom_in_on_page_view_switch_enabled)
                .toBoolean(),
            bookLocationDivider = Integer.parseInt(context.resources.getString(R.string.book_location_divider)),
            tipsEnabled = context.resources.getString(R.string.reading_tips_enabled).toBoolean(),
            hasBoundaryPages = context.resources.getBoolean(R.bool.boundary_pages_enabled),
            isCardLayoutEnabled = context.resources.getBoolean(R.bool.card_layout_enabled),
            isPopupActionsEnabled = context.resources.getBoolean(R.bool.popup_actions_enabled),
            isArticlePreloadEnabled = context.resources.getBoolean(R.bool.article_preload_enabled),
            isPageNumbersEnabled = context.resources.getBoolean(R.bool.page_numbers_enabled)
        )

        publicationsHubBannersSettings = PublicationsHubBannersSettings(
            context.getString(R.string.pubhub_banners_order)
        )

        /**
         * sampleIssuesCids gets the same trim-and-lowercase comma split as the screenshot list.
         * hideRegister reads the same hide_register resource as featureFlags.isHideRegister, so
         * the two start out equal. skipLibraryHubPage is forced true whenever
         * featureFlags.isBookmarksEnabled is false. news_feed_api goes through
         * Values.parseIntOrDefault with 0 as the default and then through NewsFeedApi.fromValue,
         * so 1 gives HomeFeed and 7 gives Unknown. gigyaApiKey is read from the gigya_app_id
         * resource.
         */
        oemBuildParams = OemBuildParams(
            publisherChannel = context.getString(R.string.publisher_channel_id),
            publisherPushTopicChannel = context.getString(R.string.publisher_push_topic_id),
            homeCollectionId = context.getString(R.string.home_collection_id),
            homeCollectionName = context.getString(R.string.home_collection_name),
            mandatoryAuthorization = context.getString(R.string.mandatory_authorization).toBoolean(),
            singleTitleMode = context.getString(R.string.single_title_mode).toBoolean(),
            showFreeIcon = context.getString(R.string.show_free_icon).toBoolean(),
            showSplashLogin = context.getString(R.string.show_splash_login).toBoolean(),
            bundlesSupported = context.getString(R.string.bundles_supported).toBoolean(),
            sampleIssuesCids = context.getString(R.string.sample_issues_cids).split(",")
                .map { it.trim().lowercase(Locale.US) },
            useWebRegistration = context.getString(R.string.use_web_registration).toBoolean(),
            registrationUrl = context.getString(R.string.registration_url),
            updateAccountUrl = context.getString(R.string.web_update_account_url),
            selectBestFrontImage = context.getString(R.string.select_best_front_image).toBoolean(),
            hideRegister = context.getString(R.string.hide_register).toBoolean(),
            passwordRecoveryUrl = context.getString(R.string.password_recovery_url),
            webUpdateSubscriptionUrl = context.getString(R.string.web_update_subscription_url),
            homeFeedType = NewsFeedApi.fromValue(
                Values.parseIntOrDefault(context.getString(R.string.news_feed_api), 0)
            ),
            autodownloadPromptCount = Integer.parseInt(context.getString(R.string.autodownload_prompt_count)),
            autodownloadPromptDaysDelay = Integer.parseInt(context.getString(R.string.autodownload_prompt_days_delay)),
            isFreeApp = context.getString(R.string.is_free_app).toBoolean(),
            skipLibraryHubPage = context.getString(R.string.skip_library_hub_page).toBoolean()
                || !featureFlags.isBookmarksEnabled,
            onlineViewParams = buildOnlineViewParams(),
            manageDevicesUrl = context.getString(R.string.manage_devices_url),
            showFreeIconOnboarding = context.getString(R.string.show_free_icon_onboarding).toBoolean(),
            checkDownloadLicense = context.getString(R.string.check_download_license).toBoolean(),
            showGdprConsentBanner = context.getString(R.string.show_gdpr_consent_banner).toBoolean(),
            isPopupArticleView = context.getString(R.string.popup_article_view).toBoolean(),
            isNavBarConfigExists = context.getString(R.string.nav_bar_config_exists).toBoolean(),
            pianoClientId = context.getString(R.string.piano_client_id),
            pianoClientBaseUrl = context.getString(R.string.piano_client_base_url),
            brazeApiKey = context.getString(R.string.braze_api_key),
            gigyaApiKey = context.getString(R.string.gigya_app_id),
            comscorePublisherId = context.getString(R.string.comscore_publisher_id),
            gigyaScreenSet = context.getString(R.string.gigya_screen_set),
            gigyaStartScreen = context.getString(R.string.gigya_start_screen),
            publicationDetailsSupplementsSort = SortOrder.fromValue(
                context.getString(R.string.publication_details_supplements_sort)
            ),
            homeToolbarType = ToolbarMode.fromValue(context.getString(R.string.home_toolbar_type)),
            homeLayoutMode = HomeLayoutMode.fromValue(context.getString(R.string.home_layout_mode)),
            scaleFeaturedThumbnailHeightToPageHeight = context
                .getString(R.string.scale_featured_thumbnail_height_to_page_height).toBoolean()
        )

        /**
         * Only an Unknown code is replaced; an explicit 0 stays None even when ids are present.
         * For example, code 7 with homeCollectionId "c1" and publisherChannel "p1" gives
         * Bookmarks, because the collection id is checked first. Code 7 with only "p1" gives
         * Channel.
         */
        if (oemBuildParams.homeFeedType == NewsFeedApi.Unknown) {
            oemBuildParams.homeFeedType = when {
                oemBuildParams.homeCollectionId.isNotEmpty() -> NewsFeedApi.Bookmarks
                oemBuildParams.publisherChannel.isNotEmpty() -> NewsFeedApi.Channel
                else -> NewsFeedApi.None
            }
        }

        /**
         * Onboarding is off whenever singleTitleMode is on. The placeholder lists are split on
         * commas without trimming, unlike the cid lists above, so "a, b" gives "a" and " b".
         */
        onboardingSettings = OnboardingSettings(
            isOnboardingSupported =
            context.getString(R.string.onboarding_supported).toBoolean() && !oemBuildParams.singleTitleMode,
            interestPlaceholdersOrder = context.getString(R.string.onboarding_interest_placeholders_order).split(","),
            publicationPlaceholdersOrder = context.getString(R.string.onboarding_publication_placeholders_order)
                .split(",")
        )

        /**
         * All three variants are fixed at 0 in code, and no resource is read.
         */
        experimentSettings = ExperimentSettings(
            0,
            0,
            0
        )

        advertisementSettings = AdvertisementSettings(
            context.getString(R.string.advertisement_display_enabled).toBoolean()
        )

        downloadSettings = DownloadSettings(
            context.resources.getBoolean(R.bool.download_prompt_disabled)
        )

        /**
         * Positional: silenced first, then suppressed, matching the field order of
         * NotificationSettings.
         */
        notificationSettings = NotificationSettings(
            context.resources.getBoolean(R.bool.notifications_silenced),
            context.resources.getBoolean(R.bool.notifications_suppressed)
        )

        applyLocale()
    }

    // Various methods of AppConfig class

    private fun buildOnlineViewParams() = OnlineViewParams(
        context.getString(R.string.online_url),
        context.getString(R.string.online_button_title),
        OnlineViewLocation.fromValue(context.getString(R.string.onlineview_location))
    )

    /**
     * Does nothing while locale is null. Otherwise it sets the JVM default Locale for the whole
     * process and pushes a fresh Configuration carrying that locale into this context's resources,
     * so later string lookups through them use it. Values already copied into the holders keep
     * their earlier text.
     */
    private fun applyLocale() {
        locale?.let {
            Locale.setDefault(it)
            val configuration = Configuration()
            configuration.locale = it
            context.resources
                .updateConfiguration(configuration, null)
        }
    }

    /**
     * Splits only at the first hyphen. "en-GB" gives language "en" and country "GB", and "pt"
     * gives a language alone. "zh-Hant-TW" gives country "Hant-TW". "-GB" has its hyphen at index
     * 0, so the whole text becomes the language. The new locale is applied at once.
     */
    fun setLocale(localeString: String) {
        // An empty argument only clears the stored locale. applyLocale then does nothing, so the
        // default Locale and the resources keep whatever was applied last.
        if (TextUtils.isEmpty(localeString)) {
            locale = null
        } else {
            var p = localeString.indexOf("-")
            locale = if (p > 0){
                val language = localeString.substring(0, p)
                // Steps past the hyphen so that the country text does not include it.
                p++
                val country = localeString.substring(p)
                Locale(language, country)
            }else{
                Locale(localeString)
            }
        }

        applyLocale()
    }

    /**
     * Public, and also called first in init. Every call creates a new ClientInfoProvider and
     * overwrites the four shared ReadingBatch fields, so every AppConfig in the process sees the
     * values written most recently.
     */
    fun initTrackingIds() {
        val clientInfo = ClientInfoProvider(context)
        ReadingBatch.deviceInfo = clientInfo.getDeviceInfo()
        ReadingBatch.osInfo = clientInfo.getOsInfo()
        ReadingBatch.applicationInfo = clientInfo.getAppInfo()
        ReadingBatch.sessionInfo = clientInfo.getClientId()
    }

    /**
     * databaseName belongs to the class, not to an instance. Reading it before initDatabaseName
     * has run throws UninitializedPropertyAccessException, and the constructor does not call
     * initDatabaseName.
     */
    companion object {
        lateinit var databaseName: String

        /**
         * Smart edition builds take the third dot-separated part of the package name, so
         * "com.example.reader" gives "reader". With two or fewer parts the first part is used, so
         * "com.example" gives "com". Other builds always use the fixed name below. smart_edition
         * is read from resources here because a companion function has no instance and therefore
         * no appMode.
         */
        fun initDatabaseName(context: Context) {
            val packageName = context.packageName
            val split = packageName.split(".")

            val isSmartEditionBuild = context.resources.getBoolean(R.bool.smart_edition)
            if (isSmartEditionBuild && split.size > 2) {
                databaseName = split[2]
            } else {
                databaseName = if (isSmartEditionBuild) {
                    split.first()
                } else {
                    "PressReader"
                }
            }
        }
    }

    /**
     * Read from the resource on every call, like isWebRegistrationEnabled.
     */
    fun isWebContentBannerEnabled(): Boolean {
        return context.resources.getBoolean(R.bool.web_content_banner_enabled)
    }

    /**
     * oemBuildParams.useWebRegistration is copied once from use_web_registration. This method
     * instead reads the separate web_registration_enabled resource on each call and parses it with
     * toBoolean.
     */
    fun isWebRegistrationEnabled(): Boolean {
        return context.getString(R.string.web_registration_enabled).toBoolean()
    }

    /**
     * Depends on the catalog switch, not on navigationOptions.isHelpEnabled. With the catalog off
     * the result is false. With the catalog on, it is true outside SDK mode, and in SDK mode it
     * follows sdkModeOptions.showCatalogButton. appMode.isSdkMode is read on each call, so a later
     * change to it takes effect here.
     */
    fun isHelpAvailable(): Boolean {
        return navigationOptions.isCatalogEnabled
                && (!appMode.isSdkMode || sdkModeOptions.showCatalogButton)
    }

}
