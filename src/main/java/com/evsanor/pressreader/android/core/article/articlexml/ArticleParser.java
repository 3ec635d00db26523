/*
 * Turns article JSON into Article objects, choosing the modern reader when the object has an "Id"
 * key and the legacy reader otherwise. The modern reader uses capitalised keys and calls get
 * directly on several keys (Blocks, Rate, the vote counts, PostsCount, SimilarsCount), so a
 * missing one throws. The legacy reader reads lower-case keys through JsonHelper with defaults.
 * Both readers fill the same Article fields, often under names unlike the JSON keys. Both end by
 * handing tag and link arrays to parseTags and parseLinks.
 */
package com.evsanor.pressreader.android.core.article.articlexml;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.core.analytics.tracker.TrackerConfig.TrackerConfigParser;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.article.ArticleImage;
import com.evsanor.pressreader.android.core.article.Author;
import com.evsanor.pressreader.android.core.article.DecoratedBlock;
import com.evsanor.pressreader.android.core.article.HomeFeedItem;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.RelatedLink;
import com.evsanor.pressreader.android.core.article.Tag;
import com.evsanor.pressreader.android.core.article.TextBlock;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ArticleParser {

    public static Article parseArticle(JsonObject json) {
        // Only the presence of "Id" is tested here, not its value.
        return json.has("Id") ? parseModernArticle(json) : parseLegacyArticle(json);
    }

    /**
     * ArticleId and Title must both be present. A missing Title makes get return null, so the
     * isJsonNull call throws, while an explicit JSON null just leaves lead unset. The article is
     * always marked published.
     */
    public static Article parseMinimalArticle(JsonObject json) {
        Article article = new Article();
        article.displayName = json.get("ArticleId").getAsString();
        JsonElement title = json.get("Title");
        if (!title.isJsonNull()) {
            article.lead = new TextBlock(title);
        }
        article.published = true;
        return article;
    }

    public static Article parseModernArticle(JsonObject json) {
        Article article = new Article();
        article.name = json.get("Id").getAsString();
        article.displayName = json.get("ArticleId").getAsString();

        // published becomes true only for ArticleType 1. Without the key it keeps the Article
        // default.
        if (json.has("ArticleType")) {
            article.published = json.get("ArticleType").getAsInt() == 1;
        }
        JsonElement jsonElement = json.get("Title");

        // Title feeds lead and, below, Byline feeds title, Uid feeds url and Issue feeds source.
        if ((jsonElement != null) && !jsonElement.isJsonNull()) {
            article.lead = new TextBlock(jsonElement);
        }

        jsonElement = json.get("Byline");

        if ((jsonElement != null) && !jsonElement.isJsonNull()) {
            article.title = new TextBlock(jsonElement);
        }

        jsonElement = json.get("Uid");

        if ((jsonElement != null) && !jsonElement.isJsonNull()) {
            article.url = jsonElement.getAsString();
        }

        jsonElement = json.get("Issue");

        if ((jsonElement != null) && !jsonElement.isJsonNull()) {
            article.source = Issue.fromJson(jsonElement.getAsJsonObject());
        }

        jsonElement = json.get("Blocks");

        // Blocks is mandatory. A missing key throws NullPointerException at isJsonArray, and any
        // non-array value throws the RuntimeException below.
        article.lines = new ArrayList<TextBlock>();
        if (jsonElement.isJsonArray()) {
            JsonArray blocks = jsonElement.getAsJsonArray();
            for (int i = 0; i < blocks.size(); i++) {
                article.lines.add(new TextBlock(blocks.get(i)));
            }
        } else {
            throw new RuntimeException("Article without text not supported!");
        }

        jsonElement = json.get("Videos");
        // Each video becomes an ArticleImage in images and a DecoratedBlock wrapping it in
        // contentBlocks, in the same order. Without Videos, both fields keep the values the
        // Article constructor gave them.
        if ((jsonElement != null) && jsonElement.isJsonArray()) {
            JsonArray videos = jsonElement.getAsJsonArray();
            article.images = new ArrayList<ArticleImage>(videos.size());
            article.contentBlocks = new ArrayList<>(videos.size());
            for (int i = 0; i < videos.size(); i++) {
                ArticleImage image = new ArticleImage(videos.get(i).getAsJsonObject());
                article.images.add(image);
                article.contentBlocks.add(new DecoratedBlock(image));
            }
        }

        jsonElement = json.get("Images");

        // Each image becomes an ImageBlock whose issue field points back at this article. Each is
        // appended to article.blocks, which this method never creates, so it must already be
        // non-null.
        if ((jsonElement != null) && jsonElement.isJsonArray()) {
            JsonArray images = jsonElement.getAsJsonArray();
            for (int i = 0; i < images.size(); i++) {
                ImageBlock ai = ImageBlock.ImageBlockParser.parseJson(images.get(i).getAsJsonObject());
                ai.issue = article;
                article.blocks.add(ai);
            }
        }

        // Subtitle feeds header and Annotation feeds summary.
        jsonElement = json.get("Subtitle");
        if ((jsonElement != null) && !jsonElement.isJsonNull()) {
            article.header = new TextBlock(jsonElement);
        }

        jsonElement = json.get("Annotation");
        if ((jsonElement != null) && !jsonElement.isJsonNull()) {
            article.summary = new TextBlock(jsonElement);
        }

        jsonElement = json.get("Related");

        // Related items become HomeFeedItems in adverts. children is created empty alongside, and
        // nothing is added to it here. An empty array leaves both fields untouched.
        if ((jsonElement != null) && !jsonElement.isJsonNull() && jsonElement.isJsonArray()) {
            JsonArray related = jsonElement.getAsJsonArray();
            if (related.size() > 0) {
                article.adverts = new ArrayList<HomeFeedItem>();
                article.children = new ArrayList<>();
                for (int i = 0; i < related.size(); i++) {
                    final JsonObject item = related.get(i).getAsJsonObject();
                    article.adverts.add(new HomeFeedItem(item));
                }
            }
        }

        jsonElement = json.get("SocialInfo");

        // For each bookmark, only the first label's Name is kept. The HashSet drops repeats, so
        // two bookmarks with the same first label give one entry. jsonElement is reused inside the
        // loop.
        if ((jsonElement != null) && jsonElement.isJsonObject()) {
            JsonObject socialInfo = jsonElement.getAsJsonObject();
            jsonElement = socialInfo.get("Bookmarks");

            if ((jsonElement != null) && jsonElement.isJsonArray()) {
                JsonArray bookmarks = jsonElement.getAsJsonArray();

                article.categories = new HashSet<String>(bookmarks.size());

                for (int i = 0; i < bookmarks.size(); i++) {
                    jsonElement = bookmarks.get(i).getAsJsonObject().get("Labels");

                    if ((jsonElement != null) && jsonElement.isJsonArray()) {
                        JsonArray labels = jsonElement.getAsJsonArray();
                        if (labels.size() > 0) {
                            JsonObject jsonLabel = labels.get(0).getAsJsonObject();
                            String name =  jsonLabel.get("Name").getAsString();
                            article.categories.add(name);
                        }
                    }
                }
            }
        }

        // These keys are required, because a missing one gives a null element and the getAs call
        // throws. HateItVotes goes to spanZ, LikeItVotes to spanY and CurrentUserVote to spanX.
        article.ratio = json.get("Rate").getAsDouble();
        article.spanZ = json.get("HateItVotes").getAsInt();
        article.spanY = json.get("LikeItVotes").getAsInt();
        article.spanX = json.get("CurrentUserVote").getAsInt();
        article.commentCount = json.get("PostsCount").getAsInt();

        // BookmarkId is optional and may be JSON null; either way legacyName then stays unset.
        if (json.has("BookmarkId") && !json.get("BookmarkId").isJsonNull()) {
            article.legacyName = json.get("BookmarkId").getAsString();
        }

        jsonElement = json.get("PageName");
        // altLayout is created only when PageName is present and non-null. Page wins over
        // PageNumber, and Section over SectionName. If neither number key exists, the number stays
        // 0.
        if ((jsonElement != null) && !jsonElement.isJsonNull()) {
            article.altLayout = new Page();
            article.altLayout.setName(jsonElement.getAsString());
            if (json.has("Page")) {
                article.altLayout.setNumber(json.get("Page").getAsInt());
            } else if (json.has("PageNumber")) {
                article.altLayout.setNumber(json.get("PageNumber").getAsInt());
            }
            if (json.has("Section")) {
                article.altLayout.setSection(json.get("Section").getAsString());
            } else if (json.has("SectionName")) {
                article.altLayout.setSection(json.get("SectionName").getAsString());
            }
        }

        // A ContinuedFromPage of 0 or less leaves layout unset. A positive value also requires
        // ContinuedFromPageName, which is read without a check.
        if (json.has("ContinuedFromPage")) {
            int orignalPageNumber = json.get("ContinuedFromPage").getAsInt();
            if (orignalPageNumber > 0) {
                article.layout = new Page();
                article.layout.setNumber(orignalPageNumber);
                article.layout.setName(json.get("ContinuedFromPageName").getAsString());
            }
        }

        // originalLanguage starts as the article language and is replaced by OriginalLanguage when that
        // key holds a primitive.
        if (json.has("Language") && json.get("Language").isJsonPrimitive()) {
            article.kicker = json.get("Language").getAsString();
            article.originalLanguage = article.kicker;
        }

        if (json.has("OriginalLanguage") && json.get("OriginalLanguage").isJsonPrimitive()) {
            article.originalLanguage = json.get("OriginalLanguage").getAsString();
        }

        // Gson maps Source onto Author fields by reflection, and JSON keys without a matching
        // field are ignored.
        if (json.has("Source")) {
            Gson gson = new Gson();
            article.author = gson.fromJson(json.get("Source"), Author.class);
        }

        // Posts inside Comment become Comment objects in article.pages. A Comment object without
        // Posts leaves pages unset, since getAsJsonArray returns null for a missing member.
        if (json.has("Comment") && !json.get("Comment").isJsonNull()) {

            JsonObject jsonComments = json.getAsJsonObject("Comment");
            JsonArray jsonArray = jsonComments.getAsJsonArray("Posts");

            if (jsonArray != null) {
                article.pages = new ArrayList<>(jsonArray.size());

                for (JsonElement e : jsonArray) {
                    article.pages.add(new Comment(e.getAsJsonObject()));
                }
            }
        }

        // Each analytics profile is parsed by TrackerConfigParser into attachments, in array
        // order.
        if (json.has("AnalyticProfiles") && !json.get("AnalyticProfiles").isJsonNull()) {
            JsonArray profiles = json.getAsJsonArray("AnalyticProfiles");
            article.attachments = new ArrayList<>(profiles.size());
            for (JsonElement profile : profiles) {
                article.attachments.add(TrackerConfigParser.parse(profile.getAsJsonObject()));
            }
        }

        // SimilarsCount is required here, whereas the legacy similars.count defaults to 0.
        article.priority = json.get("SimilarsCount").getAsInt();

        // Tags and links are applied even when their keys are absent, as empty lists.
        parseTags(json, "Classification.Tags", article);
        parseLinks(json, "Links", article);


        return article;
    }

    public static Article parseLegacyArticle(JsonObject json) {
        Article article = new Article();

        // The single id value fills displayName, name and url alike, and stays null when the key
        // is missing.
        article.displayName = JsonHelper.getString(json, "id", null);
        article.name = article.displayName;
        article.url = article.displayName;
        String s = JsonHelper.getString(json, "title", null);
        if (s != null) {
            article.lead = new TextBlock(s);
        }

        s = JsonHelper.getString(json, "author", null);

        if (s != null) {
            article.title = new TextBlock(s);
        }

        s = JsonHelper.getString(json, "subtitle", null);

        if (s != null) {
            article.header = new TextBlock(s);
        }

        JsonObject issueJson = JsonHelper.getJsonObject(json, "issue");

        if (issueJson != null) {
            article.source = Issue.fromJson(issueJson);
        }

        JsonObject sourceJson = JsonHelper.getJsonObject(json, "publication");

        if (sourceJson != null) {
            article.author = Author.parseAuthor(sourceJson);
        }

        // imageMap keys each image block by its id so that image paragraphs further down can
        // attach captions. Every block is added to the article whether or not a paragraph refers
        // to it. A repeated id keeps the later block in the map.
        HashMap<String, ImageBlock> imageMap = new HashMap<String, ImageBlock>();

        JsonArray jsonImages = JsonHelper.getJsonArray(json, "images");

        if (jsonImages != null) {
            for (JsonElement jsonImageElement : jsonImages) {
                String imageId = JsonHelper.getString(jsonImageElement, "id", null);

                ImageBlock image = ImageBlock.ImageBlockParser.parseJson(jsonImageElement.getAsJsonObject());
                image.issue = article;
                article.blocks.add(image);
                imageMap.put(imageId, image);
            }
        }

        // These three lists are always created here, so after this method they are empty rather
        // than null even when no paragraphs or videos arrive.
        article.lines = new ArrayList<TextBlock>();
        article.images = new ArrayList<ArticleImage>();
        article.contentBlocks = new ArrayList<>();

        JsonArray jsonParagraphs = JsonHelper.getJsonArray(json, "paragraphs");
        String shortContent = JsonHelper.getString(json, "shortContent", null);

        // Text and title paragraphs become lines. Image paragraphs only set the caption of the
        // matching block, and other types are skipped. shortContent becomes the single line only
        // when paragraphs is absent.
        if (jsonParagraphs != null) {
            for (JsonElement jsonParagraphElement : jsonParagraphs) {
                String type = JsonHelper.getString(jsonParagraphElement, "type", null);

                if ("text".equals(type) || "title".equals(type)) {
                    article.lines.add(new TextBlock(jsonParagraphElement));
                } else if ("image".equals(type)) {
                    String imageId = JsonHelper.getString(jsonParagraphElement, "imageId", null);
                    if (imageId != null) {
                        ImageBlock image = imageMap.get(imageId);

                        String caption = JsonHelper.getString(jsonParagraphElement, "caption", null);

                        if (image != null && caption != null) {
                            image.setCaption(new TextBlock(caption));
                        }
                    }
                }
            }
        } else if (shortContent != null) {
            article.lines.add(new TextBlock(shortContent));
        }

        // published is true exactly when there is no paragraphs array, so an article with only
        // shortContent, or no body at all, counts as published.
        article.published = jsonParagraphs == null;

        // The jsonImages variable is reused for videos, which fill images and contentBlocks as in
        // the modern reader.
        jsonImages = JsonHelper.getJsonArray(json, "videos");

        if (jsonImages != null) {
            for (JsonElement jsonImageElement : jsonImages) {
                ArticleImage image = new ArticleImage(jsonImageElement.getAsJsonObject());
                article.images.add(image);
                article.contentBlocks.add(new DecoratedBlock(image));
            }
        }

        JsonArray related = JsonHelper.getJsonArray(json, "related");

        if (related != null && related.size() > 0) {
            article.adverts = new ArrayList<>();
            article.children = new ArrayList<>();
            for (int i = 0; i < related.size(); i++) {
                final JsonObject item = related.get(i).getAsJsonObject();
                article.adverts.add(new HomeFeedItem(item));
            }
        }

        // rate defaults to 0. The three vote fields are set only when a votes object exists, and
        // each defaults to 0 inside it.
        article.ratio = JsonHelper.getDouble(json, "rate", 0);

        JsonObject votesJson = JsonHelper.getJsonObject(json, "votes");

        if (votesJson != null) {
            article.spanZ = JsonHelper.getInt(votesJson, "dislikes", 0);
            article.spanY = JsonHelper.getInt(votesJson, "likes", 0);
            article.spanX = JsonHelper.getInt(votesJson, "userVote", 0);
        }

        article.commentCount = JsonHelper.getInt(json, "comments.count", 0);

        // The page object is looked up inside the issue object, not at the article root. Its
        // number defaults to 0.
        JsonObject altLayout = JsonHelper.getJsonObject(issueJson, "page");
        if (altLayout != null) {
            article.altLayout = new Page();
            article.altLayout.setName(JsonHelper.getString(altLayout, "name", null));
            article.altLayout.setNumber(JsonHelper.getInt(altLayout, "number", 0));
        }

        // kicker takes language, and originalLanguage falls back to that same value. For example,
        // language "fr" with no originalLanguage sets both to "fr".
        s = JsonHelper.getString(json, "language", null);
        article.kicker = s;
        s = JsonHelper.getString(json, "originalLanguage", s);
        article.originalLanguage = s;

        JsonArray jsonArray = JsonHelper.getJsonArray(json, "analyticProfiles");
        if (jsonArray != null) {
            article.attachments = new ArrayList<>(jsonArray.size());
            for (JsonElement element : jsonArray) {
                article.attachments.add(TrackerConfigParser.parse(element.getAsJsonObject()));
            }
        }

        article.priority = JsonHelper.getInt(json, "similars.count", 0);
        parseTags(json, "classification.tags", article);
        parseLinks(json, "links", article);

        // Ensure language is set
        if (article.source != null && article.source.getLanguage() == null && article.originalLanguage != null) {
            // This only fills a missing issue language; an existing one is never overwritten.
            article.source.setLanguage(article.originalLanguage);
        }

        // access goes to state and defaults to 2 when absent.
        article.state = JsonHelper.getInt(json, "access", 2);
        return article;
    }

    /**
     * Keeps only object elements that Tag.Companion.fromJson turns into a non-null tag.
     * setSections is called even when nothing was found, with an empty list.
     */
    private static void parseTags(JsonObject json, String key, Article article) {
        List<Tag> tags = new ArrayList<>();
        JsonArray array = JsonHelper.getJsonArray(json, key);
        if (array != null) {
            for (JsonElement element : array) {
                if (element.isJsonObject()) {
                    Tag tag = Tag.Companion.fromJson(element.getAsJsonObject());
                    if (tag != null)
                        tags.add(tag);
                }
            }
        }
        article.setSections(tags);
    }

    /**
     * Every object element becomes a RelatedLink with no null check on the result, unlike
     * parseTags. The list goes to setCategories, and is empty when the key is absent.
     */
    private static void parseLinks(JsonObject json, String key, Article article) {
        List<RelatedLink> tags = new ArrayList<>();
        JsonArray array = JsonHelper.getJsonArray(json, key);
        if (array != null) {
            for (JsonElement element : array) {
                if (element.isJsonObject()) {
                    tags.add(RelatedLink.Companion.fromJson(element.getAsJsonObject()));
                }
            }
        }
        article.setCategories(tags);
    }

}
