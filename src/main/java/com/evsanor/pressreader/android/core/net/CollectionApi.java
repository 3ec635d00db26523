/*
 * Builds requests for the article collections REST API and returns them as RxJava Completable or
 * Single values. Most methods create an ApiRequest for a path and HTTP verb, with a body from
 * buildCollectionsJson or buildCollectionBody. updateArticleCollections instead works out which
 * page set the article's pages belong to, chains PageSetService calls, then reloads the library
 * item's layout or updates the native issue's pages. getCollections and getUserCollections unwrap
 * the items member and turn any failure into an empty array.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.events.TitledItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.net.URLEncoder;
import java.util.Set;

public class CollectionApi {

    public static Completable updateArticleCollections(final Service service, final Issue contentIssue,
                                                                                  final Set<Integer> pageIndexes,
                                                                                  final com.evsanor.pressreader.android.reading.nativeflow.model.Issue nativeIssue,
                                                                                  final Set<String> collectionIds) {
        JsonObject collections = buildCollectionsJson(collectionIds);
        final MyLibraryItem mli = contentIssue != null ? contentIssue.getLibraryItem() : null;
        // Picks the target page set: nativeIssue if given, else the layout's issue for
        // pageIndexes, else none; with none, contentIssue must be non-null because its issue id
        // keys the post.
        com.evsanor.pressreader.android.reading.nativeflow.model.Issue issue = nativeIssue != null ? nativeIssue : mli != null && mli.getLayout() != null ? mli.getLayout().getIssueForPages(pageIndexes) : null;
        if (issue == null) {
            // No native issue found: post the collections for the given pages.

            Completable call = PageSetService.postCollectionsForPages(service, contentIssue.getIssueId(), pageIndexes, collections);

            // fromAction defers the layout resubscribe until the post completes, so the layout
            // reloads after the server has the new collections.
            return call.andThen(Completable.fromAction(() -> {
                if(mli != null) {
                    mli.getLayout().subscribe();
                }
            }));

        } else if (issue.hasSamePages(pageIndexes)) {
            // Same pages: post the collections to the existing page set.

            Completable call = PageSetService.postCollections(service, issue.getId(), collections);
            // Only an explicit empty set, where the article leaves every collection, triggers a
            // layout resubscribe here; a null set does not.
            if(collectionIds != null && collectionIds.isEmpty()) {
                call = call.andThen(Completable.fromAction(() -> {
                    if(mli != null) {
                        mli.getLayout().subscribe();
                    }
                }));
            }

            return call;

        } else {
            // Different pages: update the page set first, then post the collections.
            return PageSetService.updatePageSet(service, issue.getId(), pageIndexes)
                        .andThen(PageSetService.postCollections(service, issue.getId(), collections))
                        .andThen(Completable.fromAction(() -> {
                            // Without a library item there is no layout to reload, so the native
                            // issue's pages are replaced locally to match pageIndexes.
                            if(mli != null) {
                                mli.getLayout().subscribe();
                            }
                            else {
                                issue.replacePages(pageIndexes);
                            }
                        }));
        }
    }


    public static Completable setArticleCollections(Service service, String articleId, Set<String> collectionIds) {
        // A null or empty set becomes a DELETE of the article's collections rather than a PUT with
        // an empty list.
        if (collectionIds == null || collectionIds.isEmpty())
            return removeArticleFromCollections(service, articleId);

        // For ids a and b the PUT body is {"collections":[{"id":"a"},{"id":"b"}]}.
        ApiRequest request = new ApiRequest(service, String.format("v1/articles/%s/collections/", articleId))
                .setJsonBody(buildCollectionsJson(collectionIds));
        return Completable.fromSingle(request.put());
    }

    public static Single<JsonElement> createCollection(Service service, String name, boolean isPublic) {
        ApiRequest request = new ApiRequest(service, "collections/")
                .setJsonBody(buildCollectionBody(name, isPublic));
        return request.post();
    }

    /**
     * Produces {"name": name, "isPublic": isPublic}, shared by createCollection and
     * updateCollection.
     */
    private static JsonObject buildCollectionBody(String name, boolean isPublic) {
        JsonObject propsObj = new JsonObject();
        propsObj.addProperty("name", name);
        propsObj.addProperty("isPublic", isPublic);
        return propsObj;
    }

    public static Completable removeArticleFromCollections(Service service, String articleId) {
        ApiRequest request = new ApiRequest(service, String.format("v1/articles/%s/collections/", articleId));
        // The TitledItem with the article id is posted on RxBus only after the DELETE completes;
        // nothing is posted on error.
        return Completable.fromSingle(request.delete())
                .doOnComplete(() -> RxBus.getInstance().post(new TitledItem(articleId)));
    }

    public static Single<JsonElement> deleteCollection(Service service, String collectionId) {
        ApiRequest request = new ApiRequest(service, String.format("collections/%s/", collectionId));
        return request.delete();
    }

    public static Single<JsonElement> updateCollection(Service service, String collectionId, String name, boolean isPublic) {
        ApiRequest request = new ApiRequest(service, String.format("collections/%s/", collectionId))
                .setJsonBody(buildCollectionBody(name, isPublic));
        return request.put();
    }

    public static Single<JsonElement> getArticleCollections(Service service, String articleId) {
        ApiRequest request = new ApiRequest(service, String.format("v1/articles/%s/collections/", articleId));
        return request.get();
    }

    public static Single<JsonElement> getCollections(Service service) {
        ApiRequest request = new ApiRequest(service, "collections/");
        // A response without items maps to null, which RxJava 2 turns into an error, so it also
        // ends as an empty array, as does any request failure; callers cannot tell failure from
        // having no collections.
        return request.get()
                .map(jsonElement -> jsonElement.getAsJsonObject().get("items"))
                .onErrorReturn(throwable -> new JsonArray());
    }

    public static Single<JsonElement> getUserCollections(Service service, String userName, boolean excludePrivate) {
        ApiRequest request = new ApiRequest(service, "user/" + URLEncoder.encode((userName))
                + "/collections")
                .setVerifyClient(excludePrivate);
        // Same unwrapping and empty-array fallback as getCollections, applied to another user's
        // collections path.
        return request.get()
                .map(jsonElement -> jsonElement.getAsJsonObject().get("items"))
                .onErrorReturn(throwable -> new JsonArray());
    }


    /**
     * Pages through a collection 18 items at a time, with startToken selecting the page; it uses
     * the account's current service instead of taking one, and String.valueOf turns a null
     * userName into the text null.
     */
    public static Single<JsonElement> getCollectionItems(String userName, String collectionName, boolean excludePrivate, String startToken) {
        ApiRequest request = new ApiRequest(AppContainer.peekInstance().getAccount().getCurrentService(), "users/" + URLEncoder.encode(String.valueOf(userName))
                + "/collections/" + URLEncoder.encode(collectionName)
                + "/items")
                .addQueryParam("useContentProxy", "true")
                .addQueryParam("startToken", startToken)
                .addQueryParam("limit", "18")
                .setVerifyClient(excludePrivate);
        return request.get();
    }

    /**
     * Always returns an object with a collections key: null and empty sets both give an empty
     * array, and array order follows the set's iteration order.
     */
    public static JsonObject buildCollectionsJson(Set<String> collectionIds) {
        JsonObject collectionsJson = new JsonObject();
        if (collectionIds != null && collectionIds.size() > 0) {
            JsonArray collectionsArray = new JsonArray();
            for(String id : collectionIds) {
                JsonObject idJson = new JsonObject();
                idJson.addProperty("id", id);

                collectionsArray.add(idJson);
            }
            collectionsJson.add("collections", collectionsArray);
        }
        else {
            collectionsJson.add("collections", new JsonArray());
        }
        return collectionsJson;
    }
}
