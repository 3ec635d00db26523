package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.HomeFeedApi;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.EndOfListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.view.model.ItemKey;

import g.b.r;
import g.b.x;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Profile feed in pages of up to 20 articles, each continued with the "Token" from the previous
 * response.
 */
public class ProfileFeedProvider extends BaseFeed {

    private ItemKey profileConfig;

    public ProfileFeedProvider(Service service, ItemKey profileConfig) {
        super(service);
        this.profileConfig = profileConfig;
    }

    @Override
    public String getProfileKey() {
        return String.valueOf(profileConfig.getName());
    }

    @Override
    protected r<List<ListItem>> createSource() {
        return HomeFeedApi.getMonitorArticles(service, pageToken, profileConfig.getId(), 20)
                .H(3L)
                .D(g.b.k0.a.a())
                .v(element -> parseProfileArticles(element))
                .R();
    }

    @Override
    protected String getEndpoint() {
        return "profile";
    }

    /**
     * An empty "Articles" array marks the feed exhausted and yields a single end-of-list item. A
     * non-empty one stores the next token and builds the items. A missing or non-array "Articles"
     * fails with an IOException.
     */
    private g.b.b0 parseProfileArticles(JsonElement response) {
        JsonObject data = response.getAsJsonObject();
        if (data.has("Articles")) {
            JsonElement articlesElement = data.get("Articles");
            if (articlesElement.isJsonArray()) {
                JsonArray articlesArray = articlesElement.getAsJsonArray();
                if (articlesArray.size() == 0) {
                    exhausted = true;
                    List<ListItem> record = new ArrayList<>();
                    record.add(new EndOfListItem());
                    return x.B(record);
                } else {
                    pageToken = data.get("Token").getAsString();
                    return buildItems(articlesArray);
                }
            }
        }

        return x.t(new IOException("Something went wrong"));
    }
}
