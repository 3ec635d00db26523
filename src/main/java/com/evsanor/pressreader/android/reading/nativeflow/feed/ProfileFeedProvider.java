/*
 * Pages through the articles of one profile, selected by the ItemKey's id, twenty per request.
 * Each response's Token becomes the inherited pageToken for the next createSource call. An empty
 * Articles array marks the feed exhausted and yields only an end marker, and any other response
 * shape fails the page.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import io.reactivex.SingleSource;

import io.reactivex.schedulers.Schedulers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.HomeFeedApi;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.EndOfListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.view.model.ItemKey;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileFeedProvider extends BaseFeed {

    private ItemKey profileConfig;

    public ProfileFeedProvider(Service service, ItemKey profileConfig) {
        super(service);
        this.profileConfig = profileConfig;
    }

    @Override
    public String getDisplayTitle() {
        // String.valueOf turns a null name into the text null rather than throwing.
        return String.valueOf(profileConfig.getName());
    }

    @Override
    protected Observable<List<ListItem>> createSource() {
        // pageToken is read when createSource is called. The request is retried up to three more
        // times, then parsed on the computation scheduler.
        return HomeFeedApi.getMonitorArticles(service, pageToken, profileConfig.getId(), 20)
                .retry(3L)
                .observeOn(Schedulers.computation())
                .flatMap(element -> parseProfileArticles(element))
                .toObservable();
    }

    @Override
    protected String getEndpoint() {
        return "profile";
    }

    private Single<List<ListItem>> parseProfileArticles(JsonElement response) {
        JsonObject data = response.getAsJsonObject();
        if (data.has("Articles")) {
            JsonElement articlesElement = data.get("Articles");
            if (articlesElement.isJsonArray()) {
                JsonArray articlesArray = articlesElement.getAsJsonArray();
                if (articlesArray.size() == 0) {
                    exhausted = true;
                    List<ListItem> record = new ArrayList<>();
                    record.add(new EndOfListItem());
                    return Single.just(record);
                } else {
                    // A non-empty page must carry Token, or this throws and the page fails.
                    pageToken = data.get("Token").getAsString();
                    return parseItems(articlesArray);
                }
            }
        }

        // A missing or non-array Articles member ends here.
        return Single.error(new IOException("Something went wrong"));
    }
}
