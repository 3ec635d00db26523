/*
 * Parses a campaign gift from JSON into public fields. These cover the user's flags, the owner
 * profile, the theme colours, the offer texts, the first-page size and the remaining claims. When
 * the gift type is 1, it also resolves the gifted issue, and when a `VideoAd` object is present it
 * parses that too. Every field is assigned once in the constructor, and callers then read or
 * change the fields directly.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo;

public class CampaignGift {
    public boolean claimed;
    public boolean canShare;
    public boolean canManage;
    public boolean following;
    public int giftType;
    public NewspaperInfo giftIssue;
    public String campaignId;
    public String profileId;
    public String coverFileId;
    public String backgroundColor;
    public String buttons;
    public int textColor;
    public String offerText;
    public String motto;
    public String logoImageId;
    public int firstPageWidth;
    public int firstPageHeight;
    public String photoUrl;
    public String nickname;
    public int remainingClaims;
    public int status;
    public VideoAd videoAd;

    public CampaignGift(JsonObject json) {

        campaignId = JsonHelper.getStringLower(json, "CampaignId");
        // The nested objects are fetched once here and then reused as the source for the flat
        // fields below.
        JsonObject giftItem = JsonHelper.getJsonObjectLower(json, "GiftItem");
        JsonObject user = JsonHelper.getJsonObjectLower(json, "User");
        JsonObject theme = JsonHelper.getJsonObjectLower(json, "Theme");
        // The colours come from inside the theme object, not from the root.
        JsonObject colors = JsonHelper.getJsonObjectLower(theme, "Colors");
        JsonObject profile = JsonHelper.getJsonObjectLower(json, "Owner");
        JsonObject jsonOffer = JsonHelper.getJsonObjectLower(json, "Offer");
        status = JsonHelper.getIntLower(json, "Status");
        claimed = JsonHelper.getBooleanLower(user, "Claimed");
        canShare = JsonHelper.getBooleanLower(user, "CanShare");
        canManage = JsonHelper.getBooleanLower(user, "CanManage");
        following = JsonHelper.getBooleanLower(user, "Following");
        profileId = JsonHelper.getStringLower(profile, "ProfileId");

        // Theme
        coverFileId = JsonHelper.getStringLower(theme, "Cover.FileId");
        backgroundColor = JsonHelper.getStringLower(colors, "Background");
        String color = JsonHelper.getStringLower(colors, "Text");
        // A missing or empty text colour becomes `Color.BLACK`. Any other value goes to
        // `Color.parseColor`, which throws `IllegalArgumentException` for a string it cannot
        // parse.
        textColor = TextUtils.isEmpty(color) ? Color.BLACK : Color.parseColor(color);
        // The background and button colours stay strings. Only the text colour is turned into an
        // int.
        buttons = JsonHelper.getStringLower(colors, "Buttons");

        //Offer
        offerText = JsonHelper.getStringLower(jsonOffer, "Text").trim();
        // The offer strings are trimmed, so each one has to be non-null by this point.
        motto = JsonHelper.getStringLower(jsonOffer, "Motto").trim();
        logoImageId = JsonHelper.getStringLower(jsonOffer, "logoImageId").trim();

        //GiftItem
        JsonObject firstPage = JsonHelper.getJsonObjectLower(giftItem, "FirstPage");
        firstPageWidth = JsonHelper.getIntLower(firstPage, "Width");
        // The first-page size comes from the gift item's `FirstPage` object.
        firstPageHeight = JsonHelper.getIntLower(firstPage, "Height");

        nickname = JsonHelper.getStringLower(profile, "Nickname");
        photoUrl = JsonHelper.getStringLower(profile, "PhotoUrl");
        JsonObject claims = JsonHelper.getJsonObjectLower(json, "Claims");
        // The remaining claim count comes from a separate `Claims` object.
        remainingClaims = JsonHelper.getIntLower(claims, "Remaining");

        giftType = JsonHelper.getIntLower(giftItem, "GiftType");
        // Only gift type 1 carries an issue. It is built from the `IssueKey` string, and for every
        // other type `giftIssue` stays null.
        if(1 == giftType) {
            giftIssue = NewspaperInfo.fromIssueString(JsonHelper.getStringLower(giftItem, "IssueKey"));
        }
        JsonObject videoAdJson = JsonHelper.getJsonObjectLower(json, "VideoAd");
        // `videoAd` stays null unless a `VideoAd` JSON object is present.
        if(videoAdJson != null && videoAdJson.isJsonObject()) {
            videoAd = new VideoAd(videoAdJson);
        }
    }

    /**
     * Holds a video ad's provider, minimum watching time and one provider-specific parameter.
     */
    public static class VideoAd {
        private String provider;
        private int minWatchingTime;
        private String providerParameter; //SpotX - channelId, Youtube - videoId

        public VideoAd(JsonObject json) {
            provider = JsonHelper.getStringLower(json, "provider");
            minWatchingTime = JsonHelper.getIntLower(json, "minWatchingTime");
            // The provider names are compared exactly, case included. For any provider other than
            // `SpotX` or `YouTube`, `providerParameter` stays null.
            if(provider.equals("SpotX")) {
                providerParameter = JsonHelper.getStringLower(json, "parameters.channel");
            } else if(provider.equals("YouTube")) {
                providerParameter = JsonHelper.getStringLower(json, "parameters.videoId");
            }
        }

        public String getProvider() {
            return provider;
        }
    }
}
