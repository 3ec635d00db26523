/*
 * Maps feed JSON blocks to ListItem models by their numeric block type. createItem reads "type" or
 * "Type", defaulting to 1, and routes to a builder per type; unsupported types throw
 * RuntimeException. Article blocks accept lower- and upper-case key variants and, in publication
 * mode, are validated and normalised before ArticleParser runs. Offline, a vote stored for later
 * sync is applied over the article's counters.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

import android.database.Cursor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.articlexml.ArticleParser;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.reading.nativeflow.model.CampaignGift;
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;
import com.evsanor.pressreader.android.reading.nativeflow.model.SocialInfo;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.VoteArticleAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.OfflineActionDbAdapter;

/**
 * Creates item instances
 */

public class ItemFactory {

    private ListItem createAdBlock(JsonObject obj) {
        return new AdBlockItem(obj);
    }

    /**
     * Builds an ArticleBlock; in publication mode it returns null when the block lacks an issue
     * with a newspaper or lacks a title.
     */
    private ArticleBlock createArticle(JsonObject obj, boolean createPublication) {
        JsonElement token = obj.get("token");
        String uniqueToken = null;
        if (token != null && token.isJsonPrimitive()) {
            uniqueToken = token.getAsString();
        }

        JsonObject section = obj.getAsJsonObject("section");
        JsonElement extras = obj.get("enriches");

        HomeFeedSection sectionInfo = null;
        if (section != null && section.isJsonObject()) {
            sectionInfo = new HomeFeedSection(section);
        }

        // The first matching key wins: "data", then "Data", then the object itself when it has
        // "Blocks" or publication mode is on; otherwise data stays null.
        JsonObject data = null;
        if (obj.has("data")) {
            data = obj.get("data").getAsJsonObject();
        } else if (obj.has("Data")) {
            data = obj.get("Data").getAsJsonObject();
        } else if (obj.has("Blocks")) {
            data = obj;
        } else if (createPublication){
            data = obj;
        }


        if (createPublication){
            boolean canCreatePublication = false;
            JsonObject publication;

            // A top-level "publication" is copied into the issue object as its "newspaper", and
            // because Gson returns the member itself, obj is changed in place.
            if (obj.has("issue")){
                publication = obj.get("issue").getAsJsonObject();
                if (obj.has("publication")){
                    publication.add("newspaper", obj.get("publication"));
                }

                if (publication.has("newspaper") && !publication.get("newspaper").isJsonNull()){
                    canCreatePublication = true;
                }
            }

            if (!canCreatePublication){
                return null;
            }


            // Count-only fields are wrapped as {"count": n} objects under "comments" and
            // "similars", but only when the full objects are absent.
            if (!obj.has("comments") && obj.has("commentsCount")){
                JsonObject commentsObj = new JsonObject();
                commentsObj.add("count", obj.get("commentsCount"));
                obj.getAsJsonObject().add("comments", commentsObj);
            }

            if (!obj.has("similars") && obj.has("similarArticlesCount")){
                JsonObject similarArticles = new JsonObject();
                similarArticles.add("count", obj.get("similarArticlesCount"));
                obj.getAsJsonObject().add("similars", similarArticles);
            }

            // A missing or null title rejects the block; only titled blocks get "tags" wrapped as
            // classification.
            if (obj.has("title") && !obj.get("title").isJsonNull()){

                if (!obj.has("classification") && obj.has("tags")){
                    JsonObject classification = new JsonObject();
                    classification.add("tags", obj.get("tags"));
                    obj.getAsJsonObject().add("classification", classification);
                }


            } else {
                return null;
            }
        }


        SocialInfo singleArticleSocialInfo = null;

        // Social info comes from the first source present: contextMeta, labelled with the section
        // title, then data's "SocialInfo", then "socialInfo".
        if (obj.has("contextMeta") && !obj.get("contextMeta").isJsonNull()){
            singleArticleSocialInfo = SocialInfo.parseComments(obj.get("contextMeta"), sectionInfo != null ? sectionInfo.getTitle() : null);
        } else if (data != null && data.has("SocialInfo") && !data.get("SocialInfo").isJsonNull()) {
            singleArticleSocialInfo = SocialInfo.parse(data.get("SocialInfo"));
        } else if (data != null && data.has("socialInfo") && !data.get("socialInfo").isJsonNull()) {
            singleArticleSocialInfo = SocialInfo.parse(data.get("socialInfo"));
        }


        Article article = ArticleParser.parseArticle(data);
        article.setExtras(extras);


        // In publication mode data is obj itself unless a data key exists, so "text" must be
        // present there or this line throws.
        if (createPublication){
            // Add cached text
            article.setCachedText(data.get("text").getAsString());
        }

        // Handle offline vote action
        if (!NetworkMonitor.isNetworkConnected()){
            String itemTitle = article.getDisplayName();
            Service service = AppContainer.peekInstance().getAccount().getCurrentService();
            // The stored action is looked up by the article's display name with a vote of 0 as the
            // query key.
            Cursor cursor = OfflineActionDbAdapter.queryAction(service, new VoteArticleAction(itemTitle, 0));
            if (cursor != null && cursor.moveToFirst()) {
                VoteArticleAction voteAction = new VoteArticleAction(cursor);
                cursor.close();

                // Sync votes
                int total = article.getSpanY();
                int voteTotal = article.getSpanZ();

                // The article's own vote, 1 or -1, is first removed from its counter and the
                // stored vote then added. Example: spanX 1, spanY 10, spanZ 3 with stored vote -1
                // gives setSpan(-1, 9, 4).
                if (article.getSpanX() == 1) {
                    total--;
                } else if (article.getSpanX() == -1) {
                    voteTotal--;
                }

                // Any stored vote other than 1, including 0, is counted on the second counter.
                if (voteAction.getVote() == 1) {
                    total++;
                } else {
                    voteTotal++;
                }
                article.setSpan(voteAction.getVote(), total, voteTotal);
            } else if (cursor != null) {
                cursor.close();
            }
        }

        return new ArticleBlock(article, singleArticleSocialInfo, sectionInfo, uniqueToken);
    }

    /**
     * Reads data and token as either "data"/"token" or "Data"/"Token", then builds a CampaignGift
     * from the data with its keys lower-cased.
     */
    private TokenedItem createTokenized(JsonObject obj) {
        JsonObject data = null;
        String token = null;

        if (obj.has("data")) {
            data = obj.get("data").getAsJsonObject();
            JsonElement tokenElement = obj.get("token");
            if (tokenElement != null && tokenElement.isJsonPrimitive()) {
                token = tokenElement.getAsString();
            }
        } else if (obj.has("Data")) {
            data = obj.get("Data").getAsJsonObject();
            JsonElement tokenElement = obj.get("Token");
            if (tokenElement != null && tokenElement.isJsonPrimitive()) {
                token = tokenElement.getAsString();
            }
        }

        CampaignGift gift = new CampaignGift(JsonHelper.lowerCaseKeys(data));
        return new TokenedItem(gift, token);

    }

    private JsonItem createJsonItem(JsonElement jsonElement) {
        return new JsonItem(jsonElement);
    }


    /**
     * Builds with publication mode off.
     */
    public ListItem create(JsonObject obj){
        return createItem(obj, false);
    }

    public ListItem createItem(JsonObject obj, boolean createPublication) {
        int type;
        if (obj.has("type")){
            type = obj.get("type").getAsInt();
        } else if (obj.has("Type")){
            type = obj.get("Type").getAsInt();
        } else {
            type = 1;
        }

        // Type 18 runs the text branch only when online. Offline it falls into the 26 check, and
        // without a registered user both end at the exception.
        switch (type) {
            case 1:
                return createArticle(obj, createPublication);
            case 16:
                return createAdBlock(obj);
            case 22:
                return createTokenized(obj);
            case 18:
                if (NetworkMonitor.isNetworkConnected()) {
                    // Keys are lower-cased first, so the lookups below use the lower-case helpers.
                    return createTextOrPublication(JsonHelper.lowerCaseKeys(obj));
                }
                // fall through
            case 26:
                if (AppContainer.peekInstance().getAccount().getCurrentService() != null
                        && AppContainer.peekInstance().getAccount().getCurrentService().isRegisteredUser()) {
                    return createFeedItem(obj);
                }
                // fall through
            default:
                throw new RuntimeException("Not supported block: " + obj.toString());
        }
    }

    /**
     * An item whose Data is missing becomes a JsonItem that shows its raw JSON; otherwise an
     * ArticleItem gets the token, Data and Id.
     */
    private ListItem createTextOrPublication(JsonObject obj) {
        ListItem item;
        String uniqueToken;
        JsonElement token = obj.get("token");
        uniqueToken = null;
        if (token != null && token.isJsonPrimitive()) {
            uniqueToken = token.getAsString();
        }

        JsonObject data = JsonHelper.getJsonObjectLower(obj, "Data");
        if (data == null) {
            item = createJsonItem(obj);
        } else {
            item = new ArticleItem(uniqueToken, data, JsonHelper.getStringLower(obj, "Id"));
        }

        return item;
    }

    private ListItem createFeedItem(JsonObject obj) {
        return new OnboardingItem(obj);
    }
}
