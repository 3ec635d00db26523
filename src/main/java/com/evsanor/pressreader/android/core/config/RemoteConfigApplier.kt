/*
 * Copies remote configuration values into the app's in-memory AppConfig each time the cache
 * publishes a new key/value map. subscribe registers on the cache's config subject, and every
 * emitted Map<String, String> goes through applyAll. applyAll hands the same map to one apply
 * method per AppConfig section and finishes with applyDerivedSettings. Each apply method looks
 * keys up one at a time and writes only those present, so a key missing from a later map leaves
 * the earlier value in place. Booleans and integers are parsed with the field's current value
 * passed as the default, strings are stored as given, and a few list keys are split on commas.
 */
package com.evsanor.pressreader.android.core.config

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.evsanor.pressreader.android.util.Values
import java.util.Locale

/**
 * Holds the AppConfig that every apply method writes into, the Context used only for the Play
 * services check, and the RemoteConfigCache whose subject supplies the maps. The class keeps no
 * state of its own between emissions: whatever one map wrote stays in appConfiguration until a
 * later map, or the derived rules, overwrite it.
 */
class RemoteConfigApplier(
    private val context: Context,
    private val appConfiguration: AppConfig,
    private val repo: RemoteConfigCache
) {

    private fun applyBaseConfig(base: AppConfig, m: Map<String, String>) {
    }

    /**
     * Sets the navigation menu switches on the NavigationOptions section. Each key is optional;
     * when it is present, its text goes to parseBooleanOrDefault with the switch's current value
     * as the default argument, so nothing here resets a switch that the map does not mention.
     */
    private fun applyMenuToggles(options: AppConfig.NavigationOptions, m: Map<String, String>) {
        m["hotspot_map_enable"]?.let {
            options.isHotSpotMapEnabled = Values.parseBooleanOrDefault(it, options.isHotSpotMapEnabled)
        }
        m["settings_catalog_enable"]?.let {
            options.isCatalogEnabled = Values.parseBooleanOrDefault(it, options.isCatalogEnabled)
        }
        m["is_help_enabled"]?.let {
            options.isHelpEnabled = Values.parseBooleanOrDefault(it, options.isHelpEnabled)
        }
        m["is_opiniontrends_enabled"]?.let {
            options.isOpinionTrends = Values.parseBooleanOrDefault(it, options.isOpinionTrends)
        }
        m["is_settings_toolbar_enabled"]?.let {
            options.isSettingsToolbarEnabled = Values.parseBooleanOrDefault(it, options.isSettingsToolbarEnabled)
        }
    }

    /**
     * Applies the largest group of remote switches to featureFlags. In applyAll this runs before
     * applyHomeSettings, so skip_library_hub_page there reads the is_bookmarks_enabled value from
     * the same map. It also runs before applyDerivedSettings, which may still overwrite
     * isGooglePlayEnabled, isHideSharing, isBookmarksEnabled, isFavouriteEnabled and
     * isCommentsEnabled after these assignments.
     */
    private fun applyFeatureToggles(featureSettings: AppConfig.FeatureFlags, m: Map<String, String>) {
        m["enable_google_play"]?.let {
            featureSettings.isGooglePlayEnabled = Values.parseBooleanOrDefault(it, featureSettings.isGooglePlayEnabled)
        }
        m["hotspots_enable"]?.let {
            featureSettings.isHotspotsEnable = Values.parseBooleanOrDefault(it, featureSettings.isHotspotsEnable)
        }
        m["favourites_enabled"]?.let {
            featureSettings.isFavouriteEnabled = Values.parseBooleanOrDefault(it, featureSettings.isFavouriteEnabled)
        }
        m["hide_sharing"]?.let {
            featureSettings.isHideSharing = Values.parseBooleanOrDefault(it, featureSettings.isHideSharing)
        }
        m["vote_enabled"]?.let {
            featureSettings.isVoteEnabled = Values.parseBooleanOrDefault(it, featureSettings.isVoteEnabled)
        }
        m["comments_enabled"]?.let {
            featureSettings.isCommentsEnabled = Values.parseBooleanOrDefault(it, featureSettings.isCommentsEnabled)
        }
        m["translate_enabled"]?.let {
            featureSettings.isTranslateEnabled = Values.parseBooleanOrDefault(it, featureSettings.isTranslateEnabled)
        }
        m["beacons_enabled"]?.let {
            featureSettings.isBeaconsEnabled = Values.parseBooleanOrDefault(it, featureSettings.isBeaconsEnabled)
        }
        m["screenshot_disabled_cid"]?.let {
            // Each comma-separated entry is trimmed and lowercased with Locale.US, so the result
            // does not depend on the device language's case rules. For example, " AB12, Cd34"
            // becomes ["ab12", "cd34"]. An empty value still yields one empty entry, and a
            // trailing comma adds an empty entry at the end.
            featureSettings.screenshotDisabledCids = it.split(",").map { s -> s.trim().lowercase(Locale.US) }
        }
        m["rate_us_disable"]?.let {
            featureSettings.rateUsPromptDisabled = Values.parseBooleanOrDefault(it, featureSettings.rateUsPromptDisabled)
        }
        m["hide_register"]?.let {
            featureSettings.isHideRegister = Values.parseBooleanOrDefault(it, featureSettings.isHideRegister)
        }
        m["pref_feedback_show_support"]?.let {
            featureSettings.isShowCustomerSupport = Values.parseBooleanOrDefault(it, featureSettings.isShowCustomerSupport)
        }
        m["theme_switching_enabled"]?.let {
            featureSettings.isThemeSwitchingEnabled = Values.parseBooleanOrDefault(it, featureSettings.isThemeSwitchingEnabled)
        }
        m["smart_flow_enabled"]?.let {
            featureSettings.isSmartFlowEnabled = Values.parseBooleanOrDefault(it, featureSettings.isSmartFlowEnabled)
        }
        m["is_interest_search_enabled"]?.let {
            featureSettings.isInterestSearchEnabled = Values.parseBooleanOrDefault(it, featureSettings.isInterestSearchEnabled)
        }
        m["is_article_search_v2_enabled"]?.let {
            featureSettings.isArticleSearchV2Enabled = Values.parseBooleanOrDefault(it, featureSettings.isArticleSearchV2Enabled)
        }
        m["smart_search_enabled"]?.let {
            featureSettings.isSmartSearchEnabled = Values.parseBooleanOrDefault(it, featureSettings.isSmartSearchEnabled)
        }
        m["newsfeed_enabled"]?.let {
            featureSettings.isNewsfeedEnabled = Values.parseBooleanOrDefault(it, featureSettings.isNewsfeedEnabled)
        }
        m["is_bookmarks_enabled"]?.let {
            featureSettings.isBookmarksEnabled = Values.parseBooleanOrDefault(it, featureSettings.isBookmarksEnabled)
        }
        m["is_bookmarks_dialog"]?.let {
            featureSettings.isBookmarksDialogEnabled = Values.parseBooleanOrDefault(it, featureSettings.isBookmarksDialogEnabled)
        }
        m["is_bookmarks_pageset"]?.let {
            featureSettings.isBookmarksPageSetsEnabled = Values.parseBooleanOrDefault(it, featureSettings.isBookmarksPageSetsEnabled)
        }
        m["is_opinion"]?.let {
            featureSettings.isOpinionEnabled = Values.parseBooleanOrDefault(it, featureSettings.isOpinionEnabled)
        }
        m["is_userchannel"]?.let {
            featureSettings.isUserChannelEnabled = Values.parseBooleanOrDefault(it, featureSettings.isUserChannelEnabled)
        }
        m["is_social_signin"]?.let {
            featureSettings.isSocialSigninEnabled = Values.parseBooleanOrDefault(it, featureSettings.isSocialSigninEnabled)
        }
        m["is_piano_signin"]?.let {
            featureSettings.isPianoSigninEnabled = Values.parseBooleanOrDefault(it, featureSettings.isPianoSigninEnabled)
        }
        // The listen_enabled key drives isRadioSupported in this section. The separate
        // radio_support key sets SettingsOptions.isRadioSupport in applySettingsScreen, so the two
        // fields can end up with different values.
        m["listen_enabled"]?.let {
            featureSettings.isRadioSupported = Values.parseBooleanOrDefault(it, featureSettings.isRadioSupported)
        }
        m["new_paymentflow"]?.let {
            featureSettings.isNewPaymentFlowEnabled = Values.parseBooleanOrDefault(it, featureSettings.isNewPaymentFlowEnabled)
        }
        m["use_system_rateus"]?.let {
            featureSettings.useSystemRateUs = Values.parseBooleanOrDefault(it, featureSettings.useSystemRateUs)
        }
        m["enable_direct_payment"]?.let {
            featureSettings.enableDirectPayment = Values.parseBooleanOrDefault(it, featureSettings.enableDirectPayment)
        }
        m["hyphenation_disabled"]?.let {
            featureSettings.hyphenationDisabled = Values.parseBooleanOrDefault(it, featureSettings.hyphenationDisabled)
        }
        m["auto_translation_flows"]?.let {
            // Both auto-translation keys are integers parsed with the current value as the
            // default. A text such as "2.5" is not a whole number and goes through the same call.
            featureSettings.autoTranslationFlows = Values.parseIntOrDefault(it, featureSettings.autoTranslationFlows)
        }
        m["auto_translation_pairs_limit"]?.let {
            featureSettings.autoTranslationLimit = Values.parseIntOrDefault(it, featureSettings.autoTranslationLimit)
        }
        m["show_issues_auto_cleanup_option"]?.let {
            featureSettings.showIssuesAutoCleanupOption = Values.parseBooleanOrDefault(it, featureSettings.showIssuesAutoCleanupOption)
        }
        m["is_iap_allowed"]?.let {
            featureSettings.isIapAllowed = Values.parseBooleanOrDefault(it, featureSettings.isIapAllowed)
        }
        m["enable_direct_payment"]?.let {
            featureSettings.enableDirectPayment = Values.parseBooleanOrDefault(it, featureSettings.enableDirectPayment)
        }
        m["google_play_iap_enabled"]?.let {
            featureSettings.googlePlayIapEnabled = Values.parseBooleanOrDefault(it, featureSettings.googlePlayIapEnabled)
        }
        m["gigya_enabled"]?.let {
            featureSettings.isGigyaEnabled = Values.parseBooleanOrDefault(it, featureSettings.isGigyaEnabled)
        }
    }

    /**
     * Applies the Google Analytics switch and web id to analyticsSettings. Only these two keys are
     * read.
     */
    private fun applyAnalytics(analytics: AppConfig.AnalyticsSettings, m: Map<String, String>) {
        m["enable_google_analytics"]?.let {
            analytics.isEnableGoogleAnalytics = Values.parseBooleanOrDefault(it, analytics.isEnableGoogleAnalytics)
        }
        m["enable_google_analytics_web_id"]?.let {
            // The web id is stored exactly as received, with no trimming. A present but empty
            // value replaces any earlier id with an empty string.
            analytics.googleAnalyticsWebId = it
        }
    }

    /**
     * Applies onboarding keys. onboarding_supported can be forced back to false by
     * applyDerivedSettings, which runs after this in applyAll whenever singleTitleMode is on.
     */
    private fun applyOnboarding(onboarding: AppConfig.OnboardingSettings, m: Map<String, String>) {
        m["onboarding_supported"]?.let {
            onboarding.isOnboardingSupported = Values.parseBooleanOrDefault(it, onboarding.isOnboardingSupported)
        }
        m["onboarding_interest_placeholders_order"]?.let {
            // Unlike the cid lists, these placeholder orders are split on commas without trimming
            // or lowercasing. For example, "a, b" becomes ["a", " b"] with the leading space kept,
            // and an empty value becomes a list holding one empty string.
            onboarding.interestPlaceholdersOrder = it.split(",")
        }
        m["onboarding_publication_placeholders_order"]?.let {
            onboarding.publicationPlaceholdersOrder = it.split(",")
        }
    }

    /**
     * Applies catalog and publication keys to catalogSettings. The keys here mix snake_case and
     * camelCase (defaultAppPanel), and map lookups match a key exactly, including its case.
     */
    private fun applyPublicationFeatures(catalog: AppConfig.CatalogSettings, m: Map<String, String>) {
        m["present_issue_as_exemplar"]?.let {
            catalog.presentIssueAsExemplar = Values.parseBooleanOrDefault(it, catalog.presentIssueAsExemplar)
        }
        m["non_contextual_search_enabled"]?.let {
            catalog.nonContextualSearchEnabled = Values.parseBooleanOrDefault(it, catalog.nonContextualSearchEnabled)
        }
        m["use_publication_details_order_view"]?.let {
            catalog.usePublicationDetailsAsOrderView = Values.parseBooleanOrDefault(it, catalog.usePublicationDetailsAsOrderView)
        }
        m["books_enabled"]?.let {
            catalog.booksSection = Values.parseBooleanOrDefault(it, catalog.booksSection)
        }
        m["defaultAppPanel"]?.let {
            catalog.defaultAppPanel = Values.parseIntOrDefault(it, catalog.defaultAppPanel)
        }
        m["issue_open_order_if_not_downloaded"]?.let {
            catalog.issueOpenOrderIfNotDownloaded = Values.parseBooleanOrDefault(it, catalog.issueOpenOrderIfNotDownloaded)
        }
        m["issue_open_order_allow_direct_open"]?.let {
            catalog.issueOpenOrderAllowDirectOpen = Values.parseBooleanOrDefault(it, catalog.issueOpenOrderAllowDirectOpen)
        }
        m["issue_balance_alert"]?.let {
            catalog.issueBalanceAlert = Values.parseIntOrDefault(it, catalog.issueBalanceAlert)
        }
        m["priv_sort_cids"]?.let {
            // priv_sort_cids is stored as the raw string. It is not split, trimmed or lowercased
            // here, unlike screenshot_disabled_cid and sample_issues_cids.
            catalog.cidPrivilege = it
        }
        m["show_trial_alert"]?.let {
            catalog.isShowTrialAlert = Values.parseBooleanOrDefault(it, catalog.isShowTrialAlert)
        }
        m["books_reset_interval"]?.let {
            catalog.booksResetInterval = Values.parseIntOrDefault(it, catalog.booksResetInterval)
        }
    }

    /**
     * Reads a single key, advertisement_display_enabled, into advertisementSettings.
     */
    private fun applyAdSettings(ad: AppConfig.AdvertisementSettings, m: Map<String, String>) {
        m["advertisement_display_enabled"]?.let {
            ad.isAdvertisementDisplayEnabled = Values.parseBooleanOrDefault(it, ad.isAdvertisementDisplayEnabled)
        }
    }

    /**
     * Applies reading and article-view keys to readingSettings. isNavigationPanelEnabled set here
     * is forced to false later by applyDerivedSettings when the app is in SDK mode, whatever the
     * map said.
     */
    private fun applyArticleSettings(reading: AppConfig.ReadingSettings, m: Map<String, String>) {
        m["min_article_length"]?.let {
            reading.minArticleWidth = Values.parseIntOrDefault(it, reading.minArticleWidth)
        }
        m["article_toolbar_pageview_button_enable"]?.let {
            reading.isArticleToolbarPageViewButtonEnabled = Values.parseBooleanOrDefault(it, reading.isArticleToolbarPageViewButtonEnabled)
        }
        m["article_toolbar_listen_button_enable"]?.let {
            reading.isArticleToolbarListenButtonEnabled = Values.parseBooleanOrDefault(it, reading.isArticleToolbarListenButtonEnabled)
        }
        m["article_toolbar_copy_enable"]?.let {
            reading.isArticleToolbarCopyEnabled = Values.parseBooleanOrDefault(it, reading.isArticleToolbarCopyEnabled)
        }
        m["article_hashsymbol_in_hashtag_enable"]?.let {
            reading.isArticleHashsymbolInHashtagEnabled = Values.parseBooleanOrDefault(it, reading.isArticleHashsymbolInHashtagEnabled)
        }
        m["article_online_show_byline"]?.let {
            reading.isArticleOnlineShowByLine = Values.parseBooleanOrDefault(it, reading.isArticleOnlineShowByLine)
        }
        m["enable_watermarks"]?.let {
            reading.isAddWatermark = Values.parseBooleanOrDefault(it, reading.isAddWatermark)
        }
        m["settings_single_tap_zoom_default"]?.let {
            reading.singleTapZoomDefault = Values.parseBooleanOrDefault(it, reading.singleTapZoomDefault)
        }
        m["newspaper_navigation_panel_enabled"]?.let {
            reading.isNavigationPanelEnabled = Values.parseBooleanOrDefault(it, reading.isNavigationPanelEnabled)
        }
        m["watermark_format"]?.let {
            // The watermark format string is copied unchanged. This method does not check or
            // expand it.
            reading.watermarkFormat = it
        }
        m["reading_localtts_default"]?.let {
            reading.localTTSDefault = Values.parseBooleanOrDefault(it, reading.localTTSDefault)
        }
        m["add_corner_pagemenu"]?.let {
            reading.addCornerPageMenu = Values.parseBooleanOrDefault(it, reading.addCornerPageMenu)
        }
        m["offline_actions_supported"]?.let {
            reading.isOfflineActionsSupported = Values.parseBooleanOrDefault(it, reading.isOfflineActionsSupported)
        }
        m["show_similar_article"]?.let {
            reading.showSimilarArticle = Values.parseBooleanOrDefault(it, reading.showSimilarArticle)
        }
        m["show_bookmark_section"]?.let {
            reading.showBookmarkSection = Values.parseBooleanOrDefault(it, reading.showBookmarkSection)
        }
        m["show_longtap_for_page"]?.let {
            reading.showLongTapMenuForEmptyArticle = Values.parseBooleanOrDefault(it, reading.showLongTapMenuForEmptyArticle)
        }
        m["open_article_separate_view"]?.let {
            reading.openArticleInSeparateViewController = Values.parseBooleanOrDefault(it, reading.openArticleInSeparateViewController)
        }
        m["channel_feed_article_access_mode"]?.let {
            // This key is parsed with toIntOrNull(), not parseIntOrDefault. A value that is not a
            // whole number, such as "1.5" or "", keeps the current access mode.
            it.toIntOrNull()?.let { v ->
                reading.channelFeedArticleAccessMode = AppConfig.ChannelFeedArticleAccessMode.fromValue(v)
            }
        }
        m["newsfeed_api_enable_trial"]?.let {
            reading.channelFeedArticleAccessModeTrial = Values.parseBooleanOrDefault(it, reading.channelFeedArticleAccessModeTrial)
        }
        m["show_section"]?.let {
            reading.showSection = Values.parseBooleanOrDefault(it, reading.showSection)
        }
        m["pageview_impression_threshold"]?.let {
            reading.pageviewImpressionThreshold = Values.parseIntOrDefault(it, reading.pageviewImpressionThreshold)
        }
        m["settings_zoom_in_on_page_view_switch_enable"]?.let {
            reading.isZoomInOnPageViewSwitchEnabled = Values.parseBooleanOrDefault(it, reading.isZoomInOnPageViewSwitchEnabled)
        }
        m["book_location_divider"]?.let {
            reading.bookLocationDivider = Values.parseIntOrDefault(it, reading.bookLocationDivider)
        }
        m["newspaper_view_tips_enabled"]?.let {
            reading.tipsEnabled = Values.parseBooleanOrDefault(it, reading.tipsEnabled)
        }
    }

    /**
     * Copies the social and legal link keys into aboutInfoSettings as plain strings. No URL check
     * is made, and a present but empty value replaces an earlier link with an empty string.
     */
    private fun applySocialLinks(options: AppConfig.AboutInfoSettings, m: Map<String, String>) {
        m["facebook_url"]?.let {
            options.facebookUrl = it
        }
        m["twitter_url"]?.let {
            options.twitterUrl = it
        }
        m["instagram_url"]?.let {
            options.instagramUrl = it
        }
        m["youtube_url"]?.let {
            options.youtubeUrl = it
        }
        m["privacy_policy_url"]?.let {
            options.privacyPolicyUrl = it
        }
        m["legal_url"]?.let {
            options.legalUrl = it
        }
        m["fair_usage"]?.let {
            options.fairUsage = it
        }
    }

    /**
     * Applies settings-screen keys. The feedback email and phone number are stored verbatim. The
     * remaining keys are booleans or integers parsed with the current value as the default.
     */
    private fun applySettingsScreen(options: AppConfig.SettingsOptions, m: Map<String, String>) {
        m["pref_feedback_email"]?.let {
            options.prefFeedbackEmail = it
        }
        m["pref_feedback_phone_number"]?.let {
            options.prefFeedbackPhoneNumber = it
        }
        m["settings_info_enable"]?.let {
            options.isInfoEnabled = Values.parseBooleanOrDefault(it, options.isInfoEnabled)
        }
        m["settings_tips_enable"]?.let {
            options.isTipsEnabled = Values.parseBooleanOrDefault(it, options.isTipsEnabled)
        }
        m["settings_background_updates_enable"]?.let {
            options.isBackgroundUpdatesEnabled = Values.parseBooleanOrDefault(it, options.isBackgroundUpdatesEnabled)
        }
        m["settings_data_storage_path_enable"]?.let {
            options.isDataStoragePathEnabled = Values.parseBooleanOrDefault(it, options.isDataStoragePathEnabled)
        }
        m["settings_smart_zoom_enable"]?.let {
            options.isSmartZoomEnabled = Values.parseBooleanOrDefault(it, options.isSmartZoomEnabled)
        }
        m["settings_fullscreen_enable"]?.let {
            options.isFullscreenEnabled = Values.parseBooleanOrDefault(it, options.isFullscreenEnabled)
        }
        m["settings_fullscreen_highlights_enable"]?.let {
            options.isFullscreenHighlightsEnabled = Values.parseBooleanOrDefault(it, options.isFullscreenHighlightsEnabled)
        }
        m["settings_postpone_sleep_enable"]?.let {
            options.isPostponeSleepEnabled = Values.parseBooleanOrDefault(it, options.isPostponeSleepEnabled)
        }
        m["settings_autocleanup_default"]?.let {
            // autoCleanupDefault can be set by two keys, this one and auto_cleanup_default at the
            // end of the method. When a map has both, the later one decides the final value.
            options.autoCleanupDefault = Values.parseIntOrDefault(it, options.autoCleanupDefault)
        }
        m["settings_account_management_enable"]?.let {
            options.isAccountManagementEnabled = Values.parseBooleanOrDefault(it, options.isAccountManagementEnabled)
        }
        m["settings_device_account_management_enable"]?.let {
            options.isDeviceAccountManagementEnabled = Values.parseBooleanOrDefault(it, options.isDeviceAccountManagementEnabled)
        }
        m["settings_subscription_management_enable"]?.let {
            options.isSubscriptionManagementEnabled = Values.parseBooleanOrDefault(it, options.isSubscriptionManagementEnabled)
        }
        m["radio_support"]?.let {
            options.isRadioSupport = Values.parseBooleanOrDefault(it, options.isRadioSupport)
        }
        m["settings_local_tts_available"]?.let {
            options.isLocalTTSAvailable = Values.parseBooleanOrDefault(it, options.isLocalTTSAvailable)
        }
        m["settings_subscription_change_enable"]?.let {
            options.isSubscriptionChangeAllowed = Values.parseBooleanOrDefault(it, options.isSubscriptionChangeAllowed)
        }
        m["settings_creditcard_management_enable"]?.let {
            options.isCreditCardManagementEnabled = Values.parseBooleanOrDefault(it, options.isCreditCardManagementEnabled)
        }
        m["show_time_limited_license_dialog"]?.let {
            options.showTimeLimitedLicenseDialog = Values.parseBooleanOrDefault(it, options.showTimeLimitedLicenseDialog)
        }

        // Runs after settings_autocleanup_default, so this key wins when both are present. For
        // example, settings_autocleanup_default "3" with auto_cleanup_default "7" leaves
        // autoCleanupDefault at 7.
        m["auto_cleanup_default"]?.let {
            options.autoCleanupDefault = Values.parseIntOrDefault(it, options.autoCleanupDefault)
        }
    }

    /**
     * The banner order is kept as one raw string. It is not split into a list here.
     */
    private fun applyPubhubBanners(options: AppConfig.PublicationsHubBannersSettings, m: Map<String, String>) {
        m["pubhub_banners_order"]?.let {
            options.publicationsHubBannersOrder = it
        }
    }

    /**
     * Runs last in applyAll, so these rules override any remote value from the same map. They are
     * applied again on every emission, so later maps cannot undo them while the conditions hold.
     */
    private fun applyDerivedSettings() {
        // singleTitleMode may have just been set by applyHomeSettings from the same map. When it
        // is true, onboarding is turned off even if onboarding_supported was "true".
        if (appConfiguration.oemBuildParams.singleTitleMode) {
            appConfiguration.onboardingSettings.isOnboardingSupported = false
        }

        // The remote flag can only be lowered here, never raised. It stays true only if
        // GoogleApiAvailability reports SUCCESS for this device. Once it has been set to false, a
        // later map without enable_google_play leaves it false and skips this check.
        if (appConfiguration.featureFlags.isGooglePlayEnabled) {
            appConfiguration.featureFlags.isGooglePlayEnabled =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }

        // In SDK mode, sharing is hidden and bookmarks, favourites, comments and the navigation
        // panel are switched off, overwriting whatever the remote keys set earlier in applyAll.
        if (appConfiguration.appMode.isSdkMode) {
            appConfiguration.featureFlags.isHideSharing = true
            appConfiguration.featureFlags.isBookmarksEnabled = false
            appConfiguration.featureFlags.isFavouriteEnabled = false
            appConfiguration.featureFlags.isCommentsEnabled = false
            appConfiguration.readingSettings.isNavigationPanelEnabled = false
        }
    }

    /**
     * Applies home, account and third-party service keys to oemBuildParams. At the end it passes
     * the same map to applyOnlineView for the nested onlineViewParams. It runs after
     * applyFeatureToggles, which the skip_library_hub_page rule depends on.
     */
    private fun applyHomeSettings(oemBuildParams: AppConfig.OemBuildParams, m: Map<String, String>) {
        m["publisherChannel"]?.let {
            oemBuildParams.publisherChannel = it
        }
        m["publisherPushTopicChannel"]?.let {
            oemBuildParams.publisherPushTopicChannel = it
        }
        m["homeCollectionId"]?.let {
            oemBuildParams.homeCollectionId = it
        }
        m["homeCollectionName"]?.let {
            oemBuildParams.homeCollectionName = it
        }
        m["mandatoryAuthorization"]?.let {
            oemBuildParams.mandatoryAuthorization = Values.parseBooleanOrDefault(it, oemBuildParams.mandatoryAuthorization)
        }
        m["singleTitleMode"]?.let {
            oemBuildParams.singleTitleMode = Values.parseBooleanOrDefault(it, oemBuildParams.singleTitleMode)
        }
        m["showFreeIcon"]?.let {
            oemBuildParams.showFreeIcon = Values.parseBooleanOrDefault(it, oemBuildParams.showFreeIcon)
        }
        m["showFreeIconOnboarding"]?.let {
            oemBuildParams.showFreeIconOnboarding = Values.parseBooleanOrDefault(it, oemBuildParams.showFreeIconOnboarding)
        }
        m["showSplashLogin"]?.let {
            oemBuildParams.showSplashLogin = Values.parseBooleanOrDefault(it, oemBuildParams.showSplashLogin)
        }
        m["bundlesSupported"]?.let {
            oemBuildParams.bundlesSupported = Values.parseBooleanOrDefault(it, oemBuildParams.bundlesSupported)
        }
        m["sample_issues_cids"]?.let {
            // Normalised in the same way as screenshot_disabled_cid: split on commas, then each
            // entry trimmed and lowercased with Locale.US.
            oemBuildParams.sampleIssuesCids = it.split(",").map { s -> s.trim().lowercase(Locale.US) }
        }
        m["useWebRegistration"]?.let {
            oemBuildParams.useWebRegistration = Values.parseBooleanOrDefault(it, oemBuildParams.useWebRegistration)
        }
        // The same hide_register key also sets featureFlags.isHideRegister in applyFeatureToggles.
        // One remote value drives both fields, each falling back to its own current value.
        m["hide_register"]?.let {
            oemBuildParams.hideRegister = Values.parseBooleanOrDefault(it, oemBuildParams.hideRegister)
        }
        m["registrationUrl"]?.let {
            oemBuildParams.registrationUrl = it
        }
        m["web_update_account_url"]?.let {
            oemBuildParams.updateAccountUrl = it
        }
        m["select_best_front"]?.let {
            oemBuildParams.selectBestFrontImage = Values.parseBooleanOrDefault(it, oemBuildParams.selectBestFrontImage)
        }
        m["web_update_subscription_url"]?.let {
            oemBuildParams.webUpdateSubscriptionUrl = it
        }
        m["newsFeedApi"]?.let {
            // Unlike the other integer keys, the default passed here is 0, not the current
            // homeFeedType. A value that parseIntOrDefault cannot read gives fromValue(0) instead
            // of leaving the field as it was.
            oemBuildParams.homeFeedType = AppConfig.NewsFeedApi.fromValue(Values.parseIntOrDefault(it, 0))
        }
        m["autodownloadPromptCount"]?.let {
            oemBuildParams.autodownloadPromptCount = Values.parseIntOrDefault(it, oemBuildParams.autodownloadPromptCount)
        }
        m["autodownloadPromptDaysDelay"]?.let {
            oemBuildParams.autodownloadPromptDaysDelay = Values.parseIntOrDefault(it, oemBuildParams.autodownloadPromptDaysDelay)
        }
        m["is_free_app"]?.let {
            oemBuildParams.isFreeApp = Values.parseBooleanOrDefault(it, oemBuildParams.isFreeApp)
        }
        m["skip_library_hub_page"]?.let {
            // The result is true if the remote value parses as true or if bookmarks are disabled
            // in featureFlags at this point. For example, "false" with isBookmarksEnabled false
            // still gives true. The rule is only evaluated when this key is present in the map.
            oemBuildParams.skipLibraryHubPage = Values.parseBooleanOrDefault(it, oemBuildParams.skipLibraryHubPage) ||
                    !appConfiguration.featureFlags.isBookmarksEnabled
        }
        m["manage_devices_url"]?.let {
            oemBuildParams.manageDevicesUrl = it
        }
        m["password_recovery_url"]?.let {
            oemBuildParams.passwordRecoveryUrl = it
        }
        m["show_gdpr_consent_banner"]?.let {
            oemBuildParams.showGdprConsentBanner = Values.parseBooleanOrDefault(it, oemBuildParams.showGdprConsentBanner)
        }
        m["is_nav_bar_config_exists"]?.let {
            oemBuildParams.isNavBarConfigExists = Values.parseBooleanOrDefault(it, oemBuildParams.isNavBarConfigExists)
        }
        m["is_popup_article_view_allowed"]?.let {
            oemBuildParams.isPopupArticleView = Values.parseBooleanOrDefault(it, oemBuildParams.isPopupArticleView)
        }
        m["piano_client_base_url"]?.let {
            oemBuildParams.pianoClientBaseUrl = it
        }
        m["piano_client_id"]?.let {
            oemBuildParams.pianoClientId = it
        }
        m["gigya_app_id"]?.let {
            oemBuildParams.gigyaApiKey = it
        }
        m["comscore_publisher_id"]?.let {
            oemBuildParams.comscorePublisherId = it
        }
        m["gigya_screen_set"]?.let {
            oemBuildParams.gigyaScreenSet = it
        }
        m["gigya_start_screen"]?.let {
            oemBuildParams.gigyaStartScreen = it
        }
        m["publication_details_supplements_sort"]?.let {
            // These enum keys pass the raw string to each type's fromValue without parsing it
            // here. How an unknown string is mapped depends on fromValue.
            oemBuildParams.publicationDetailsSupplementsSort = AppConfig.SortOrder.fromValue(it)
        }
        m["home_toolbar_type"]?.let {
            oemBuildParams.homeToolbarType = AppConfig.ToolbarMode.fromValue(it)
        }
        m["home_layout_mode"]?.let {
            oemBuildParams.homeLayoutMode = AppConfig.HomeLayoutMode.fromValue(it)
        }
        m["scale_featured_thumbnail_height_to_page_height"]?.let {
            oemBuildParams.scaleFeaturedThumbnailHeightToPageHeight = Values.parseBooleanOrDefault(
                it,
                oemBuildParams.scaleFeaturedThumbnailHeightToPageHeight
            )
        }
        m["braze_api_key"]?.let {
            oemBuildParams.brazeApiKey = it
        }
        // The online view keys come from the same flat map, not a nested one, so their names share
        // one key space with every other section.
        applyOnlineView(oemBuildParams.onlineViewParams, m)
    }

    /**
     * Reads the online view URL, button title and location. The URL and title are stored as given,
     * and the location string goes through OnlineViewLocation.fromValue.
     */
    private fun applyOnlineView(options: AppConfig.OnlineViewParams, m: Map<String, String>) {
        m["onlineview_url"]?.let {
            options.onlineViewUrl = it
        }
        m["onlineview_button_title"]?.let {
            options.onlineViewTitle = it
        }
        m["onlineview_location"]?.let {
            options.location = AppConfig.OnlineViewLocation.fromValue(it)
        }
    }

    /**
     * Applies one emitted map to every section in a fixed order. Feature toggles come before home
     * settings because skip_library_hub_page reads isBookmarksEnabled. Home settings come before
     * the derived rules because singleTitleMode is read there. The derived rules come last so
     * their overrides win.
     */
    private fun applyAll(m: Map<String, String>) {
        applyBaseConfig(appConfiguration, m)
        applyArticleSettings(appConfiguration.readingSettings, m)
        applyAnalytics(appConfiguration.analyticsSettings, m)
        applyFeatureToggles(appConfiguration.featureFlags, m)
        applyMenuToggles(appConfiguration.navigationOptions, m)
        applySettingsScreen(appConfiguration.settingsOptions, m)
        applySocialLinks(appConfiguration.aboutInfoSettings, m)
        applyHomeSettings(appConfiguration.oemBuildParams, m)
        applyPubhubBanners(appConfiguration.publicationsHubBannersSettings, m)
        applyOnboarding(appConfiguration.onboardingSettings, m)
        applyPublicationFeatures(appConfiguration.catalogSettings, m)
        applyAdSettings(appConfiguration.advertisementSettings, m)
        // Runs after all keys are in place, so the SDK-mode and single-title overrides use values
        // from this map.
        applyDerivedSettings()
    }

    /**
     * Registers applyAll as the handler for the cache's config subject. From then on, each map the
     * subject emits is written in full into appConfiguration.
     */
    fun subscribe() {
        repo.getConfigSubject().subscribe {
            applyAll(it)
        }
    }
}
