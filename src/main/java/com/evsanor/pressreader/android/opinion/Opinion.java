/*
 * Serializable data holder for one opinion. It can be built empty, with only a web name, or from a
 * JSON object whose keys are matched without regard to case. It also builds the URL of the
 * opinion's map image from the current service's online-view base URL.
 */
package com.evsanor.pressreader.android.opinion;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.core.resources.ResourceCategory;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.io.Serializable;
import java.util.Locale;

public class Opinion implements Serializable {
    public long opinionId;
    public String text;
    public String webName;

    public int followerCount;
    public int visibleFollowerCount;
    public boolean highlighted;
    public boolean followedByCurrentUser;

    public Opinion() {
    }

    public static Opinion withWebName(String webName) {
        Opinion opinion = new Opinion();
        opinion.webName = webName;
        return opinion;
    }

    /**
     * Example: id 42 at 300 by 200 gives base +
     * "opinions/42/map?width=300&height=200&visibleWidth=300"; visibleWidth always repeats width,
     * and Locale.US keeps the digits ASCII.
     */
    public String getMapUrl(int width, int height) {
        return String.format(Locale.US, "%sopinions/%d/map?width=%d&height=%d&visibleWidth=%d",
                ResourceCategory.onlineView.getBaseUrl(AppContainer.peekInstance().getAccount().getCurrentService())
                , opinionId
                , width
                , height
                , width);
    }

    public Opinion(JsonObject json) {
        final JsonParser parser = new JsonParser();
        // The object is reparsed from its string form, so key lowercasing works on a fresh copy
        // and the caller's object is untouched; "OpinionId" then matches "opinionid".
        final JsonObject jo = JsonHelper.lowerCaseKeys(parser.parse(json.toString()).getAsJsonObject());

        opinionId = JsonHelper.getLong(jo, "opinionid");
        text = JsonHelper.getString(jo, "text");
        webName = JsonHelper.getString(jo, "webname");
        followerCount = JsonHelper.getIntOrZero(jo, "numberoffollowers");
        visibleFollowerCount = JsonHelper.getIntOrZero(jo, "numberofvisiblefollowers");
        // highlighted is not read from JSON and keeps its default false.
        followedByCurrentUser = JsonHelper.getBoolean(jo, "followedbycurrentuser");
    }
}
