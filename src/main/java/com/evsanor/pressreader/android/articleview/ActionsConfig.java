/*
 * Works out which reader actions are enabled for an article: voting, copying, sharing per channel,
 * commenting, bookmarks, listening, translation and post management. The private constructor sets
 * a service-wide baseline. It turns every online action off when the app is in offline mode, the
 * service is null or offline, or an offline service is reachable. The static factories then change
 * that baseline: fromLibraryItem applies the item's own restrictions, fromJson layers JSON
 * restriction flags on top of that, fromFile reads such JSON from disk, and fromArticle overwrites
 * it for articles with no library source. toString renders the result as a text-view API call
 * string.
 */
package com.evsanor.pressreader.android.articleview;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ActionsConfig {

    public boolean translation;
    public boolean listening;
    public boolean commenting;
    public boolean generalSharing;
    /**
     * The per-channel sharing flags are private, so they are set only by this class's factories
     * and read only through toString.
     */
    private boolean facebookSharing;
    private boolean twitterSharing;
    private boolean emailSharing;
    private boolean instapaperSharing;
    private boolean evernoteSharing;
    private boolean onenoteSharing;
    public boolean copying;
    public boolean voteEnabled;
    public boolean bookmarks;
    public boolean textViewing;
    public boolean pageViewing;
    public boolean managePost;
    public boolean commentPosting;
    /**
     * Set by the page view: the compact menu layout, and whether the article's own actions are
     * offered (false for the page-level menu).
     */
    public boolean compact;
    public boolean articleActionsVisible = true;

    public static ActionsConfig forService(Service service) {
        return new ActionsConfig(service);
    }

    private ActionsConfig(Service service) {
        managePost = false;
        commentPosting = false;

        AppConfig config = AppContainer.peekInstance().getCoreServices();
        ServiceReachabilityChecker connChecker = AppContainer.peekInstance().getSubscriptionsProvider();
        // Any one of these four conditions disables all online actions. Because a null service
        // makes this true, the later use of service in this constructor is short-circuited and
        // never dereferences null.
        boolean alwaysDisableOnline = config.getAppMode().isOfflineMode() || service == null || service.isOffline() || connChecker.hasReachableOfflineService();

        voteEnabled = !alwaysDisableOnline && config.getFeatureFlags().isVoteEnabled();
        // Copying ignores connectivity and follows only the reading setting.
        copying = config.getReadingSettings().isArticleToolbarCopyEnabled();
        generalSharing = !alwaysDisableOnline && !config.getFeatureFlags().isHideSharing();
        facebookSharing = !alwaysDisableOnline;
        twitterSharing = !alwaysDisableOnline;
        emailSharing = !alwaysDisableOnline;
        instapaperSharing = !alwaysDisableOnline;
        evernoteSharing = !alwaysDisableOnline;
        onenoteSharing = !alwaysDisableOnline;
        commenting = !alwaysDisableOnline && config.getFeatureFlags().isCommentsEnabled();
        // Bookmarks also need a trial-eligible service; the && order means isTrialEligible is
        // reached only once service is known to be non-null.
        bookmarks = !alwaysDisableOnline && config.getFeatureFlags().isBookmarksEnabled() && service.isTrialEligible();
        listening = !alwaysDisableOnline && config.getReadingSettings().isArticleToolbarListenButtonEnabled();
        translation = !alwaysDisableOnline && config.getFeatureFlags().isTranslateEnabled();
    }

    public static ActionsConfig fromFile(File file, MyLibraryItem item, Service service) {
        try {
            // Returns null when the file is missing, reading fails with an IOException, or parsing
            // yields null; otherwise the JSON is combined with the library item's restrictions.
            if (file.exists()) {
                JsonElement root = new JsonParser().parse(FileHelper.StreamUtils.readStream(new FileInputStream(file)).toString());
                if (root == null) {
                    return null;
                }
                return fromJson(root.getAsJsonObject(), item, service);
            }
        } catch (IOException ignored) {
        }

        return null;
    }

    public static ActionsConfig fromJson(JsonObject json, MyLibraryItem item, Service service) {
        // Each JSON flag is a restriction: true clears the action, false leaves the library-item
        // result unchanged, and &= means the JSON can never turn on an action the item or service
        // disabled. All five keys must be present, because get returns null for a missing key. For
        // example, emailSharing false with blogging true keeps email as it was but clears
        // Facebook, Twitter and OneNote, leaving Instapaper and Evernote untouched.
        ActionsConfig actionsConfig = fromLibraryItem(item, service);
        actionsConfig.emailSharing &= !json.get("emailSharing").getAsBoolean();
        actionsConfig.translation &= !json.get("translation").getAsBoolean();
        // The "sound" key governs listening.
        actionsConfig.listening &= !json.get("sound").getAsBoolean();
        actionsConfig.commenting &= !json.get("comments").getAsBoolean();
        // the "blogging" restriction covers Facebook, Twitter and OneNote sharing
        actionsConfig.facebookSharing &= !json.get("blogging").getAsBoolean();
        actionsConfig.twitterSharing &= !json.get("blogging").getAsBoolean();
        actionsConfig.onenoteSharing &= !json.get("blogging").getAsBoolean();
        return actionsConfig;
    }

    public static ActionsConfig fromArticleInfo(Article info, Service service) {
        // An article with a source uses its source's library item restrictions; an article without
        // one falls back to fromArticle, which needs a non-null service.
        return info.getSource() != null ? fromLibraryItem(info.getSource().getLibraryItem(), service) : fromArticle(service, info);
    }

    public static ActionsConfig fromLibraryItem(MyLibraryItem item, Service service) {
        ActionsConfig actionsConfig = new ActionsConfig(service);
        // A null item yields the plain service baseline.
        if (item != null) {
            // Voting is turned off for compressed items.
            actionsConfig.voteEnabled &= !item.isCompressed();
            actionsConfig.copying &= !item.isCopyingDisabled();
            // Listening survives only if the item supports radio or is synced; the listen-button
            // setting alone is not enough.
            actionsConfig.listening &= item.isRadioSupported() || item.isSynced();
            actionsConfig.facebookSharing &= !item.isFacebookSharingDisabled();
            actionsConfig.twitterSharing &= !item.isTwitterSharingDisabled();
            actionsConfig.emailSharing &= !item.isEmailSharingDisabled();
            actionsConfig.instapaperSharing &= !item.isInstapaperSharingDisabled();
            actionsConfig.evernoteSharing &= !item.isEvernoteSharingDisabled();
            actionsConfig.onenoteSharing &= !item.isOnenoteSharingDisabled();
            actionsConfig.commenting &= !item.isCommentingDisabled();
            actionsConfig.bookmarks &= !item.isBookmarksDisabled();
            actionsConfig.translation &= !item.isTranslationDisabled();
        }
        return actionsConfig;
    }

    public static ActionsConfig fromArticle(Service service, Article article) {
        AppConfig config = AppContainer.peekInstance().getCoreServices();
        ActionsConfig actionsConfig = new ActionsConfig(service);
        // fromArticle overwrites the constructor's result instead of narrowing it. Bookmarks
        // follow trial eligibility alone, even if the offline checks had disabled them, and
        // service must be non-null here.
        actionsConfig.bookmarks = service.isTrialEligible();
        // Listening needs a non-empty kicker on the article as well as the listen-button setting.
        actionsConfig.listening = article != null && !TextUtils.isEmpty(article.kicker) && config.getReadingSettings().isArticleToolbarListenButtonEnabled();

        actionsConfig.voteEnabled = false;
        // General sharing is forced on, while every per-channel share, voting and commenting are
        // forced off, whatever the offline checks decided.
        actionsConfig.generalSharing = true;
        actionsConfig.facebookSharing = false;
        actionsConfig.twitterSharing = false;
        actionsConfig.emailSharing = false;
        actionsConfig.instapaperSharing = false;
        actionsConfig.evernoteSharing = false;
        actionsConfig.onenoteSharing = false;
        actionsConfig.commenting = false;

        // Post management is granted only when the article author's creator name equals the
        // service's user name. A null at any step of that chain leaves it false.
        if (article != null && article.getAuthor() != null && article.getAuthor().getCreatorName() != null && article.getAuthor().getCreatorName().equals(service.getUserName())) {
            actionsConfig.managePost = true;
        }
        return actionsConfig;
    }

    @Override
    public String toString() {
        // Printing is always reported as false, and vote_disabled is the inverse of voteEnabled,
        // so voteEnabled=false renders vote_disabled:true. commenting fills both
        // Comments.enablePost and actionsSupported.commenting.
        return String.format("TextViewAPI.ActionsConfig( {config:{ ui:{ Bookmarks:{ enable:%s}, Comments:{ enablePost:%s}}}, restrictions:{ vote_disabled:%s }, actionsSupported:{ printing:%s, copying:%s, listening:%s, generalSharing:%s, pageViewing:%s, textViewing:%s, facebookSharing:%s, twitterSharing:%s, emailSharing:%s, instapaperSharing:%s, evernoteSharing:%s, commenting:%s, onenoteSharing:%s, translation:%s,  manage_post: %s  }})",
                bookmarks, commenting, !voteEnabled, false, copying, listening, generalSharing, pageViewing, textViewing,
                facebookSharing, twitterSharing, emailSharing, instapaperSharing, evernoteSharing, commenting, onenoteSharing, translation, managePost);
    }
}
