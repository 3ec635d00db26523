/*
 * Extends the UserSummary fields with a background image id and an optional block of public
 * contact details, read from the same JSON profile element.
 */
package com.evsanor.pressreader.android.core.social;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evsanor.pressreader.android.json.JsonHelper;

public class PublisherProfile extends UserSummary {
    public String imageId;
    public PublicInfo publicInfo;

    public PublisherProfile(JsonElement jsonElem) {
        super(jsonElem);
        imageId = JsonHelper.getString(jsonElem, "BackgroundImageSettings.ImageId");
        // Both spellings are passed, matching the capitalized and camelCase key forms UserSummary
        // also handles; publicInfo stays null when the lookup finds no object.
        JsonObject jsonPublicInfo = JsonHelper.firstJsonObject(jsonElem, "PublicInfo", "publicInfo");
        if (jsonPublicInfo != null) {
            // A plain Gson instance does not filter on @Expose, so every field is eligible; JSON
            // names come from @SerializedName.
            Gson gson = new Gson();
            this.publicInfo = gson.fromJson(jsonPublicInfo, PublicInfo.class);
        }
    }

    /**
     * Gson target for the public info block, where a field whose key is absent stays null; only
     * name also accepts a lowercase key, and title is read only from lowercase title.
     */
    public static class PublicInfo {
        @Expose
        @SerializedName("Company")
        public String company;

        @Expose
        @SerializedName("Email")
        public String email;

        @Expose
        @SerializedName("Facebook")
        public String facebook;

        @Expose
        @SerializedName("FacebookProfileLink")
        public String facebookProfileLink;

        @Expose
        @SerializedName("FacebookUserName")
        public String facebookUserName;

        @Expose
        @SerializedName("Google")
        public String google;

        @Expose
        @SerializedName("GoogleProfileLink")
        public String googleProfileLink;

        @Expose
        @SerializedName("GoogleUserName")
        public String googleUserName;

        @Expose
        @SerializedName(value = "Name", alternate = "name")
        public String name;

        @Expose
        @SerializedName("Tel")
        public String tel;

        @Expose
        @SerializedName("title")
        public String title;

        @Expose
        @SerializedName("Twitter")
        public String twitter;

        @Expose
        @SerializedName("TwitterProfileLink")
        public String twitterProfileLink;

        @Expose
        @SerializedName("TwitterUserName")
        public String twitterUserName;

        @Expose
        @SerializedName("Website")
        public String website;
    }
}
