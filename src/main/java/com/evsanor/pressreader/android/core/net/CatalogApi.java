/*
 * Searches the publication catalog of the account's current service and turns the JSON reply into
 * Publication objects. The request asks for items ordered by descending rank, capped at the given
 * size, and the mapping step walks the reply's items array, reading each item's name, cid and
 * latest issue date into a new Publication.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CatalogApi {

    /**
     * The service is looked up through AppContainer when this method is called, not when the
     * Single is subscribed, so a later service switch does not redirect an already built request.
     */
    public static Single<List<Publication>> searchPublications(String query, int size) {
        return new ApiRequest(AppContainer.peekInstance().getAccount().getCurrentService(), "catalog/publications")
                .addQueryParam("orderBy", "rank desc")
                .addQueryParam("q", query)
                .addQueryParam("limit", String.valueOf(size))
                .get2()
                .map(new Function<JsonElement, List<Publication>>() {
                    @Override
                    public List<Publication> apply(JsonElement jsonElement) throws Exception {
                        List<Publication> result = new ArrayList<>();
                        // A null reply, an absent items key or an explicit JSON null all yield an
                        // empty list rather than an error.
                        if (jsonElement != null) {
                            final JsonObject jsonObject = jsonElement.getAsJsonObject();
                            if (jsonObject.has("items") && !jsonObject.get("items").isJsonNull()) {
                                JsonArray items = jsonObject.get("items").getAsJsonArray();
                                if (!items.isJsonNull()) {
                                    // One formatter serves the whole loop and stays local to this
                                    // apply call. The pattern carries no zone, so issue dates are
                                    // read in the device's default time zone.
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                                    for (int i = 0; i < items.size(); i++) {
                                        JsonObject item = items.get(i).getAsJsonObject();
                                        Publication publication = new Publication();

                                        // name and cid are required: if either is absent,
                                        // getAsJsonPrimitive gives null and the call on it throws
                                        // out of apply, which fails the whole Single instead of
                                        // skipping that item.
                                        publication.setTitle(item.getAsJsonPrimitive("name").getAsString());
                                        publication.setCid(item.getAsJsonPrimitive("cid").getAsString());
                                        // The issue date is optional: if latestIssue or issueDate
                                        // is absent or does not match the pattern, the error is
                                        // printed and the publication is still added with
                                        // issueDate left unset.
                                        try {
                                            publication.issueDate = format.parse(item.getAsJsonObject("latestIssue").getAsJsonPrimitive("issueDate").getAsString());
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                        result.add(publication);
                                    }
                                }
                            }
                        }
                        return result;
                    }
                });
    }
}
