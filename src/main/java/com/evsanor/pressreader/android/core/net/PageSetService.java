/*
 * Wraps the v1 page-set endpoints: creating a page set from an issue id and page numbers, reading
 * and updating it, listing an issue's page sets, getting direct links, and reading or writing
 * collections. Several calls chain createPageSet, which emits the new set's id, into a second
 * request through flatMap. The second request therefore runs only after creation succeeds, and a
 * creation error fails the whole chain. getCollectionsByIssue sends one collections request per id
 * and zips the answers back into a map.
 */
package com.evsanor.pressreader.android.core.net;

import io.reactivex.Completable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.reading.nativeflow.model.FeedTag;
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue;

import io.reactivex.Completable;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PageSetService {

    /**
     * Although named get, this PUTs the body to the collections endpoint. postCollections and
     * postCollectionsForPages both go through it.
     */
    private static Single<JsonElement> getCollectionsForPageSet(String pageSetId, Service service, JsonObject jsonObject) {
        return new ApiRequest(service, String.format("v1/pagesets/%s/collections/", pageSetId))
                .setJsonBody(jsonObject).put();
    }

    /**
     * Completable.fromSingle discards the response, so callers see only success or error.
     */
    public static Completable postCollections(Service service, String id, JsonObject body) {
        return Completable.fromSingle(getCollectionsForPageSet(id, service, body));
    }

    /**
     * Creates a page set for the given pages of issue id, then PUTs body to that new set's
     * collections.
     */
    public static Completable postCollectionsForPages(final Service service, String id, Set<Integer> pages, final JsonObject body) {
        return Completable.fromSingle(createPageSet(service, id, pages)
                .flatMap(new Function<String, SingleSource<JsonElement>>() { // pageset id
                    @Override
                    public Single<JsonElement> apply(String s) {
                        return getCollectionsForPageSet(s, service, body);
                    }
                }));
    }

    /**
     * The body has the issue id and a pages array, e.g. issue X with pages 1 and 2 gives
     * {"issue":"X","pages":[1,2]}. It emits the id string from the response; a missing id field
     * fails the Single.
     */
    public static Single<String> createPageSet(Service service, String id, Set<Integer> pages) {
        JsonObject body = new JsonHelper.JsonObjectBuilder()
                .addString("issue", id)
                .addArray("pages", pages)
                .build();
        return new ApiRequest(service, "v1/pagesets/")
                .setJsonBody(body)
                .post()
                .map(new Function<JsonElement, String>() { // response
                    @Override
                    public String apply(JsonElement jsonElement) {
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        return jsonObject.get("id").getAsString();
                    }
                });
    }

    public static Single<JsonElement> getDirectLinkForIssue(final Service service, String id, Set<Integer> pages) {
        return createPageSet(service, id, pages)
                .flatMap(new Function<String, SingleSource<? extends JsonElement>>() {
                    @Override
                    public Single<JsonElement> apply(String pageSetId) {
                        return getDirectLink(pageSetId, service);
                    }
                });
    }

    public static Single<JsonElement> getDirectLink(String pageSetId, Service service) {
        return new ApiRequest(service,
                String.format("v1/pagesets/%s/directlink/", pageSetId))
                .get();
    }

    /**
     * Replaces the page list with a PUT and ignores the response body.
     */
    public static Completable updatePageSet(Service service, String id, Set<Integer> pages) {
        JsonObject body = new JsonHelper.JsonObjectBuilder()
                .addArray("pages", pages)
                .build();
        return new ApiRequest(service, String.format("v1/pagesets/%s", id))
                .setJsonBody(body)
                .put()
                .ignoreElement();
    }

    public static Single<JsonElement> getCollections(Service service, String id) {
        return new ApiRequest(service, String.format("v1/pagesets/%s/collections/", id))
                .get();
    }

    /**
     * Builds one Issue per element of the pageSets array, in response order. A missing pageSets
     * field fails the Single.
     */
    public static Single<List<Issue>> getPageSets(Service service, String id) {
        return new ApiRequest(service, String.format("v1/issues/%s/pagesets", id))
                .get()
                .map(new Function<JsonElement, List<Issue>>() {
                    @Override
                    public List<Issue> apply(JsonElement obj) {
                        JsonArray jsonArray = obj.getAsJsonObject().get("pageSets").getAsJsonArray();
                        List<Issue> pages = new ArrayList<>(jsonArray.size());

                        for(int i = 0; i< jsonArray.size(); ++i) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                            pages.add(new Issue(jsonObject));
                        }

                        return pages;
                    }
                });
    }

    public static Single<JsonElement> getPageSet(Service service, String id) {
        return new ApiRequest(service, String.format("v1/pagesets/%s", id))
                .get();
    }

    /**
     * Empty input returns an empty map at once, so zip is never called with no sources. Each id is
     * passed to getCollections, which queries the pagesets collections path.
     */
    public static Single<HashMap<String, Set<FeedTag>>> getCollectionsByIssue(final Service service, final Set<String> issueIds) {
        if (issueIds.isEmpty()) {
            return Single.just(new HashMap<String, Set<FeedTag>>());
        }

        // LinkedHashSet keeps the requests in issueIds iteration order. The zip function relies on
        // that order to match objs[i] back to its id, so issueIds must iterate the same way both
        // times.
        Set<Single<JsonElement>> singles = new LinkedHashSet<>(issueIds.size());
        for(String id : issueIds) {
            singles.add(getCollections(service, id));
        }
        return Single.zip(singles, new Function<Object[], HashMap<String, Set<FeedTag>>>() {
            @Override
            public HashMap<String, Set<FeedTag>> apply(Object[] objs) {
                HashMap<String, Set<FeedTag>> map = new HashMap<>(issueIds.size());
                int i = 0;

                for(String id : issueIds) {
                    // Position i of objs is the response for the i-th id, so with ids a then b,
                    // objs[0] fills a's set. Tags that are equal as FeedTags collapse into one.
                    JsonArray collectionsArray = ((JsonElement)objs[i++]).getAsJsonObject().get("collections").getAsJsonArray();
                    Set<FeedTag> collections = new HashSet<>(collectionsArray.size());

                    for(int j = 0; j < collectionsArray.size(); ++j) {
                        collections.add(new FeedTag(collectionsArray.get(j).getAsJsonObject()));
                    }
                    map.put(id, collections);
                }

                return map;
            }
        });
    }
}
