/*
 * Stores the app's user settings and state in four SharedPreferences files: the main file named by
 * AppConfig.databaseName, "tips", "newspaper_view" and "state". It exposes them as typed getters
 * and setters, with defaults taken from AppConfig where one is given. The constructor loads a few
 * values into fields, and their setters write through, so reads of those come from memory; every
 * other getter reads its file on each call. A few flags live only in memory and reset with the
 * process. Beyond plain storage it runs the banner rotation schedule and onboarding flags, the
 * rate limit on the auto-download prompt, install-version tracking, and start-page resolution
 * through a lazily obtained ScreenNavigator. Writes use apply(), so the disk write happens in the
 * background.
 */
package com.evsanor.pressreader.android.core.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.autotranslate.LanguagePair;
import com.evsanor.pressreader.android.core.textalign.TextAlignment;
import com.evsanor.pressreader.android.core.textalign.TextScale;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.events.AutoDeliveryChangedEvent;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.personalization.CompositeSource;
import com.evsanor.pressreader.android.personalization.PersonalizationSource;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.util.TimezoneHelper;
import com.evsanor.pressreader.android.util.Values;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dagger.Lazy;

public class AppSettings {
    /**
     * Postpone choices in milliseconds; entry 0 means off. getPostponeLabels and getPostponeIndex
     * both walk this array by position, so label i and index i always refer to
     * POSTPONE_DELAYS_MS[i].
     */
    public static final long[] POSTPONE_DELAYS_MS = {0, 15000, 30000, 60000, 120000, 300000};
    /**
     * Computed once, when the class loads, from DisplayUtils.screenSize; it is the default for
     * show_accordion_auto when that key was never written.
     */
    private static final boolean DEFAULT_SHOW_ACCORDION = DisplayUtils.screenSize > 3;
    /**
     * Offered book font sizes; the books_font_size default of 125 is one of them.
     */
    public static final int[] FONT_SIZE_OPTIONS = {75, 100, 125, 150, 175, 225};

    /**
     * Main preferences file; most keys below live here.
     */
    private final SharedPreferences prefs;
    /**
     * Holds one boolean per tip id, true once that tip was dismissed; clearTips empties it.
     */
    private final SharedPreferences tipsPrefs;
    /**
     * Holds per-issue page-mode flags, keyed by a fixed prefix followed by the cid.
     */
    private final SharedPreferences newspaperViewPrefs;
    /**
     * Holds onboarding, banner dates, auto-download prompt counters, translation pairs and
     * read/open counters.
     */
    private final SharedPreferences statePrefs;
    /**
     * Whether the installed build carries FLAG_DEBUGGABLE; it serves only as the default of
     * debug_mode.
     */
    private final boolean debuggable;
    /**
     * Tip ids marked seen in this process only; nothing here is persisted.
     */
    private final Set<String> seenTips = new HashSet<>();
    private boolean homeRequested;
    private boolean fullScreenMode;
    private final Context context;
    private final DeviceIdentifier appInfo;

    /**
     * The result of the last isNightMode call that had a non-null activity; it starts false and is
     * returned unchanged when the activity is null.
     */
    private boolean nightMode;
    private boolean showHighlightFullScreen;
    private String pushId;
    private long postponeSleep;
    private boolean singleTapZoom;
    private File selectedDir;
    private boolean showAccordionAuto;
    private int theme;
    private String booksFontFamily;
    private int booksFontSize;
    private String booksReadingMode;
    private String booksSpreadMode;
    private String booksTextAlignment;
    private float booksLineHeight;

    /**
     * Resolved only when a start page token is first built, so ScreenNavigator is not created
     * together with the settings.
     */
    private final Lazy<ScreenNavigator> localStoreProvider;
    private final AppConfig appConfig;

    public AppSettings(Context context, AppConfig appConfig,
                       Lazy<ScreenNavigator> localStoreProvider, DeviceIdentifier appInfo) {
        this.context = context;
        this.appConfig = appConfig;
        this.localStoreProvider = localStoreProvider;
        this.appInfo = appInfo;

        // Masks the debuggable bit out of the application flags; any non-zero result means a
        // debuggable build.
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        prefs = context.getSharedPreferences(AppConfig.databaseName, Context.MODE_PRIVATE);
        tipsPrefs = context.getSharedPreferences("tips", Context.MODE_PRIVATE);
        newspaperViewPrefs = context.getSharedPreferences("newspaper_view", Context.MODE_PRIVATE);
        statePrefs = context.getSharedPreferences("state", Context.MODE_PRIVATE);

        showHighlightFullScreen = prefs.getBoolean("show_highlight_full_screen", true);
        pushId = prefs.getString("push_id", "");
        // The default is 5 minutes, 300000 ms, which is POSTPONE_DELAYS_MS[5], so getPostponeIndex
        // finds it.
        postponeSleep = prefs.getLong("postpone_sleep", 5 * 60000);
        singleTapZoom = prefs.getBoolean("single_tap_zoom", appConfig.getReadingSettings().getSingleTapZoomDefault());
        String dir = prefs.getString("selected_dir", "");
        // An empty stored path maps to null, meaning no directory chosen. setSelectedDir(null)
        // removes the key, so null survives a restart the same way.
        selectedDir = TextUtils.isEmpty(dir) ? null : new File(dir);
        showAccordionAuto = prefs.getBoolean("show_accordion_auto", DEFAULT_SHOW_ACCORDION);
        // Stored as a ThemeMode ordinal; 0 is LIGHT.
        theme = prefs.getInt("theme", 0);

        booksFontFamily = prefs.getString("books_font_family", "default");
        booksFontSize = prefs.getInt("books_font_size", 125);
        booksReadingMode = prefs.getString("books_reading_mode", "day");
        booksSpreadMode = prefs.getString("books_spread_mode", "auto");
        booksTextAlignment = prefs.getString("books_text_alignment", TextAlignment.LEFT.name());
        booksLineHeight = prefs.getFloat("books_line_height", TextScale.MEDIUM.getValue());

    }

    /**
     * Initializes the onboarding flags when they have not been stored yet
     */
    private void ensureOnboardingFlags() {
        // Each flag is written only when absent, so the first decision sticks until
        // clearOnboardingState removes it. The landing flag is true when appInfo.getAppUpdated() is
        // false, and the intro flag is true when it is true.
        if (!hasNeedShowOnboarding()) {
            setNeedShowOnboarding(!appInfo.getAppUpdated());
        }
        if (!hasNeedShowOnboardingIntro()) {
            setNeedShowOnboardingIntro(appInfo.getAppUpdated());
        }
    }

    /**
     * Stores "versionName|millis", which checkCurrentVersionInstalled later splits on the pipe. It
     * also resets the last-ask time to 0 for the new version. The two values go out in separate
     * edits.
     */
    private void recordCurrentVersionInstalled() {
        prefs.edit().putString("current_version_installed_time", appInfo.getVersionName() + "|" + System.currentTimeMillis()).apply();
        prefs.edit().putLong("current_version_last_time_ask", 0L).apply();
    }


    /**
     * Stretches banner display over days. On the first call, when the rotation date is still 0,
     * the rotation and try-onboarding dates are both set to TimezoneHelper.daysFromNow(1). On
     * later calls nothing moves until now passes the rotation date; then the rotation date moves
     * to a new daysFromNow(1), and possibly one of the two banner dates moves with it.
     */
    private void updateBannerSchedule() {
        long startDate = getStartBannerRotationDate();
        long now = System.currentTimeMillis();
        if (startDate == 0) {
            startDate = TimezoneHelper.daysFromNow(1);
            setStartTryOnboardingBannerDate(startDate);
            setStartBannerRotationDate(startDate);
        } else if (now > startDate) {
            startDate = TimezoneHelper.daysFromNow(1);
            setStartBannerRotationDate(startDate);
            long startTrialDate = getStartTrialBannerDate();
            long startTryOnboardingDate = getStartTryOnboardingBannerDate();
            // The trial and try-onboarding dates are only reshuffled while the onboarding
            // experiment flag is on and onboarding is not yet passed.
            boolean showTryOnboarding = hasShowOnboardingExperiment() && !isOnboardingPassed();
            if (showTryOnboarding) {
                // Both start dates must be strictly in the past; a date never stored is 0 and
                // therefore always counts as past.
                showTryOnboarding &= now > startTrialDate && now > startTryOnboardingDate;
                if (showTryOnboarding) {
                    // The banner whose start date is earlier, or equal, is deferred to the new
                    // rotation date. For example, trial=100, tryOnboarding=200, now=300 moves the
                    // trial date forward and leaves the try-onboarding date in place.
                    if (startTrialDate > startTryOnboardingDate) {
                        setStartTryOnboardingBannerDate(startDate);
                    } else {
                        setStartTrialBannerDate(startDate);
                    }
                }
            }
        }
        // Banners are refreshed on every call, whether or not any date changed, but only when the
        // current route is a CompositeSource: it forgets its chosen banner source, so the next
        // isAvailable() picks again under the new dates.
        CompositeSource source = getActiveScreen();
        if (source != null) {
            source.clearActiveSource();
        }
    }

    /**
     * Runs the onboarding flag setup and then the schedule update; the setup only writes flags
     * that are not already stored.
     */
    public void refreshBanners() {
        ensureOnboardingFlags();
        updateBannerSchedule();
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    /**
     * Returns true only the first time a given id is added in this process, so callers can show a
     * tip once per run.
     */
    public boolean markTipSeen(String tipId) {
        return seenTips.add(tipId);
    }

    /**
     * One-shot, in memory: the home screen is to open once the pending order completes.
     */
    public boolean isHomeRequested() {
        return homeRequested;
    }

    public void setHomeRequested(boolean requested) {
        homeRequested = requested;
    }

    /**
     * In memory: whether the reader is in full-screen mode, which hides the header and the bottom
     * panel.
     */
    public boolean isFullScreenMode() {
        return fullScreenMode;
    }

    public void setFullScreenMode(boolean fullScreen) {
        fullScreenMode = fullScreen;
    }

    public void markAppFirstRun() {
        prefs.edit().putBoolean("app_first_run", true).apply();
    }

    public boolean isAppFirstRun() {
        return prefs.getBoolean("app_first_run", false);
    }

    /**
     * Persisted rather than kept in a field, so the flag outlives the process; markAppForeground
     * clears the same key.
     */
    public void markAppBackground() {
        prefs.edit().putBoolean("app_background", true).apply();
    }

    public boolean isAppBackground() {
        return prefs.getBoolean("app_background", false);
    }

    public void markAppForeground() {
        prefs.edit().putBoolean("app_background", false).apply();
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
        prefs.edit().putString("push_id", pushId).apply();
    }

    /**
     * Values should come from POSTPONE_DELAYS_MS; getPostponeIndex falls back to 0 for any other
     * value.
     */
    public void setPostponeSleep(long postponeSleep) {
        this.postponeSleep = postponeSleep;
        prefs.edit().putLong("postpone_sleep", postponeSleep).apply();
    }

    /**
     * Builds one label per POSTPONE_DELAYS_MS entry. For example, 0 gives the "off" string; 15000
     * ms is 15 s, which is under 60, so it uses the seconds string with 15; 60000 ms is exactly 1
     * minute, so it uses the one-minute string; 300000 ms is 5 minutes, so it uses the minutes
     * string with 5.
     */
    public CharSequence[] getPostponeLabels() {
        CharSequence[] labels = new CharSequence[POSTPONE_DELAYS_MS.length];
        for (int i = 0; i < POSTPONE_DELAYS_MS.length; i++) {
            if (POSTPONE_DELAYS_MS[i] == 0) {
                labels[i] = context.getString(StringIds.postpone_off);
            } else {
                long postponeSecs = POSTPONE_DELAYS_MS[i] / 1000;
                if (postponeSecs < 60) {
                    labels[i] = context.getString(StringIds.postpone_seconds, postponeSecs);
                } else {
                    // Whole minutes come from integer division of the seconds.
                    int minutes = (int) (postponeSecs / 60);
                    if (minutes == 1) {
                        labels[i] = context.getString(StringIds.postpone_one_minute);
                    } else {
                        labels[i] = context.getString(StringIds.postpone_minutes, minutes);
                    }
                }
            }
        }
        return labels;
    }

    /**
     * A linear search for the stored delay; a value not in the array returns 0, the "off" entry.
     */
    public int getPostponeIndex() {
        for (int i = 0; i < POSTPONE_DELAYS_MS.length; i++) {
            if (POSTPONE_DELAYS_MS[i] == getPostponeSleep()) {
                return i;
            }
        }
        return 0;
    }

    public long getPostponeSleep() {
        return postponeSleep;
    }

    /**
     * Returns -1 when the key was never written; setUserStartActivityWithAsk with ask=true writes
     * 0.
     */
    public int getUserStartActivityAsk() {
        return prefs.getInt("user_start_activity_ask", -1);
    }

    public void setUserStartActivityAsk(int ask) {
        prefs.edit().putInt("user_start_activity_ask", ask).apply();
    }

    public void setUserStartActivity(String userStartActivity) {
        setUserStartActivityWithAsk(userStartActivity, true);
    }

    public void setUserStartActivityWithAsk(String userStartActivity, boolean ask) {
        // A single editor, so the start activity and the ask flag are written by one apply
        // together.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_start_activity", userStartActivity);
        if (ask) {
            editor.putInt("user_start_activity_ask", 0);
        }
        editor.apply();
    }

    public String getUserStartActivity() {
        // With no stored value, the default depends on the catalog's default panel: 0 gives
        // "Newsfeed", anything else gives "MyLibrary".
        String userStartActivityToken = prefs.getString("user_start_activity", appConfig.getCatalogSettings().getDefaultAppPanel() == 0 ? "Newsfeed" : "MyLibrary");
        if (userStartActivityToken == null) {
            return "LocalStore";
        }

        // startsWith rather than equals, so tokens carrying a "|tab" suffix are kept. Any other
        // stored text falls back to LocalStore.
        if (userStartActivityToken.startsWith("Newsfeed")
                || userStartActivityToken.startsWith("MyLibrary")
                || userStartActivityToken.startsWith("LocalStore")) {

            return userStartActivityToken;
        }

        return "LocalStore";
    }

    public String getStartPageUrl() {
        return getStartPageToken(getUserStartActivity());
    }

    /**
     * Splits a token at its last "|" and maps the base name to a controller name from the
     * navigator's view controller factory. The anchor, pipe included, is then appended:
     * "Newsfeed|2" becomes the newsfeed controller name plus "|2". Unknown base names return null.
     */
    private String getStartPageToken(String startPage) {
        String tabAnchor = "";
        if (startPage != null && startPage.contains("|")) {
            tabAnchor = startPage.substring(startPage.lastIndexOf("|"));
            startPage = startPage.substring(0, startPage.lastIndexOf("|"));
        }
        if ("Newsfeed".equals(startPage)) {
            // The first get() on the lazy provider creates the ScreenNavigator.
            return localStoreProvider.get().getViewControllerFactory().getNewsfeedControllerName() + tabAnchor;
        }
        if ("MyLibrary".equals(startPage)) {
            return localStoreProvider.get().getViewControllerFactory().getMyLibraryControllerName() + tabAnchor;
        } else if ("LocalStore".equals(startPage)) {
            return localStoreProvider.get().getViewControllerFactory().getLocalStoreControllerName() + tabAnchor;
        }
        return null;
    }

    public int getAutoCleanup() {
        return prefs.getInt("auto_cleanup", appConfig.getSettingsOptions().getAutoCleanupDefault());
    }

    /**
     * Compares against the effective value, default included. Saving the current default therefore
     * stores no key, and later reads keep following AppConfig's default.
     */
    public void setAutoCleanup(int days) {
        if (days != getAutoCleanup()) {
            prefs.edit().putInt("auto_cleanup", days).apply();
        }
    }

    /**
     * Stores the value as a long, a float, a boolean or a string, whichever it parses as first
     */
    public void putPreferenceFromString(String key, String value) {
        try {
            prefs.edit().putLong(key, Long.valueOf(value)).apply();
        } catch (NumberFormatException e) {
            try {
                prefs.edit().putFloat(key, Float.valueOf(value)).apply();
            } catch (NumberFormatException e2) {
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    prefs.edit().putBoolean(key, Boolean.valueOf(value)).apply();
                } else {
                    prefs.edit().putString(key, value).apply();
                }
            }
        }
    }

    public String getLastHomeFeedToken() {
        return prefs.getString("last_home_feed_token", null);
    }

    public void setLastHomeFeedToken(String lastHomeFeedToken) {
        prefs.edit().putString("last_home_feed_token", lastHomeFeedToken).apply();
    }

    public void checkCurrentVersionInstalled() {
        // Holds "versionName|millis" as written by recordCurrentVersionInstalled.
        String installed = prefs.getString("current_version_installed_time", null);
        if (!Values.isEmpty(installed)) {
            // The pipe is escaped because split takes a regex; parts[0] is the version name.
            String[] parts = installed.split("\\|");
            // The record is rewritten only when it is missing or belongs to another version. The
            // stored time is thus when the current version was first seen.
            if (!appInfo.getVersionName().equals(parts[0])) {
                recordCurrentVersionInstalled();
            }
        } else {
            recordCurrentVersionInstalled();
        }
    }

    //region Autodownload prompt

    private void setAutodownloadPromptShownTimes(int times) {
        statePrefs.edit().putInt("autodownload_prompt_shown_times", times).apply();
    }

    private boolean isAutodownloadPromptDismissed() {
        return statePrefs.getBoolean("autodownload_prompt_dont_show", false);
    }

    private int getAutodownloadPromptShownTimes() {
        return statePrefs.getInt("autodownload_prompt_shown_times", 0);
    }

    public long getAutodownloadPromptShownDate() {
        return statePrefs.getLong("autodownload_prompt_shown_date", 0L);
    }

    public void setAutodownloadPromptShownDate(long time) {
        statePrefs.edit().putLong("autodownload_prompt_shown_date", time).apply();
    }

    /**
     * Whether the auto-download prompt has been shown the maximum number of times
     */
    public boolean isAutodownloadPromptExhausted() {
        // Only compares the count with the OEM limit. The count is reset only inside
        // shouldShowAutodownloadPrompt, so this can report exhausted even after the interval has
        // passed, until that method runs again.
        int maxTimes = appConfig.getOemBuildParams().getAutodownloadPromptCount();
        return getAutodownloadPromptShownTimes() >= maxTimes;
    }

    /**
     * Checks whether the auto-download prompt may be shown now and records the showing
     */
    public boolean shouldShowAutodownloadPrompt() {
        // Once the user chose "don't show", nothing else is checked.
        if (isAutodownloadPromptDismissed()) return false;

        int maxTimes = appConfig.getOemBuildParams().getAutodownloadPromptCount();
        int daysInterval = appConfig.getOemBuildParams().getAutodownloadPromptDaysDelay();

        long currentTime = System.currentTimeMillis();
        // The 24L makes the product long, so a large day count cannot overflow int arithmetic.
        if (currentTime >= (getAutodownloadPromptShownDate() + daysInterval * 24L * 60 * 60 * 1000)) {
            setAutodownloadPromptShownTimes(0);
        }

        int timesShown = getAutodownloadPromptShownTimes();
        if (timesShown < maxTimes) {
            setAutodownloadPromptShownTimes(timesShown + 1);
            setAutodownloadPromptShownDate(currentTime);
            return true;
        }

        return false;
    }

    public void setAutodownloadPromptDontShow() {
        statePrefs.edit().putBoolean("autodownload_prompt_dont_show", true).apply();
    }

    //endregion

    public NewspaperFilter.SortOrder getLocalStoreSort() {
        // Tries the stored name first, then the string resource, then Rate. valueOf throws on an
        // unknown name, and that case is caught so the next source is used.
        NewspaperFilter.SortOrder so = null;
        if (prefs.contains("localstore_sort") && !TextUtils.isEmpty(prefs.getString("localstore_sort", ""))) {
            try {
                so = NewspaperFilter.SortOrder.valueOf(prefs.getString("localstore_sort", ""));
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        if (so == null) {
            try {
                so = NewspaperFilter.SortOrder.valueOf(context.getString(StringIds.default_localstore_sort));

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        if (so == null) {
            so = NewspaperFilter.SortOrder.Rate;
        }
        return so;
    }

    /**
     * Appends each tip from source that is neither already in target nor dismissed, keeping source
     * order. A null or empty source leaves target unchanged.
     */
    public void addUnseenTips(List<String> target, String[] source) {
        if (source != null && source.length > 0) {
            for (String tip : source) {
                if (!target.contains(tip) && isTipNotDismissed(tip)) {
                    target.add(tip);
                }
            }
        }
    }

    public boolean isTipNotDismissed(String key) {
        // A tip with no stored entry counts as not dismissed.
        return !tipsPrefs.getBoolean(key, false);
    }

    public void clearTips() {
        tipsPrefs.edit().clear().apply();
    }

    public void setTipDismissed(String key, boolean dismiss) {
        tipsPrefs.edit().putBoolean(key, dismiss).apply();
    }

    /**
     * A null list does nothing; each key is written with its own apply.
     */
    public void setTipsDismissed(List<String> keys, boolean dismiss) {
        if (keys != null) {
            for (String key : keys) {
                setTipDismissed(key, dismiss);
            }
        }
    }

    public boolean isDebugMode() {
        // Until set explicitly, debug mode follows whether the build is debuggable.
        return prefs.getBoolean("debug_mode", debuggable);
    }

    public void setDebugMode(boolean enabled) {
        prefs.edit().putBoolean("debug_mode", enabled).apply();
    }

    public String getDebugServerMode() {
        return prefs.getString("debug_mode.server_mode", "Productive");
    }

    public void setDebugServerMode(String value) {
        prefs.edit().putString("debug_mode.server_mode", value).apply();
    }

    public boolean isHsBannerOff() {
        return prefs.getBoolean("HS.banner.off", false);
    }

    public boolean isPostOfflinePost() {
        return prefs.getBoolean("post_offline_post", false);
    }

    public void setPostOfflinePost(boolean offlinePost) {
        prefs.edit().putBoolean("post_offline_post", offlinePost).apply();
    }

    public boolean isSaveOfflinePostDraft() {
        return prefs.getBoolean("save_offline_post_draft", false);
    }

    public void setSaveOfflinePostDraft(boolean saveOfflinePostDraft) {
        prefs.edit().putBoolean("save_offline_post_draft", saveOfflinePostDraft).apply();
    }

    public boolean isRequestUserInfo() {
        return prefs.getBoolean("request_user_info", false);
    }

    public void setRequestUserInfo(boolean requestUserInfo) {
        prefs.edit().putBoolean("request_user_info", requestUserInfo).apply();
    }

    public int getPlaybackRate() {
        return prefs.getInt("playback_rate_v2", 100);
    }

    public void setPlaybackRate(int playbackRate) {
        prefs.edit().putInt("playback_rate_v2", playbackRate).apply();
    }

    public boolean isOnboardingPassed() {
        return statePrefs.getBoolean("is_onboarding_passed", false);
    }

    public boolean hadLongSession() {
        return prefs.getBoolean("had_long_session", false);
    }

    public void markHadLongSession() {
        prefs.edit().putBoolean("had_long_session", true).apply();
    }

    public void setTrialAvailable(boolean trialAvailable) {
        statePrefs.edit().putBoolean("is_trial_available", trialAvailable).apply();
    }

    public long getStartBannerRotationDate() {
        return statePrefs.getLong("start_banner_rotation_date", 0L);
    }

    public void setStartBannerRotationDate(long date) {
        statePrefs.edit().putLong("start_banner_rotation_date", date).apply();
    }

    public long getStartTrialBannerDate() {
        return statePrefs.getLong("start_show_trial_banner_date", 0L);
    }

    public void setStartTrialBannerDate(long date) {
        statePrefs.edit().putLong("start_show_trial_banner_date", date).apply();
    }

    public long getStartTryOnboardingBannerDate() {
        return statePrefs.getLong("start_show_try_onboarding_banner_date", 0L);
    }

    public void setStartTryOnboardingBannerDate(long date) {
        statePrefs.edit().putLong("start_show_try_onboarding_banner_date", date).apply();
    }

    public boolean isShowingBannersOnHomescreen() {
        return statePrefs.getBoolean("is_showing_banners_on_homescreen", false);
    }

    public boolean hasLandingTabExperimentState() {
        return statePrefs.contains("landing_tab_experiment_state");
    }

    public void markDebugRate() {
        prefs.edit().putBoolean("debug_rate", true).apply();
    }

    public boolean isScreenLock() {
        return prefs.getBoolean("screen_lock", true);
    }

    public void toggleScreenLock() {
        // Reads, then writes the opposite; because the default is true, the first toggle stores
        // false.
        prefs.edit().putBoolean("screen_lock", !isScreenLock()).apply();
    }

    public int getTextViewScaleNative() {
        return prefs.getInt("text_view_scale_native", 0);
    }

    public void setTextViewScaleNative(int s) {
        prefs.edit().putInt("text_view_scale_native", s).apply();
    }

    public boolean isUseLocalTts() {
        return prefs.getBoolean("use_local_tts", appConfig.getReadingSettings().getLocalTTSDefault());
    }

    public void setUseLocalTts(boolean value) {
        prefs.edit().putBoolean("use_local_tts", value).apply();
    }

    public boolean isUseInternalMemory() {
        return prefs.getBoolean("PressReader.UseInternalMemory", false);
    }

    public void setUseInternalMemory(boolean useInternalMemory) {
        prefs.edit().putBoolean("PressReader.UseInternalMemory", useInternalMemory).apply();
    }

    public boolean isCheckOldDataDir() {
        return prefs.getBoolean("check_old_data_dir", true);
    }

    public void setCheckOldDataDir(boolean checkOldDataDir) {
        prefs.edit().putBoolean("check_old_data_dir", checkOldDataDir).apply();
    }

    /**
     * Issues kept per title in My Library; 0 or less keeps all.
     */
    public int getMaxIssues() {
        return prefs.getInt("max_issues", 0);
    }

    /**
     * Whether a tap on a double page outside its highlights counts as a page click.
     */
    public boolean isTapZoneEnabled() {
        return prefs.getBoolean("tap_zone_enabled", true);
    }

    /**
     * Whether the reader's layout is drawn under the status bar.
     */
    public boolean isDrawBehindStatusBar() {
        return prefs.getBoolean("draw_behind_status_bar", false);
    }

    /**
     * Whether the page slider shows page thumbnails rather than page numbers only.
     */
    public boolean isPageImagesEnabled() {
        return prefs.getBoolean("page_images_enabled", true);
    }

    /**
     * Push notifications on this device (settings switch), on unless turned off. The switch is
     * stored locally only; the account's notification flags are sent by AccountApi.
     */
    public boolean isNotificationsOn() {
        return prefs.getBoolean("notifications_on", true);
    }

    public void setNotificationsOn(boolean on) {
        prefs.edit().putBoolean("notifications_on", on).apply();
    }

    /**
     * Tablets: whether the settings mode list pane is shown.
     */
    public boolean isModeListShown() {
        return prefs.getBoolean("mode_list_shown", true);
    }

    public void setModeListShown(boolean shown) {
        prefs.edit().putBoolean("mode_list_shown", shown).apply();
    }

    public boolean isAutoscrollEnabled() {
        return prefs.getBoolean("autoscroll_enabled", false);
    }

    public void setAutoscrollEnabled(boolean enabled) {
        prefs.edit().putBoolean("autoscroll_enabled", enabled).apply();
    }

    public boolean isMuted() {
        return prefs.getBoolean("muted", false);
    }

    public void setMuted(boolean muted) {
        prefs.edit().putBoolean("muted", muted).apply();
    }

    public boolean isDeliveryAlertsEnabled() {
        return prefs.getBoolean("delivery_alerts_enabled", true);
    }

    public void setDeliveryAlertsEnabled(boolean enabled) {
        prefs.edit().putBoolean("delivery_alerts_enabled", enabled).apply();
    }

    /**
     * Whether downloads may use mobile data; its own setting, apart from Wi-Fi only.
     */
    public boolean isMobileDataEnabled() {
        return prefs.getBoolean("mobile_data_enabled", true);
    }

    public boolean isDataAccessWifi() {
        return prefs.getBoolean("data_access_wifi", true);
    }

    public void setDataAccessWifi(boolean dataAccessWifi) {
        prefs.edit().putBoolean("data_access_wifi", dataAccessWifi).apply();
    }

    /**
     * The download prompt's "Don't ask again" box; once saved checked, the prompt no longer shows.
     */
    public boolean isDownloadPromptOptionChecked() {
        return prefs.getBoolean("download_prompt_dont_ask", false);
    }

    public void setDownloadPromptOptionChecked(boolean checked) {
        prefs.edit().putBoolean("download_prompt_dont_ask", checked).apply();
    }

    public boolean isDownloadPromptEnabled() {
        // The inverse of the "Don't ask again" box, so the prompt is enabled until that box is
        // saved checked.
        return !isDownloadPromptOptionChecked();
    }

    public boolean isNetworkConnected() {
        return NetworkMonitor.isNetworkConnected();
    }

    /**
     * LIGHT and DARK force the result. SYSTEM reads the night bits from the activity's current
     * configuration, so the answer can change with the system setting.
     */
    public boolean isNightMode(Activity activity) {
        if (activity != null) {
            if (getTheme() == AppSettings.ThemeMode.LIGHT.ordinal()) {
                nightMode = false;
            } else if (getTheme() == AppSettings.ThemeMode.DARK.ordinal()) {
                nightMode = true;
            } else {
                int mode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                nightMode = mode == Configuration.UI_MODE_NIGHT_YES;
            }
        }
        return nightMode;
    }

    public boolean isShowHighlightFullScreen() {
        return showHighlightFullScreen;
    }

    public void setShowHighlightFullScreen(boolean show) {
        showHighlightFullScreen = show;
        prefs.edit().putBoolean("show_highlight_full_screen", show).apply();
    }

    public void markUnhandledCrashVersion() {
        prefs.edit().putString("unhandled_crash_app_version", appInfo.getVersionName()).apply();
    }

    public void setSelectedDir(File selectedDir) {
        this.selectedDir = selectedDir;
        if (this.selectedDir != null) {
            // Stored as an absolute path, so the constructor can rebuild the File without any base
            // directory.
            prefs.edit().putString("selected_dir", this.selectedDir.getAbsolutePath()).apply();
        } else {
            prefs.edit().remove("selected_dir").apply();
        }
    }

    public void setPublicationsLastHeight(int height) {
        prefs.edit().putInt("publications_last_calculated_height", height).apply();
    }

    public void setShowAccordionAuto(boolean enabled) {
        showAccordionAuto = enabled;
        prefs.edit().putBoolean("show_accordion_auto", enabled).apply();
    }

    public boolean isNewArticleView() {
        // Always false while the smart flow feature flag is off, whatever was stored. Otherwise
        // the stored choice applies, defaulting to whether web registration is enabled.
        return appConfig.getFeatureFlags().isSmartFlowEnabled() && prefs.getBoolean("new_article_view", appConfig.isWebRegistrationEnabled());
    }

    public boolean isShowAccordionAuto() {
        return showAccordionAuto;
    }

    public void setNewArticleView(boolean value) {
        prefs.edit().putBoolean("new_article_view", value).apply();
    }

    public int getTheme() {
        return theme;
    }

    /**
     * Only a real change is persisted and recreates the activity, so the new theme is applied. The
     * return value tells whether that happened; the activity must be non-null when the theme
     * differs.
     */
    public boolean applyTheme(int theme, Activity activity) {
        if (this.theme != theme) {
            this.theme = theme;
            prefs.edit().putInt("theme", theme).apply();
            activity.recreate();
            return true;
        }
        return false;
    }

    public enum ThemeMode {LIGHT, DARK, SYSTEM}

    public CharSequence[] getThemeLabels() {
        // Each label is placed at its ThemeMode ordinal, so the position matches the stored theme
        // int.
        CharSequence[] labels = new CharSequence[3];
        labels[ThemeMode.LIGHT.ordinal()] = context.getString(StringIds.theme_light);
        labels[ThemeMode.DARK.ordinal()] = context.getString(StringIds.theme_dark);
        labels[ThemeMode.SYSTEM.ordinal()] = context.getString(StringIds.theme_system);
        return labels;
    }

    /**
     * Opens any private preferences file by name, apart from the four this class holds.
     */
    public SharedPreferences getSharedPreferences(String key) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    /**
     * Manual choices win over automatic ones. Once a manual value is stored, calls with
     * manually=false are ignored, while manual calls always write. For example, (true, true)
     * stores on and marks it manual; a later (false, false) changes nothing. The event is posted
     * only when a write happens and the value actually changed.
     */
    public void setAutoDelivery(boolean autoDelivery, boolean manually) {
        boolean shouldFireEvent = isAutoDelivery() != autoDelivery;
        if (manually || !prefs.getBoolean("auto_delivery_manually", false)) {
            prefs.edit().putBoolean("auto_delivery_manually", manually).putBoolean("auto_delivery", autoDelivery).apply();
            if (shouldFireEvent) {
                RxBus.getInstance().post(new AutoDeliveryChangedEvent());
            }
        }
    }

    public boolean isAutoDelivery() {
        return prefs.getBoolean("auto_delivery", false);
    }

    public String getSubscriptionCountry() {
        return prefs.getString("subscription_country", null);
    }

    public void setSubscriptionCountry(String subscriptionCountry) {
        // "reset" is a sentinel that removes the key, so the getter returns null again. The
        // argument must be non-null, because equals is called on it.
        if (subscriptionCountry.equals("reset")) {
            prefs.edit().remove("subscription_country").apply();
        } else {
            prefs.edit().putString("subscription_country", subscriptionCountry).apply();
        }
    }

    public boolean isSmartZoom() {
        return prefs.getBoolean("smart_zoom", true);
    }

    public void setSmartZoom(boolean smartZoom) {
        prefs.edit().putBoolean("smart_zoom", smartZoom).apply();
    }

    public boolean isSingleTapZoom() {
        return singleTapZoom;
    }

    public void setSingleTapZoom(boolean singleTapZoom) {
        this.singleTapZoom = singleTapZoom;
        prefs.edit().putBoolean("single_tap_zoom", singleTapZoom).apply();
    }

    /**
     * Per-issue flag under the prefix plus the cid; false when absent.
     */
    public boolean isForceDoublePageMode(String cid) {
        return newspaperViewPrefs.getBoolean("force_double_page_mode_cid" + cid, false);
    }

    public void setForceDoublePageMode(String cid, boolean force) {
        String key = "force_double_page_mode_cid" + cid;
        // Clearing removes the key instead of storing false, so the file keeps entries only for
        // enabled issues; reads still give false.
        if (force) {
            newspaperViewPrefs.edit().putBoolean(key, true).apply();
        } else {
            newspaperViewPrefs.edit().remove(key).apply();
        }
    }

    public boolean isSinglePageMode(String cid) {
        return newspaperViewPrefs.getBoolean("single_page_mode_cid" + cid, false);
    }

    public void setSinglePageMode(String cid, boolean single) {
        String key = "single_page_mode_cid" + cid;
        if (single) {
            newspaperViewPrefs.edit().putBoolean(key, true).apply();
        } else {
            newspaperViewPrefs.edit().remove(key).apply();
        }
    }

    public File getSelectedDir() {
        return selectedDir;
    }

    public void setAutoTranslationInSettings(boolean value) {
        statePrefs.edit().putBoolean("auto_translation_in_settings", value).apply();
    }

    public boolean isAutoTranslationInSettings() {
        return statePrefs.getBoolean("auto_translation_in_settings", true);
    }

    public void setCanOfferAutoTranslation(boolean value) {
        statePrefs.edit().putBoolean("can_offer_auto_translation", value).apply();
    }

    public boolean canOfferAutoTranslation() {
        return statePrefs.getBoolean("can_offer_auto_translation", true);
    }

    /**
     * Builds a new set on each call. Stored strings that LanguagePair cannot parse are dropped,
     * and the set returned by getStringSet is only iterated, never modified.
     */
    public Set<LanguagePair> getAutoTranslationPairs() {
        Set<String> stringSet = statePrefs.getStringSet("auto_translation_pairs", new HashSet<>());
        Set<LanguagePair> result = new HashSet<>();
        for (String pair : stringSet) {
            LanguagePair parsed = LanguagePair.Companion.parse(pair);
            if (parsed != null) {
                result.add(parsed);
            }
        }
        return result;
    }

    public void addAutoTranslationPair(LanguagePair pair, int limit) {
        Set<LanguagePair> languagePairs = getAutoTranslationPairs();
        // The limit is checked before adding, so at the limit even a pair already present writes
        // nothing. Below it, a duplicate collapses in the set. For example, with limit 3 and 3
        // pairs stored, any call is a no-op.
        if (languagePairs.size() < limit) {
            languagePairs.add(pair);
            // A fresh HashSet is written rather than the one read, so the stored set is replaced
            // as a whole.
            Set<String> stringSet = new HashSet<>();
            for (LanguagePair lp : languagePairs) {
                stringSet.add(lp.toString());
            }
            statePrefs.edit().putStringSet("auto_translation_pairs", stringSet).apply();
        }
    }

    public void removeAutoTranslationPair(LanguagePair pair) {
        // Rewrites the whole set without the pair; if the pair is absent, the same contents are
        // written back.
        Set<LanguagePair> languagePairs = getAutoTranslationPairs();
        Set<String> stringSet = new HashSet<>();
        for (LanguagePair lp : languagePairs) {
            if (!lp.equals(pair)) {
                stringSet.add(lp.toString());
            }
        }
        statePrefs.edit().putStringSet("auto_translation_pairs", stringSet).apply();
    }

    public String getLastUsedTranslationLang() {
        return statePrefs.getString("last_used_translation_lang", "");
    }

    public void setLastUsedTranslationLang(String lang) {
        statePrefs.edit().putString("last_used_translation_lang", lang).apply();
    }

    public void clearOnboardingState() {
        // The intro flag is not removed, so the next ensureOnboardingFlags re-decides only the
        // landing flag.
        statePrefs.edit()
                .remove("show_onboarding_experiment_state")
                .remove("need_show_onboarding")
                .remove("is_onboarding_passed")
                .apply();
    }

    /**
     * Check if the onboarding landing flag has been stored
     */
    public boolean hasNeedShowOnboarding() {
        return statePrefs.contains("need_show_onboarding");
    }

    /**
     * Set need to show onboading landing
     */
    public void setNeedShowOnboarding(boolean value) {
        statePrefs.edit().putBoolean("need_show_onboarding", value).apply();
    }

    /**
     * Set need to show onboading intro
     */
    public void setNeedShowOnboardingIntro(boolean value) {
        statePrefs.edit().putBoolean("need_show_onboarding_intro", value).apply();
    }

    /**
     * Check if the onboarding intro flag has been stored
     */
    public boolean hasNeedShowOnboardingIntro() {
        return statePrefs.contains("need_show_onboarding_intro");
    }

    /**
     * Check if the onboarding experiment state flag is set
     */
    public boolean hasShowOnboardingExperiment() {
        return statePrefs.getBoolean("show_onboarding_experiment_state", false);
    }

    /**
     * Set need to show onboading finished banner.
     *
     * @param cid -- id the flag is stored for
     * @param set -- boolean
     */
    public void setNeedShowOnboardingFinishedBanner(boolean set, String cid) {
        // The key is the prefix with the cid appended directly, giving one flag per cid.
        statePrefs.edit().putBoolean("need_show_onboarding_finished_banner" + cid, set).apply();
    }

    /**
     * Check if need to show onboading finished banner
     *
     * @param cid -- id the flag is stored for
     */
    public boolean isNeedShowOnboardingFinishedBanner(String cid) {
        return statePrefs.getBoolean("need_show_onboarding_finished_banner" + cid, false);
    }

    public boolean hasArticle10Reads() {
        return statePrefs.getBoolean("article_10_reads", false);
    }

    public void setArticle10Reads() {
        statePrefs.edit().putBoolean("article_10_reads", true).apply();
    }
    public boolean hasArticle30Reads() {
        return statePrefs.getBoolean("article_30_reads", false);
    }

    public void setArticle30Reads() {
        statePrefs.edit().putBoolean("article_30_reads", true).apply();
    }
    public boolean hasIssue10Opens() {
        return statePrefs.getBoolean("issue_10_opens", false);
    }

    public void setIssue10Opens() {
        statePrefs.edit().putBoolean("issue_10_opens", true).apply();
    }

    /**
     * Reads the stored count, adds one and stores it. It returns the new value, which is 1 on the
     * first call.
     */
    public int incrementArticleReads() {
        int count = statePrefs.getInt("article_reads_count", 0);
        count++;
        statePrefs.edit().putInt("article_reads_count", count).apply();
        return count;
    }

    public int incrementIssueOpens() {
        int count = statePrefs.getInt("issue_opens_count", 0);
        count++;
        statePrefs.edit().putInt("issue_opens_count", count).apply();
        return count;
    }

    public void setBooksResetCacheTime(long time) {
        statePrefs.edit().putLong("books_reset_cache_time", time).apply();
    }

    public long getBooksResetCacheTime() {
        return statePrefs.getLong("books_reset_cache_time", 0);
    }

    /**
     * Returns the current route only when it is a CompositeSource, otherwise null, so
     * updateBannerSchedule skips the reset.
     */
    private CompositeSource getActiveScreen() {
        PersonalizationSource currentRoute = AppContainer.getInstance().getCurrentRoute();
        if (currentRoute instanceof CompositeSource) {
            return (CompositeSource) currentRoute;
        }
        return null;
    }

}
