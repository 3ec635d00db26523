/*
 * Calls the gift endpoints, mostly on the account's default service. The operations are allocating
 * a campaign gift (optionally followed by favoriting by cid), reading a gift's direct link,
 * changing gifted access through an XML request, and loading a campaign promo block. Gifted-access
 * changes report back through a mutable GiftAccessState that the XML response listener updates
 * during parsing.
 */
package com.evsanor.pressreader.android.core.net;

import android.sax.EndTextElementListener;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.model.CampaignGift;
import com.evsanor.pressreader.android.json.JsonHelper;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

public class GiftApi {

    /**
     * Posts to the campaign's allocategift path with no body; for example, campaign "42" gives
     * gifts/campaigns/42/allocategift/. The reply body is ignored.
     */
    private static Completable allocateGift(String campaignId) {
        return new ApiRequest(AppContainer.peekInstance().getAccount().getDefaultService(),
                String.format("gifts/campaigns/%s/allocategift/", campaignId))
                .post().ignoreElement();
    }

    /**
     * The favorite request for the owner's cid is built while this method runs, before allocation
     * is started. The favorite is set to true for giftOwnerProfileId on the same default service;
     * a null giftOwnerProfileId (a gift without an issue) only allocates.
     */
    public static Completable allocateGiftWithMessage(String campaignId, String uniqueIdentifier, String giftOwnerProfileId) {
        // andThen subscribes to the favorite request only after allocation completes, so a failed
        // allocation never sets the favorite.
        return giftOwnerProfileId == null ? allocateGift(campaignId) : allocateGift(campaignId).andThen(new NewspaperFavorites().setFavoriteByCid(AppContainer.peekInstance().getAccount().getDefaultService(), giftOwnerProfileId, true));
    }

    /**
     * The reply must hold a string url. If it is absent, get returns null and getAsString throws
     * inside map, which turns the Single into an error.
     */
    public static Single<String> getDirectLink(String giftId) {
        return new ApiRequest(AppContainer.peekInstance().getAccount().getDefaultService(),
                String.format("v1/gifts/%s/directlink/", giftId))
                .get2()
                .map((JsonElement el) -> el.getAsJsonObject().get("url").getAsString());

    }

    // Wraps the content in the given tag and sends it; an "error" element in the reply resets the flag
    static GiftAccessState manageGiftedAccess(GiftAccessState state, String path, String giftAccessTokenId) {
        // inProgress is raised before sending and is cleared only by the error listener. After a
        // reply with no error element, the returned state still reads inProgress true and
        // errorMessage null.
        state.inProgress = true;
        HttpRequestHelper request = new HttpRequestHelper("manage-gifted-access");
        // For example, path "p" and token "t" give the content <p>t</p>.
        request.setExtraContent(String.format("<%s>", path) + giftAccessTokenId + String.format("</%s>", path));
        // The listener is registered before request is called, so it is in place when the reply is
        // parsed.
        request.getResponseElement().getChild("error").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                state.inProgress = false;
                state.errorMessage = body;
            }
        });
        request.request(AppContainer.peekInstance().getAccount().getDefaultService());
        // Returns the same object that was passed in, so a caller holding that state sees the
        // listener's changes.
        return state;
    }

    /**
     * Holds results shared between the caller and the response listener. errorMessage stays null
     * unless the reply carries an error element.
     */
    public static class GiftAccessState {
        public String errorMessage;
        public boolean inProgress = false;
    }

    /**
     * One GiftAccessState is created per call and handed to DeferredUpdate along with the path and
     * token. The callable runs on the io scheduler when subscribed, so re-subscribing the same
     * Single reuses that state object.
     */
    public static Single<GiftAccessState> manageGiftAccess(String path, String giftAccessTokenId) {
        GiftAccessState state = new GiftAccessState();
        return Single.fromCallable(new DeferredUpdate(state, path, giftAccessTokenId)).subscribeOn(Schedulers.io());
    }


    /**
     * offerKey must be non-null, because equals is called on it directly.
     */
    public static Single<CampaignGift> getPromoBlock(String offerKey) {
        // "-1" yields a fixed sample campaign after a short delay
        if (offerKey.equals("-1"))
            return Single.fromCallable(() -> new CampaignGift(JsonHelper.lowerCaseKeys((new JsonParser().parse("{\n" +
                    "    \"campaignId\": 16815165,\n" +
                    "    \"giftItem\": {\n" +
                    "        \"giftType\": 1,\n" +
                    "        \"key\": \"9d16:20180501\",\n" +
                    "        \"claimKey\": \"9d16:20180501\",\n" +
                    "        \"cid\": \"9d16\",\n" +
                    "        \"issueKey\": \"9d162018050100000000001001\",\n" +
                    "        \"issueDate\": \"2018-05-01T00:00:00\",\n" +
                    "        \"firstPage\": {\n" +
                    "            \"width\": 567,\n" +
                    "            \"height\": 774\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"owner\": {\n" +
                    "        \"profileId\": \"SampleReader\",\n" +
                    "        \"nickname\": \"SampleReader\",\n" +
                    "        \"photoUrl\": \"social/photo?photoid=nrZXD6DE7ID85eeZ0Dc6ag%3d%3d\",\n" +
                    "        \"enAccountNumber\": \"h-KioR2OtrRlrPyMuaVjTw\"\n" +
                    "    },\n" +
                    "    \"user\": {\n" +
                    "        \"claimed\": false,\n" +
                    "        \"hasAccess\": false,\n" +
                    "        \"following\": false,\n" +
                    "        \"canManage\": false,\n" +
                    "        \"canShare\": true\n" +
                    "    },\n" +
                    "    \"offer\": {\n" +
                    "        \"logoImageId\": \"gifts-images/517214ea-2d4a-4637-a8a4-197301566692\",\n" +
                    "        \"text\": \"Please follow us on PressReader and receive a gift\",\n" +
                    "        \"motto\": null\n" +
                    "    },\n" +
                    "    \"theme\": {\n" +
                    "        \"cover\": {\n" +
                    "            \"fileId\": null\n" +
                    "        },\n" +
                    "        \"colors\": {\n" +
                    "            \"background\": \"#ecb29c\",\n" +
                    "            \"text\": null,\n" +
                    "            \"buttons\": \"#7814df\"\n" +
                    "        }\n" +
                    "    },\n" +
                    "    \"claims\": {\n" +
                    "        \"remaining\": 9\n" +
                    "    },\n" +
                    "    \"status\": 40,\n" +
                    "    \"videoAd\": {\n" +
                    "        \"provider\": \"YouTube\",\n" +
                    "        \"parameters\": {\n" +
                    "            \"videoId\": \"Wdnk8F7nXIc\"\n" +
                    "        },\n" +
                    "        \"minWatchingTime\": 10\n" +
                    "    },\n" +
                    "    \"placement\": {\n" +
                    "        \"homeFeed\": true,\n" +
                    "        \"articleLanding\": true,\n" +
                    "        \"ownerChannel\": true\n" +
                    "    }\n" +
                    "}")).getAsJsonObject()))).delay(1L, TimeUnit.SECONDS).subscribeOn(Schedulers.computation());
        // Keys are lower-cased in both branches, so CampaignGift reads the same key shape from the
        // sample and from the server. The offer key goes into the path as given.
        return new ApiRequest(AppContainer.peekInstance().getAccount().getDefaultService(),
                String.format("v1/gifts/campaigns/%s/promoblock",
                        offerKey)).get2().map((JsonElement el) -> new CampaignGift(JsonHelper.lowerCaseKeys(el.getAsJsonObject())));
    }

}
