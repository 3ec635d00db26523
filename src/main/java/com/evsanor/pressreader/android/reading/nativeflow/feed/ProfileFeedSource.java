/*
 * Supplies a social profile's feed: first a single item describing the profile, then pages of 20
 * feed entries turned into article items. Profile details load once, at construction. The profile
 * id is resolved, header and collections are fetched together, and the result goes into a replay
 * subject that createSource later reads. The profileLoaded flag switches createSource from that
 * header to feed pages, and pageToken and exhausted carry paging state between calls. When
 * currentProfileId is null, the id comes from getCurrentProfile. Only in that case are fetched
 * pages appended to a private cache file, which serves as the whole feed when offline.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import io.reactivex.SingleSource;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Optional;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.glide.util.GlideModels;
import com.evsanor.pressreader.android.core.net.SocialProfileApi;
import com.evsanor.pressreader.android.core.social.UserDetails;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.EndOfListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.PublicationItem;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCache;
import com.evsanor.pressreader.android.reading.nativeflow.cache.ProfileHeaderStore;

import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ProfileFeedSource extends DataProvider {
    private final String userId;
    /**
     * profileId may be filled in later by resolveProfileId. currentProfileId keeps the constructor
     * value and selects the null-id behaviour throughout.
     */
    private String profileId;
    private String currentProfileId;
    /**
     * Token of the next feed page. "0" requests the first page, and refresh restores it.
     */
    private String pageToken = "0";
    private boolean exhausted;

    private boolean profileLoaded;
    private boolean profilePrivate;
    /**
     * A ReplaySubject keeps the one details value, or the error, so subscribers arriving after the
     * constructor's load still receive it.
     */
    private Subject<UserDetails> profileSubject = ReplaySubject.create();

    /**
     * With a constructor-supplied id the header comes from fetchProfileHeader, otherwise from
     * getProfileHeader; both take the resolved id.
     */
    private Single<JsonElement> loadHeader(Optional<String> profileIdRequest) {
        if (currentProfileId != null) {
            return profileHeaderStore.fetchProfileHeader(profileIdRequest.getValue());
        }
        else {
            return profileHeaderStore.getProfileHeader(profileIdRequest.getValue());
        }
    }

    /**
     * Same condition as loadHeader: a supplied id reads getTemporaryCollections from offset 0, and
     * a null one uses loadCollections.
     */
    private Single<JsonElement> loadCollectionsFor(Optional<String> profileIdRequest) {
        return currentProfileId != null ?
                collectionsCache.getTemporaryCollections(service, profileIdRequest.getValue(), 0, false) :
                collectionsCache.loadCollections(service, profileIdRequest.getValue());
    }

    /**
     * Header and collections are zipped, so details are built only when both succeed. The
     * collections element must be a JSON array for setArticles.
     */
    private Single<UserDetails> combineProfile(Optional<String> profileRequest) {
       return loadHeader(profileRequest).zipWith(
                loadCollectionsFor(profileRequest),
                Pair::new
        ).map(response -> {
           return new UserDetails()
                   .load(response.first)
                   .setArticles(response.second.getAsJsonArray());
        });
    }

    /**
     * Marks the profile loaded so the next createSource moves on to feed pages. It also records
     * the publisher's privacy flag.
     */
    private PublicationItem toPublicationItem(UserDetails details) {
        profileLoaded = true;
        profilePrivate = details.publisher.isProfilePrivate;
        return new PublicationItem(details);
    }

    /**
     * Completes after the subject's one value; a failure of the constructor's load surfaces here
     * as the error.
     */
    private Single<ListItem> loadProfile() {
        return Single.fromObservable(getProfileSubject().map(this::toPublicationItem));
    }

    /**
     * Online with no id, the id is fetched once and stored, so later calls take the direct branch
     * below. Offline with no id, the empty or null id is passed on as is.
     */
    private Single<Optional<String>> resolveProfileId() {
        if (TextUtils.isEmpty(profileId) && NetworkMonitor.isNetworkConnected()) {
            return SocialProfileApi.getCurrentProfile().map(new Function<JsonElement, Optional<String>>() {
                @Override
                public Optional<String> apply(JsonElement jsonElement) {
                    profileId = jsonElement.getAsJsonObject().get("ProfileId").getAsString();
                    return Optional.of(profileId);
                }
            });
        }
        return Single.just(Optional.of(profileId));
    }

    @Inject
    PageSizer pageSizer;
    @Inject
    CollectionsCache collectionsCache;
    @Inject
    ProfileHeaderStore profileHeaderStore;

    /**
     * For each ArticleBlock whose article has no primary block, pageSizer picks a page image. A
     * found page becomes the primary block, and Glide's submit starts loading it in the
     * background. Result is returned as given.
     */
    private List resolveBlocks(List<ListItem> blocks, List result) {
        for(ListItem item : blocks) {
            if (item instanceof ArticleBlock) {
                ArticleBlock ab = (ArticleBlock)item;
                Article article = ab.getArticle();

                if (article.getPrimaryBlock() == null) {
                    ImageBlock page = pageSizer.pickBestPage(article);

                    if (page != null) {
                        article.setPrimaryBlock(page);

                        Glide.with(
                                AppContainer.peekInstance().getAppContext())
                                .load(GlideModels.fallback(page))
                                .submit();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Offline, the loaded articles pass through unchanged. Online, FeedRelatedTask runs on the
     * Android main thread with both lists, and its return value becomes the emission.
     */
    private Observable attachArticleBlocks(List<ListItem> blocks, List<ListItem> articles) {
        if (!NetworkMonitor.isNetworkConnected()) {
            return Observable.just(articles);
        }

        return Observable.fromCallable(new FeedRelatedTask(this, blocks, articles))
                .subscribeOn(AndroidSchedulers.mainThread());

    }

    public ProfileFeedSource(Service service, String profileId, String userId) {
        super(service);
        this.profileId = profileId;
        this.currentProfileId = profileId;
        this.userId = userId;

        // Injection has to finish before the profile load below, because combineProfile reads
        // collectionsCache and profileHeaderStore.
        AppContainer.peekInstance().getAppComponent().inject(this);

        // Online with no id, the cache file is removed so appending starts from an empty cache.
        if (NetworkMonitor.isNetworkConnected() && profileId == null) {
            AppContainer.peekInstance().getAppContext().deleteFile("profile_feed_cache");
        }

        // The profile load starts at construction, and its result (or its failure, such as an
        // unknown profile) reaches profileSubject.
        resolveProfileId()
                .flatMap(id -> combineProfile(id))
                .subscribe(this::onProfileLoaded, profileSubject::onError);
    }

    @Override
    public boolean isExhausted() {
        return exhausted;
    }

    @Override
    public void refresh() {
        pageToken = "0";
        exhausted = false;
        // Clearing profileLoaded makes the next createSource emit the header item again, taken
        // from profileSubject, which still holds the details loaded at construction.
        profileLoaded = false;
        // Paging restarts from the first page, so the cached own feed is rebuilt from scratch.
        if (NetworkMonitor.isNetworkConnected() && currentProfileId == null) {
            AppContainer.peekInstance().getAppContext().deleteFile("profile_feed_cache");
        }
    }


    public Observable<UserDetails> getProfileSubject() {
        return profileSubject;
    }

    /**
     * Completing right after the value lets Single.fromObservable in loadProfile finish with it.
     */
    private void onProfileLoaded(UserDetails details) {
        profileSubject.onNext(details);
        profileSubject.onComplete();
    }

    @Override
    protected void dispatchCallback(JsonArray items, int code, int hasMoreData) {
        // Only the null-id feed is cached.
        if (currentProfileId != null) {
            return;
        }

        FileInputStream localFeed = null;

        // openFileInput throws when the file does not exist; localFeed then stays null and the new
        // items are written alone.
        try {
            localFeed = AppContainer.peekInstance().getAppContext().openFileInput("profile_feed_cache");
        }
        catch (Exception e) {
            // no cached feed yet
        }

        try {
            if (localFeed != null) {
                StringBuilder json = StreamUtils.readStream(localFeed);
                JsonElement element = new JsonParser().parse(json.toString());
                JsonArray jsonaArray = element.getAsJsonArray();

                // Stored entries come first and the new page follows them; for example, a 20-entry
                // cache plus a 20-entry page becomes 40. The file is then overwritten with the
                // combined array.
                jsonaArray.addAll(items);

                items = jsonaArray;
            }

            FileOutputStream  fileOutputStream = AppContainer.peekInstance().getAppContext().openFileOutput("profile_feed_cache", Context.MODE_PRIVATE);
            try {
                fileOutputStream.write(items.toString().getBytes());
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e) {
            // Read, parse and write failures are only printed; the callback itself does not fail.
            e.printStackTrace();
        }
    }

    /**
     * && binds tighter than ||. For a null-id feed whose id has since resolved to X, both null and
     * X match; for a feed built with id X, only X matches.
     */
    public boolean matchesProfile(String profileId) {
        return currentProfileId == null
                && profileId == null
                || this.profileId != null
                && this.profileId.equals(profileId);
    }

    private Single<List<ListItem>> loadFeed() {
        // Offline, the whole cache file is the feed and no further page follows. A missing file
        // makes the Single fail with the openFileInput exception.
        if (!NetworkMonitor.isNetworkConnected()) {
            exhausted = true;
            return mapToItems(Single.fromCallable(() -> {
                FileInputStream localFeed = AppContainer.peekInstance().getAppContext().openFileInput("profile_feed_cache");

                StringBuilder json = StreamUtils.readStream(localFeed);
                JsonElement element = new JsonParser().parse(json.toString());
                JsonArray jsonaArray = element.getAsJsonArray();

                return jsonaArray;
            }));
        }

        return resolveProfileId()
                .observeOn(Schedulers.computation())
                .flatMap(new Function<Optional<String>, Single<List<ListItem>>>() {
                    @Override
                    public Single<List<ListItem>> apply(Optional<String> profileId) {
                        // Requests 20 entries from pageToken for the resolved id and userId,
                        // resubscribing up to three more times on failure.
                        return SocialProfileApi.getProfileFeed(profileId.getValue(), userId, false, pageToken, 20)
                                .retry(3L)
                                .observeOn(Schedulers.computation())
                                .flatMap(new Function<JsonElement, Single<List<ListItem>>>() {
                                    @Override
                                    public Single<List<ListItem>> apply(JsonElement response) {
                                        JsonObject jsonObject = response.getAsJsonObject();

                                        if (jsonObject.has("FeedItems")) {
                                            JsonElement feedItems = jsonObject.get("FeedItems");

                                            if (feedItems.isJsonArray()) {
                                                JsonArray array = feedItems.getAsJsonArray();

                                                // An empty page ends paging with only an end marker.
                                                if (array.size() == 0) {
                                                    exhausted = true;
                                                    List<ListItem> listItems = new ArrayList<>();
                                                    listItems.add(new EndOfListItem());

                                                    return Single.just(listItems);
                                                }

                                                // The next page's token is stored before details
                                                // load.
                                                pageToken = jsonObject.get("Token").getAsString();
                                                return loadMissingData(array, createRequestParams());
                                            }
                                        }

                                        // Reached when FeedItems is missing or not an array.
                                        return Single.error(new IOException("Something went wrong"));
                                    }
                                });

                    }
                });
    }

    @Override
    protected Observable<List<ListItem>> loadArticleDetails(List<ListItem> blocks) {
        return super.loadArticleDetails(blocks)
                .flatMap(articles -> attachArticleBlocks(blocks, articles));
    }

    @Override
    protected Observable<List<ListItem>> createSource() {
        // Before the header is mapped, the source is a one-element list holding the profile item;
        // afterwards each call loads one feed page.
        if (profileLoaded) {
            return loadFeed().toObservable();
        }

        return loadProfile().toObservable().toList().toObservable();
    }

    @Override
    protected HashMap<String, String> createRequestParams() {
        return new HashMap<String, String>() {{
            // Carries the profile id as resolved so far, which stays null until resolveProfileId
            // fills it.
            put("socialProfileId", profileId);
        }};
    }

    public List preloadBlocks(List blocks, List result) {
        resolveBlocks(blocks, result);
        return result;
    }

    @Override
    protected String getEndpoint() {
        return "profile";
    }
}
