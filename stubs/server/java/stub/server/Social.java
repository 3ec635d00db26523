// Stand-in backend (stub.server.StubServer): the REST calls about articles, feeds, search, profiles, comments, votes, collections, page sets, drafts, opinions and gifts.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The article and social half of the REST API (see {@link Rest} for the routing and the rest). */
final class Social {
    private final Rest rest;
    private final Store store;
    private final Catalog catalog;

    Social(Rest rest) {
        this.rest = rest;
        this.store = rest.store;
        this.catalog = rest.catalog;
    }

    JsonElement route(Rest.Ctx c, String first) throws Rest.HttpError, IOException {
        switch (first) {
            case "articles": return articles(c);
            case "topnewsfeed": return monitorArticles(c);
            case "preload": return homeFeed(c, null, 1, 20);
            case "search": return searchArticles(c);
            case "fts": return fts(c);
            case "social": return social(c);
            case "articlecomments": return comments(c);
            case "sharing": return sharing(c);
            case "posts": return posts(c);
            case "opinions": return opinions(c);
            case "collections": return collections(c);
            default: throw new Rest.HttpError(404, "No such call");
        }
    }

    JsonElement v1(Rest.Ctx c, String second) throws Rest.HttpError, IOException {
        switch (second) {
            case "articles": return v1Articles(c);
            case "homefeed": return v1HomeFeed(c);
            case "categories": return categoryFeed(c);
            case "publications": return publicationFeed(c);
            case "social": return backgroundImage(c);
            case "pagesets": return pageSets(c);
            case "issues": return issuePageSets(c);
            case "gifts": return gifts(c);
            default: throw new Rest.HttpError(404, "No such call: " + String.join("/", c.seg));
        }
    }

    // ---------------------------------------------------------------- article JSON

    /** The article in the form ArticleParser.parseModernArticle reads (keyed by "Id"). */
    JsonObject articleJson(Rest.Ctx c, Catalog.Article a) {
        Catalog.Title t = a.issue.title;
        int[] votes = store.voteCounts(a.key);
        // The caller's own posts, others' posts, bookmarks (collections holding it) and vote.
        JsonArray own = new JsonArray();
        JsonArray others = new JsonArray();
        for (Store.Comment comment : store.commentsOn(a.key)) {
            if (!comment.deleted) {
                (c.account != null && comment.account == c.account.number ? own : others).add(postJson(c, comment));
            }
        }
        JsonArray labels = new JsonArray();
        JsonArray voted = new JsonArray();
        if (c.account != null) {
            for (Store.Collection col : store.collectionsOf(c.account)) {
                if (col.articles.containsKey(a.key)) {
                    labels.add(Json.obj("Labels", Json.arr(List.of(Json.obj("Name", col.name, "Id", col.id))),
                            "Comment", null, "UserProfile", userSummary(c, c.account)));
                }
            }
            if (store.voteOf(a.key, c.account) != 0) {
                voted.add(Json.obj("Vote", store.voteOf(a.key, c.account)));
            }
        }
        return Json.obj(
                "Id", a.id, "ArticleId", a.key, "ArticleType", 1, "Uid", a.aid.toString(),
                "Title", a.title, "Subtitle", a.subtitle, "Byline", a.byline,
                "Issue", Json.obj("Id", a.issue.id(), "Title", t.title, "Language", t.language,
                        "Mastheads", Json.obj("ColorImageId", "masthead-color-" + t.cid, "WhiteImageId", "masthead-white-" + t.cid)),
                "Blocks", Json.arr(a.paragraphs), "Images", images(a),
                "Rate", 1.0, "LikeItVotes", votes[0], "HateItVotes", votes[1],
                "CurrentUserVote", store.voteOf(a.key, c.account),
                "PostsCount", visibleComments(a.key), "SimilarsCount", similar(c, a).size(),
                "PageName", a.issue.pageName(a.page), "Page", a.page, "Section", a.section,
                "Language", t.language, "Classification", Json.obj("Tags", tags(a)),
                "SocialInfo", Json.obj("UserPosts", own, "OtherUserPosts", others, "Bookmarks", labels, "Votes", voted));
    }

    /**
     * The article's pictures as ImageBlock.ImageBlockParser.parseJson reads "Images": a text "Id" (which
     * the app sends to the thumbnail server as regionKey), "Title" (the caption), "Width", "Height".
     */
    private static JsonArray images(Catalog.Article a) {
        JsonArray images = new JsonArray();
        for (Catalog.Image m : a.images) {
            images.add(Json.obj("Id", m.key, "Title", m.caption, "Width", m.width, "Height", m.height));
        }
        return images;
    }

    /** The catalog's categories the article is filed under (as its category feed lists it), as Classification.Tags. */
    private JsonArray tags(Catalog.Article a) {
        JsonArray tags = new JsonArray();
        for (Catalog.Category category : catalog.categories.values()) {
            if (inCategory(a, category)) {
                tags.add(Json.obj("Id", Integer.parseInt(category.id), "DisplayName", category.name));
            }
        }
        return tags;
    }

    /** An article is in a category when its title is filed under it or its section is named so. */
    private static boolean inCategory(Catalog.Article a, Catalog.Category category) {
        return a.issue.title.categories.contains(category.name) || a.section.equalsIgnoreCase(category.name);
    }

    /** The legacy form (lower-case keys, "issue" with "newspaper") that the v2 search lists. */
    JsonObject legacyArticleJson(Rest.Ctx c, Catalog.Article a) {
        Catalog.Title t = a.issue.title;
        int[] votes = store.voteCounts(a.key);
        String text = a.paragraphs.isEmpty() ? "" : a.paragraphs.get(0);
        return Json.obj("id", a.key, "title", a.title, "author", a.byline, "subtitle", a.subtitle,
                "text", text, "shortContent", text, "language", t.language,
                "issue", Json.obj("issueVer", a.issue.version, "date", a.issue.date.format(Catalog.COMPACT),
                        "newspaper", Json.obj("cid", t.cid, "name", t.title,
                                "mastheads", Json.obj("colorImageId", "masthead-color-" + t.cid, "whiteImageId", "masthead-white-" + t.cid)),
                        "page", Json.obj("name", a.issue.pageName(a.page), "number", a.page)),
                "votes", Json.obj("likes", votes[0], "dislikes", votes[1], "userVote", store.voteOf(a.key, c.account)),
                "comments", Json.obj("count", visibleComments(a.key)),
                "similars", Json.obj("count", similar(c, a).size()));
    }

    /** A feed entry with its article data. */
    JsonObject feedItem(Rest.Ctx c, Catalog.Article a, String token) {
        return Json.obj("id", String.valueOf(a.id), "type", 1, "token", token, "data", articleJson(c, a));
    }

    /** A feed entry without data (the app fetches it through articles/GetItems). */
    static JsonObject idItem(Catalog.Article a) {
        return Json.obj("Id", String.valueOf(a.id), "Type", 1);
    }

    int visibleComments(String articleKey) {
        int n = 0;
        for (Store.Comment comment : store.commentsOn(articleKey)) {
            if (!comment.deleted) {
                n++;
            }
        }
        return n;
    }

    /** The article the request names, readable by the caller; 404 / 403 otherwise. */
    Catalog.Article readable(Rest.Ctx c, String idOrKey) throws Rest.HttpError {
        Catalog.Article a = catalog.article(idOrKey);
        if (a == null) {
            throw new Rest.HttpError(404, "No article " + idOrKey);
        }
        if (!a.issue.title.free && (c.account == null || !store.hasAccess(c.account, a.issue))) {
            throw new Rest.HttpError(403, "Reading this article needs access to " + a.issue.title.title);
        }
        return a;
    }

    /** Articles the caller may read, newest issue first, in page order within an issue. */
    List<Catalog.Article> readableArticles(Rest.Ctx c) {
        List<Catalog.Article> result = new ArrayList<>();
        for (Catalog.Article a : catalog.articles()) {
            if (a.issue.title.free || (c.account != null && store.hasAccess(c.account, a.issue))) {
                result.add(a);
            }
        }
        result.sort((x, y) -> {
            int byDate = y.issue.date.compareTo(x.issue.date);
            return byDate != 0 ? byDate : Long.compare(x.id, y.id);
        });
        return result;
    }

    /** The caller's readable articles of the publisher's titles, newest first. */
    List<Catalog.Article> latestNews(Rest.Ctx c, Catalog.Publisher p) {
        List<Catalog.Article> result = new ArrayList<>();
        for (Catalog.Article a : readableArticles(c)) {
            if (p.profileId.equals(a.issue.title.owner)) {
                result.add(a);
            }
        }
        return result;
    }

    /** Other readable articles of the same section. */
    List<Catalog.Article> similar(Rest.Ctx c, Catalog.Article a) {
        List<Catalog.Article> result = new ArrayList<>();
        for (Catalog.Article other : readableArticles(c)) {
            if (other != a && other.section.equalsIgnoreCase(a.section)) {
                result.add(other);
            }
        }
        return result;
    }

    private List<Catalog.Article> ids(Rest.Ctx c, String list) {
        List<Catalog.Article> result = new ArrayList<>();
        for (String id : (list == null ? "" : list).split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            try {
                result.add(readable(c, id.trim()));
            } catch (Rest.HttpError ignored) {
                // Unknown or unreadable articles are left out of lists.
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- articles

    private JsonElement articles(Rest.Ctx c) throws Rest.HttpError {
        if (c.is("articles", "GetArticle")) {
            Catalog.Article a = readable(c, c.param("key"));
            String lng = c.param("lng");
            JsonObject json = articleJson(c, a);
            if (lng == null || lng.isEmpty() || lng.equalsIgnoreCase(a.issue.title.language)) {
                return json;
            }
            Catalog.Translation tr = catalog.translation(a, lng);
            if (tr == null) {
                throw new Rest.HttpError(404, "No translation of this article into " + lng);
            }
            json.addProperty("Title", tr.translatedTitle);
            json.add("Blocks", Json.arr(tr.text));
            json.addProperty("Language", tr.language);
            json.addProperty("OriginalLanguage", a.issue.title.language);
            json.remove("Subtitle");
            return json;
        }
        if (c.is("articles", "GetItems")) {
            JsonArray result = new JsonArray();
            for (Catalog.Article a : ids(c, c.param("articles"))) {
                result.add(articleJson(c, a));
            }
            return Json.obj("Articles", result);
        }
        if (c.is("articles", "GetArticleInfo")) {
            Catalog.Article a = readable(c, c.param("articleId"));
            return Json.obj("ArticleNumber", a.page, "CID", a.issue.title.cid,
                    "IssueDate", a.issue.date.format(Catalog.ISO) + "T00:00:00", "Issue", a.issue.id());
        }
        if (c.is("articles", "*", "similars")) {
            Catalog.Article a = readable(c, c.seg(1));
            JsonArray items = new JsonArray();
            for (Catalog.Article s : Rest.page(similar(c, a), c.intParam("offset", 0), c.intParam("limit", 20))) {
                items.add(idItem(s));
            }
            return Json.obj("Items", items);
        }
        throw new Rest.HttpError(404, "No such call");
    }

    private JsonElement v1Articles(Rest.Ctx c) throws Rest.HttpError, IOException {
        if (c.is("v1", "articles")) {
            JsonArray result = new JsonArray();
            for (Catalog.Article a : ids(c, c.param("ids"))) {
                result.add(articleJson(c, a));
            }
            return result;
        }
        if (c.is("v1", "articles", "*")) {
            return articleJson(c, readable(c, c.seg(2)));
        }
        if (c.is("v1", "articles", "*", "directlink")) {
            Catalog.Article a = readable(c, c.seg(2));
            return Json.obj("url", Web.articleLink(c.base(), a, rest));
        }
        if (c.is("v1", "articles", "*", "collections")) {
            Store.Account account = c.requireAccount();
            Catalog.Article a = catalog.article(c.seg(2));
            if (a == null) {
                throw new Rest.HttpError(404, "No article " + c.seg(2));
            }
            List<Store.Collection> mine = store.collectionsOf(account);
            if (c.put() || c.delete()) {
                Set<String> wanted = new LinkedHashSet<>();
                if (c.put()) {
                    JsonObject body = Json.body(c.call.bodyText());
                    if (body.has("collections") && body.get("collections").isJsonArray()) {
                        for (JsonElement e : body.getAsJsonArray("collections")) {
                            wanted.add(Json.str(e.getAsJsonObject(), "id"));
                        }
                    }
                }
                for (String id : wanted) {
                    if (store.collectionOf(account, id) == null) {
                        throw new Rest.HttpError(404, "No collection " + id);
                    }
                }
                for (Store.Collection col : mine) {
                    if (wanted.contains(col.id)) {
                        col.articles.putIfAbsent(a.key, Instant.now());
                    } else {
                        col.articles.remove(a.key);
                    }
                }
            }
            JsonArray result = new JsonArray();
            for (Store.Collection col : mine) {
                Instant added = col.articles.get(a.key);
                if (added != null) {
                    result.add(Json.obj("id", col.id, "createdDate", added.toString().substring(0, 10)));
                }
            }
            return Json.obj("collections", result);
        }
        throw new Rest.HttpError(404, "No such call");
    }

    // ---------------------------------------------------------------- feeds

    /**
     * v1/homefeed/items?direction=&token=&limit= : the readable articles, newest first. A token
     * is a position in that list; direction 1 pages on after it, -1 back before it.
     */
    private JsonElement v1HomeFeed(Rest.Ctx c) throws Rest.HttpError, IOException {
        if (c.is("v1", "homefeed", "token")) {
            Store.Account account = c.requireAccount();
            if (c.put()) {
                account.homeFeedToken = Json.str(Json.body(c.call.bodyText()), "token");
            }
            return Json.obj("token", account.homeFeedToken);
        }
        if (c.is("v1", "homefeed", "items")) {
            return homeFeed(c, c.param("token"), c.intParam("direction", 1), c.intParam("limit", 20));
        }
        throw new Rest.HttpError(404, "No such call");
    }

    private JsonElement homeFeed(Rest.Ctx c, String token, int direction, int limit) {
        List<Catalog.Article> all = readableArticles(c);
        int size = limit <= 0 ? 20 : limit;
        int position = position(token);
        int from;
        int to;
        if (position < 0) {
            from = 0;
            to = Math.min(all.size(), size);
        } else if (direction < 0) {
            to = Math.min(position, all.size());
            from = Math.max(0, to - size);
        } else {
            from = Math.min(position + 1, all.size());
            to = Math.min(all.size(), from + size);
        }
        JsonArray items = new JsonArray();
        for (int i = from; i < to; i++) {
            items.add(feedItem(c, all.get(i), "t" + i));
        }
        return Json.obj("meta", Json.obj("firstToken", from < to ? "t" + from : token, "lastToken", from < to ? "t" + (to - 1) : token),
                "items", items);
    }

    private static int position(String token) {
        if (token == null || !token.startsWith("t")) {
            return -1;
        }
        try {
            return Integer.parseInt(token.substring(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** v1/categories/{id}[/locales/{lang}]/feed/items?offset=&limit= */
    private JsonElement categoryFeed(Rest.Ctx c) throws Rest.HttpError {
        boolean withLocale = c.is("v1", "categories", "*", "locales", "*", "feed", "items");
        if (!withLocale && !c.is("v1", "categories", "*", "feed", "items")) {
            throw new Rest.HttpError(404, "No such call");
        }
        Catalog.Category category = catalog.categoryById(c.seg(2));
        if (category == null) {
            throw new Rest.HttpError(404, "No category " + c.seg(2));
        }
        String locale = withLocale ? c.seg(4).split("-")[0] : null;
        List<Catalog.Article> matches = new ArrayList<>();
        for (Catalog.Article a : readableArticles(c)) {
            if (inCategory(a, category) && (locale == null || a.issue.title.language.equalsIgnoreCase(locale))) {
                matches.add(a);
            }
        }
        int offset = c.intParam("offset", 0);
        JsonArray items = new JsonArray();
        int i = offset;
        for (Catalog.Article a : Rest.page(matches, offset, c.intParam("limit", 20))) {
            items.add(feedItem(c, a, "t" + i++));
        }
        return Json.obj("items", items);
    }

    /** v1/publications/feed/{collection}?token=&limit= : "latest-news" or one title's articles. */
    private JsonElement publicationFeed(Rest.Ctx c) throws Rest.HttpError {
        if (!c.is("v1", "publications", "feed", "*")) {
            throw new Rest.HttpError(404, "No such call");
        }
        String collection = c.seg(3);
        List<Catalog.Article> matches = new ArrayList<>();
        Catalog.Title title = catalog.title(collection);
        if (title == null && !"latest-news".equalsIgnoreCase(collection)) {
            throw new Rest.HttpError(404, "No feed " + collection);
        }
        for (Catalog.Article a : readableArticles(c)) {
            if (title == null || a.issue.title == title) {
                matches.add(a);
            }
        }
        int from = position(c.param("token")) + 1;
        int limit = c.intParam("limit", 18);
        List<Catalog.Article> page = Rest.page(matches, from, limit);
        JsonArray items = new JsonArray();
        int i = from;
        for (Catalog.Article a : page) {
            items.add(feedItem(c, a, "t" + i++));
        }
        return Json.obj("items", items, "meta", Json.obj("lastToken", page.isEmpty() ? c.param("token") : "t" + (i - 1)));
    }

    /** TopNewsFeed/GetMonitorArticles?monitor=&token=&pageSize= : a category's articles (the monitor id is a category id). */
    private JsonElement monitorArticles(Rest.Ctx c) throws Rest.HttpError {
        if (!c.is("TopNewsFeed", "GetMonitorArticles")) {
            throw new Rest.HttpError(404, "No such call");
        }
        Catalog.Category category = catalog.categoryById(c.param("monitor"));
        List<Catalog.Article> matches = new ArrayList<>();
        if (category != null) {
            for (Catalog.Article a : readableArticles(c)) {
                if (inCategory(a, category)) {
                    matches.add(a);
                }
            }
        }
        int from = position(c.param("token")) + 1;
        List<Catalog.Article> page = Rest.page(matches, from, c.intParam("pageSize", 20));
        JsonArray items = new JsonArray();
        for (Catalog.Article a : page) {
            items.add(idItem(a));
        }
        return Json.obj("Articles", items, "Token", "t" + (from + page.size() - 1));
    }

    // ---------------------------------------------------------------- search

    /** Articles whose title, subtitle, byline or text hold every word of the query. */
    private List<Catalog.Article> search(Rest.Ctx c, String query, String languages, String newspapers, String countries, boolean byDate) {
        List<String> words = new ArrayList<>();
        for (String w : (query == null ? "" : query).toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        List<Catalog.Article> result = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Catalog.Article a : readableArticles(c)) {
            Catalog.Title t = a.issue.title;
            if (!listed(languages, t.language) || !listed(newspapers, t.cid) || !listed(countries, t.country)) {
                continue;
            }
            String head = (a.title + " " + Rest.nn(a.subtitle) + " " + Rest.nn(a.byline)).toLowerCase(Locale.ROOT);
            String body = a.text().toLowerCase(Locale.ROOT);
            int score = 0;
            boolean all = !words.isEmpty();
            for (String w : words) {
                boolean inHead = head.contains(w);
                boolean inBody = body.contains(w);
                all &= inHead || inBody;
                score += (inHead ? 5 : 0) + (inBody ? 1 : 0);
            }
            if (all) {
                int at = 0;
                while (at < result.size() && (byDate || scores.get(at) >= score)) {
                    at++;
                }
                result.add(at, a);
                scores.add(at, score);
            }
        }
        if (c.account != null && query != null && !query.trim().isEmpty()) {
            c.account.searches.remove(query.trim());
            c.account.searches.add(0, query.trim());
        }
        return result;
    }

    private static boolean listed(String list, String value) {
        if (list == null || list.isEmpty() || "null".equals(list)) {
            return true;
        }
        for (String v : list.split(",")) {
            if (v.trim().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** search/GetArticles?SearchText=&RowNumber=&PageSize=&OrderBy= */
    private JsonElement searchArticles(Rest.Ctx c) throws Rest.HttpError {
        if (!c.is("search", "GetArticles")) {
            throw new Rest.HttpError(404, "No such call");
        }
        List<Catalog.Article> found = search(c, c.param("SearchText"), c.param("Languages"), c.param("Newspapers"),
                c.param("Countries"), "Date".equalsIgnoreCase(c.param("OrderBy")));
        JsonArray items = new JsonArray();
        for (Catalog.Article a : Rest.page(found, c.intParam("RowNumber", 0), c.intParam("PageSize", 20))) {
            // The app keeps the hits by their RegionId and fetches their texts by it
            items.add(Json.obj("RegionId", String.valueOf(a.id)));
        }
        return Json.obj("Items", items, "TotalCount", found.size());
    }

    /** v2/search?Query=&ContinuationToken=&Limit=&SortOrder= */
    JsonElement searchV2(Rest.Ctx c) {
        String query = c.param("Query");
        List<Catalog.Article> found = search(c, query, c.param("Languages"), null, c.param("Countries"),
                "Date".equalsIgnoreCase(c.param("SortOrder")));
        int from = c.intParam("ContinuationToken", 0);
        List<Catalog.Article> page = Rest.page(found, from, c.intParam("Limit", 20));
        JsonArray items = new JsonArray();
        for (Catalog.Article a : page) {
            items.add(legacyArticleJson(c, a));
        }
        List<String> tokens = new ArrayList<>();
        for (String w : (query == null ? "" : query).split("\\s+")) {
            if (!w.isEmpty()) {
                tokens.add(w);
            }
        }
        return Json.obj("items", items, "continuationToken", from + page.size(), "totalCount", found.size(),
                "queryTokens", Json.arr(tokens));
    }

    /** fts/GetRecommendation, fts/GetHistory, fts/RemoveHistory */
    private JsonElement fts(Rest.Ctx c) throws Rest.HttpError {
        String pattern = c.param("pattern") == null ? "" : c.param("pattern").toLowerCase(Locale.ROOT);
        int rows = c.intParam("rowCount", 10);
        if (c.is("fts", "GetRecommendation")) {
            List<String> result = new ArrayList<>();
            for (Catalog.Title t : catalog.titles.values()) {
                suggest(result, t.title, pattern, rows);
            }
            for (Catalog.Article a : readableArticles(c)) {
                for (String w : (a.title + " " + a.text()).split("[^\\p{L}\\p{N}]+")) {
                    if (w.length() > 3) {
                        suggest(result, w.toLowerCase(Locale.ROOT), pattern, rows);
                    }
                }
            }
            return Json.arr(result);
        }
        Store.Account account = c.requireAccount();
        if (c.is("fts", "GetHistory")) {
            List<String> result = new ArrayList<>();
            for (String s : account.searches) {
                if (s.toLowerCase(Locale.ROOT).startsWith(pattern) && result.size() < rows) {
                    result.add(s);
                }
            }
            return Json.arr(result);
        }
        if (c.is("fts", "RemoveHistory")) {
            account.searches.clear();
            return null;
        }
        throw new Rest.HttpError(404, "No such call");
    }

    private static void suggest(List<String> result, String candidate, String pattern, int rows) {
        if (result.size() < rows && candidate.toLowerCase(Locale.ROOT).startsWith(pattern) && !result.contains(candidate)) {
            result.add(candidate);
        }
    }

    // ---------------------------------------------------------------- social profiles

    /** A profile by id: an account (profile id or logon) or a publisher. */
    private Object profile(Rest.Ctx c, String id) throws Rest.HttpError {
        if (id == null || id.equalsIgnoreCase("current") || id.equalsIgnoreCase("me")) {
            return c.requireAccount();
        }
        Store.Account a = store.profile(id);
        if (a == null) {
            a = store.account(id);
        }
        if (a != null) {
            return a;
        }
        Catalog.Publisher p = catalog.publishers.get(id.toLowerCase(Locale.ROOT));
        if (p == null && catalog.title(id) != null) {
            // A publication's channel is its publisher's profile.
            p = catalog.publishers.get(catalog.title(id).owner);
        }
        if (p != null) {
            return p;
        }
        throw new Rest.HttpError(404, "No profile " + id);
    }

    JsonObject userSummary(Rest.Ctx c, Store.Account a) {
        boolean current = c.account != null && c.account.number == a.number;
        return Json.obj("ProfileId", a.profileId, "Nickname", a.nickname, "PhotoUrl", Rest.photo(c, a),
                "Location", Rest.nn(a.country), "IsProfilePrivate", a.profilePrivate,
                "FollowedByCurrentUser", c.account != null && c.account.follows.contains(a.profileId.toLowerCase(Locale.ROOT)),
                "IsCurrentUser", current, "AccountNumber", a.number, "EnAccountNumber", "acct-" + a.number);
    }

    JsonObject publisherSummary(Rest.Ctx c, Catalog.Publisher p) {
        return Json.obj("ProfileId", p.profileId, "Nickname", p.nickname, "PhotoUrl", c.base() + "/image/cover-" + p.profileId + "?encoding=png",
                "Location", p.location, "IsProfilePrivate", false,
                "FollowedByCurrentUser", c.account != null && c.account.follows.contains(p.profileId),
                "IsCurrentUser", false);
    }

    private JsonObject summary(Rest.Ctx c, Object profile) {
        return profile instanceof Store.Account ? userSummary(c, (Store.Account) profile) : publisherSummary(c, (Catalog.Publisher) profile);
    }

    private static String profileId(Object profile) {
        return profile instanceof Store.Account ? ((Store.Account) profile).profileId : ((Catalog.Publisher) profile).profileId;
    }

    private JsonObject followStats(Rest.Ctx c, Object profile) {
        String id = profileId(profile).toLowerCase(Locale.ROOT);
        JsonArray followers = new JsonArray();
        for (Store.Account f : store.followersOf(id)) {
            followers.add(userSummary(c, f));
        }
        JsonArray follows = new JsonArray();
        if (profile instanceof Store.Account) {
            for (String followed : ((Store.Account) profile).follows) {
                Catalog.Publisher p = catalog.publishers.get(followed);
                Store.Account a = store.profile(followed);
                if (p != null) {
                    follows.add(publisherSummary(c, p));
                } else if (a != null) {
                    follows.add(userSummary(c, a));
                }
            }
        }
        return Json.obj("IsFollowing", c.account != null && c.account.follows.contains(id),
                "Followers", followers, "FollowersTotal", followers.size(), "FollowersOtherCount", 0,
                "Follows", follows, "FollowsTotal", follows.size(), "FollowsOtherCount", 0);
    }

    private JsonElement social(Rest.Ctx c) throws Rest.HttpError, IOException {
        if (c.is("social", "profiles", "current")) {
            Store.Account a = c.requireAccount();
            return userSummary(c, a);
        }
        if (c.is("social", "profiles", "*", "full")) {
            Object profile = profile(c, c.seg(2));
            JsonArray owned = new JsonArray();
            if (profile instanceof Catalog.Publisher) {
                for (Catalog.Title t : catalog.titles.values()) {
                    if (t.owner.equals(((Catalog.Publisher) profile).profileId)) {
                        owned.add(t.cid);
                    }
                }
            }
            JsonArray opinions = new JsonArray();
            if (profile instanceof Store.Account) {
                for (Store.Opinion o : store.opinions.values()) {
                    if (o.followers.contains(((Store.Account) profile).number)) {
                        opinions.add(opinionJson(c, o));
                    }
                }
            }
            // The full profile carries its public details (none kept here), as PublisherProfile reads them.
            JsonObject info = summary(c, profile);
            info.add("PublicInfo", new JsonObject());
            return Json.obj("SocialInfo", info, "UserFollowers", followStats(c, profile),
                    "Opinions", Json.obj("Items", opinions), "OpinionsTotal", opinions.size(),
                    "TrendsWhereUserIsLeader", Json.obj("Items", new JsonArray()), "TrendsWhereUserIsLeaderTotal", 0,
                    "ownedPublications", owned);
        }
        if (c.is("social", "profiles", "*", "feed")) {
            Object profile = profile(c, c.seg(2));
            List<Catalog.Article> feed = profileFeed(c, profile);
            int from = position(c.param("token")) + 1;
            List<Catalog.Article> page = Rest.page(feed, from, c.intParam("pageSize", 20));
            JsonArray items = new JsonArray();
            for (Catalog.Article a : page) {
                items.add(idItem(a));
            }
            return Json.obj("FeedItems", items, "Token", "t" + (from + page.size() - 1));
        }
        if (c.is("social", "profiles", "*", "followers") || c.is("social", "profiles", "*", "follows")) {
            Object profile = profile(c, c.seg(2));
            JsonObject stats = followStats(c, profile);
            JsonArray list = stats.getAsJsonArray(c.seg(3).equalsIgnoreCase("followers") ? "Followers" : "Follows");
            String filter = c.param("filter") == null ? "" : c.param("filter").toLowerCase(Locale.ROOT);
            List<JsonElement> matches = new ArrayList<>();
            for (JsonElement e : list) {
                if (Json.str(e.getAsJsonObject(), "Nickname").toLowerCase(Locale.ROOT).contains(filter)) {
                    matches.add(e);
                }
            }
            return Json.obj("Total", matches.size(), "OtherCount", 0,
                    "Items", Json.arr(Rest.page(matches, c.intParam("skip", 0), c.intParam("take", 20))));
        }
        if ((c.is("social", "profiles", "*", "follow") || c.is("social", "profiles", "*", "unfollow")) && c.post()) {
            Store.Account me = c.requireAccount();
            Object profile = profile(c, c.seg(2));
            String id = profileId(profile).toLowerCase(Locale.ROOT);
            if (profile == me) {
                throw new Rest.HttpError(400, "You cannot follow yourself");
            }
            if (c.seg(3).equalsIgnoreCase("follow")) {
                me.follows.add(id);
            } else {
                me.follows.remove(id);
            }
            return Json.obj("info", followStats(c, profile));
        }
        if (c.is("social", "vote") || c.is("social", "get")) {
            Catalog.Article a = readable(c, c.param("id"));
            if (c.is("social", "vote")) {
                Store.Account me = c.requireAccount();
                int vote = Integer.signum(c.intParam("vote", 0));
                if (vote == 0) {
                    store.votes.computeIfAbsent(a.key, k -> new java.util.HashMap<>()).remove(me.number);
                } else {
                    store.votes.computeIfAbsent(a.key, k -> new java.util.HashMap<>()).put(me.number, vote);
                }
            }
            int[] counts = store.voteCounts(a.key);
            return Json.obj("Vote", store.voteOf(a.key, c.account), "LikeItVotes", counts[0], "HateItVotes", counts[1]);
        }
        if (c.is("social", "addcommentvideo") && c.post()) {
            c.requireAccount();
            Map<String, String> form = c.call.form();
            String url = form.get("videoUrl");
            if (url == null || url.isEmpty()) {
                throw new Rest.HttpError(400, "videoUrl is required");
            }
            String key = "video-" + store.nextId();
            store.uploads.put(key, url.getBytes(StandardCharsets.UTF_8));
            return Json.obj("ArtifactId", store.nextId(), "FileId", key, "Uri", url,
                    "VideoMeta", Json.obj("VideoId", form.get("videoId"), "Type", form.get("videoMetaType")),
                    "PreviewUrl", form.get("previewUrl"));
        }
        if (c.is("Social", "UploadCommentImage") && c.post()) {
            c.requireAccount();
            byte[] file = Multipart.firstFile(c.call);
            if (file == null) {
                throw new Rest.HttpError(400, "No file in the upload");
            }
            String key = "upload-" + store.nextId();
            store.uploads.put(key, file);
            return Json.obj("ArtifactId", store.nextId(), "FileId", key, "Uri", c.base() + "/image/" + key);
        }
        if (c.is("social", "UploadPhoto") && c.post()) {
            Store.Account me = c.requireAccount();
            byte[] file = Multipart.firstFile(c.call);
            if (file == null) {
                throw new Rest.HttpError(400, "No photo in the upload");
            }
            me.photo = file;
            return null;
        }
        throw new Rest.HttpError(404, "No such call");
    }

    /** What a profile's feed shows: articles the account commented on or collected; a publisher's titles. */
    private List<Catalog.Article> profileFeed(Rest.Ctx c, Object profile) {
        List<Catalog.Article> result = new ArrayList<>();
        if (profile instanceof Catalog.Publisher) {
            for (Catalog.Article a : readableArticles(c)) {
                if (a.issue.title.owner.equals(((Catalog.Publisher) profile).profileId)) {
                    result.add(a);
                }
            }
            return result;
        }
        Store.Account owner = (Store.Account) profile;
        boolean self = c.account != null && c.account.number == owner.number;
        for (Catalog.Article a : readableArticles(c)) {
            boolean commented = false;
            for (Store.Comment comment : store.commentsOn(a.key)) {
                commented |= !comment.deleted && comment.account == owner.number;
            }
            boolean collected = false;
            for (Store.Collection col : store.collectionsOf(owner)) {
                collected |= (self || col.isPublic) && col.articles.containsKey(a.key);
            }
            if (commented || collected) {
                result.add(a);
            }
        }
        return result;
    }

    private JsonElement backgroundImage(Rest.Ctx c) throws Rest.HttpError, IOException {
        if (!c.is("v1", "social", "profiles", "current", "backgroundimage") || !c.post()) {
            throw new Rest.HttpError(404, "No such call");
        }
        c.requireAccount();
        String imageId = Json.str(Json.body(c.call.bodyText()), "imageId");
        if (imageId == null || !store.uploads.containsKey(imageId)) {
            throw new Rest.HttpError(404, "No uploaded image " + imageId);
        }
        return Json.obj("ImageId", imageId);
    }

    // ---------------------------------------------------------------- comments

    private JsonElement comments(Rest.Ctx c) throws Rest.HttpError, IOException {
        if (c.is("articlecomments", "GetArticleThread")) {
            return thread(c, readable(c, c.param("articleid")));
        }
        Store.Account me = c.requireAccount();
        if ((c.is("articlecomments", "PostComment") || c.is("articlecomments", "EditComment")) && c.post()) {
            Map<String, String> form = c.call.form();
            Catalog.Article a = readable(c, form.get("articleId"));
            String text = form.get("text");
            if (text == null || text.trim().isEmpty()) {
                throw new Rest.HttpError(400, "The comment is empty");
            }
            Store.Comment comment;
            if (c.is("articlecomments", "EditComment")) {
                // For an edit the app sends the edited post as parentPostId.
                comment = store.comments.get(form.get("parentPostId"));
                if (comment == null || comment.deleted) {
                    throw new Rest.HttpError(404, "No comment " + form.get("parentPostId"));
                }
                if (comment.account != me.number) {
                    throw new Rest.HttpError(403, "Only your own comments can be edited");
                }
            } else {
                comment = store.newComment(a.key, me.number);
                String parent = form.get("parentPostId");
                if (parent != null && !parent.isEmpty() && !parent.equals("0")) {
                    Store.Comment p = store.comments.get(parent);
                    if (p == null || !p.articleKey.equals(a.key)) {
                        throw new Rest.HttpError(404, "No comment " + parent + " to reply to");
                    }
                    comment.parent = parent;
                }
                store.comments.put(comment.postId, comment);
            }
            comment.text = text;
            comment.artifacts.clear();
            for (String fileId : Multipart.all(c.call.bodyText(), "fileIds")) {
                if (store.uploads.containsKey(fileId) || fileId.matches("\\d+")) {
                    comment.artifacts.add(Json.obj("ArtifactId", fileId.replaceAll("\\D", "").isEmpty() ? 0 : Long.parseLong(fileId.replaceAll("\\D", "")),
                            "ObjectId", fileId, "PreviewUrl", c.base() + "/image/" + fileId));
                }
            }
            String opinionText = form.get("opinionText");
            if (opinionText != null && !opinionText.isEmpty()) {
                Store.Opinion o = opinion(opinionText);
                if (!o.articles.contains(a.key)) {
                    o.articles.add(a.key);
                }
                comment.opinionId = o.id;
            }
            return thread(c, a);
        }
        if (c.is("articlecomments", "DeleteComment") && c.post()) {
            Map<String, String> form = c.call.form();
            Store.Comment comment = store.comments.get(form.get("postId"));
            if (comment == null || comment.deleted) {
                throw new Rest.HttpError(404, "No comment " + form.get("postId"));
            }
            if (comment.account != me.number) {
                throw new Rest.HttpError(403, "Only your own comments can be deleted");
            }
            comment.deleted = true;
            // The comments panel removes the post only when the answer says "ok" (BaseCommentsThreadView.onVoteResult).
            JsonObject answer = thread(c, catalog.article(comment.articleKey));
            answer.addProperty("ok", true);
            return answer;
        }
        if (c.is("articlecomments", "AbuseReport") && c.post()) {
            JsonObject body = Json.body(c.call.bodyText());
            Store.Comment comment = store.comments.get(Json.str(body, "commentId"));
            if (comment == null) {
                throw new Rest.HttpError(404, "No comment " + Json.str(body, "commentId"));
            }
            return Json.obj("commentId", comment.postId, "action", Json.str(body, "action"), "received", true);
        }
        if (c.is("articlecomments", "VoteForPost")) {
            Store.Comment comment = store.comments.get(c.param("postId"));
            if (comment == null || comment.deleted) {
                throw new Rest.HttpError(404, "No comment " + c.param("postId"));
            }
            int vote = Integer.signum(c.intParam("vote", 0));
            if (vote == 0) {
                comment.votes.remove(me.number);
            } else {
                comment.votes.put(me.number, vote);
            }
            int[] counts = commentVotes(comment);
            return Json.obj("LikeItVotes", counts[0], "HateItVotes", counts[1], "CurrentVote", vote);
        }
        throw new Rest.HttpError(404, "No such call");
    }

    private static int[] commentVotes(Store.Comment comment) {
        int likes = 0;
        int hates = 0;
        for (int v : comment.votes.values()) {
            if (v > 0) {
                likes++;
            } else if (v < 0) {
                hates++;
            }
        }
        return new int[]{likes, hates};
    }

    /** One post as Comment(JsonObject) reads it. */
    private JsonObject postJson(Rest.Ctx c, Store.Comment comment) {
        Store.Account author = store.accounts.get(comment.account);
        int[] votes = commentVotes(comment);
        JsonObject post = Json.obj("PostId", comment.postId, "IsDeleted", false,
                "ParentPostId", comment.parent == null ? "0" : comment.parent, "RawText", comment.text,
                "CommentKey", comment.postId, "UserAccountNumber", comment.account,
                "UserProfile", author == null ? Json.obj("Nickname", "Former reader", "ProfileId", "") : userSummary(c, author),
                "PostTimeStamp", comment.created.toEpochMilli(), "LikeItVotes", votes[0], "HateItVotes", votes[1],
                "CurrentVote", c.account == null ? 0 : comment.votes.getOrDefault(c.account.number, 0),
                "Artifacts", Json.arr(comment.artifacts));
        if (comment.opinionId != null) {
            post.add("Opinion", opinionJson(c, store.opinions.get(comment.opinionId)));
        }
        return post;
    }

    /** The thread ArticleComments.parseComments reads: counts, votes and the posts in order. */
    private JsonObject thread(Rest.Ctx c, Catalog.Article a) {
        JsonArray posts = new JsonArray();
        for (Store.Comment comment : store.commentsOn(a.key)) {
            if (comment.deleted) {
                posts.add(Json.obj("PostId", comment.postId, "IsDeleted", true));
                continue;
            }
            posts.add(postJson(c, comment));
        }
        int[] votes = store.voteCounts(a.key);
        return Json.obj("ArticleId", a.key, "ArticleTitle", a.title, "IssueId", a.issue.id(),
                "LikeItVotes", votes[0], "HateItVotes", votes[1], "CurrentArticleVote", store.voteOf(a.key, c.account),
                "PostsCount", visibleComments(a.key), "Posts", posts);
    }

    private JsonElement sharing(Rest.Ctx c) throws Rest.HttpError {
        if (!c.is("sharing", "CheckAccessForEmailSharing")) {
            throw new Rest.HttpError(404, "No such call");
        }
        Catalog.Article a = catalog.article(c.param("articleId"));
        if (a == null) {
            throw new Rest.HttpError(404, "No article " + c.param("articleId"));
        }
        return Json.obj("HasAccess", a.issue.title.free || (c.account != null && store.hasAccess(c.account, a.issue)),
                "Url", Web.articleLink(c.base(), a, rest));
    }

    // ---------------------------------------------------------------- opinions

    private Store.Opinion opinion(String text) {
        Store.Opinion o = store.opinionByText(text);
        if (o == null) {
            o = new Store.Opinion();
            o.id = store.nextId();
            o.text = text;
            o.webName = text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("(^-|-$)", "");
            store.opinions.put(o.id, o);
        }
        return o;
    }

    private JsonObject opinionJson(Rest.Ctx c, Store.Opinion o) {
        return Json.obj("OpinionId", o.id, "Text", o.text, "WebName", o.webName,
                "NumberOfFollowers", o.followers.size(), "NumberOfVisibleFollowers", o.followers.size(),
                "FollowedByCurrentUser", c.account != null && o.followers.contains(c.account.number),
                "Tags", Json.arr(Arrays.asList(o.text.split("\\s+"))));
    }

    /** The opinion's hub as the opinion feed reads it: the opinion, its first articles, its leaders, newest followers, latest comment and related opinions. */
    private JsonObject opinionPage(Rest.Ctx c, Store.Opinion o) {
        JsonObject json = opinionJson(c, o);
        List<String> ids = new ArrayList<>();
        // No record is kept of who brought whom to an opinion, so every recruited count is 0.
        List<JsonObject> popular = new ArrayList<>();
        for (String key : o.articles) {
            Catalog.Article a = catalog.article(key);
            if (a != null) {
                ids.add(String.valueOf(a.id));
                popular.add(Json.obj("ArticleId", a.key, "Title", a.title, "NewspaperName", a.issue.title.title,
                        "IssueDate", a.issue.date.format(Catalog.ISO) + "T00:00:00", "NumberOfRecruitedPeople", 0));
            }
        }
        json.add("Articles", Json.arr(Rest.page(ids, 0, 20)));
        json.add("MostPopularArticles", Json.arr(Rest.page(popular, 0, 2)));
        List<JsonObject> users = new ArrayList<>();
        for (long number : o.followers) {
            Store.Account a = store.accounts.get(number);
            if (a != null) {
                JsonObject user = userSummary(c, a);
                user.add("ProfileName", user.get("ProfileId"));
                user.add("UserLocation", user.get("Location"));
                user.addProperty("NumberOfRecruitedPeople", 0);
                users.add(user);
            }
        }
        json.add("Leaders", Json.arr(Rest.page(users, 0, 20)));
        List<JsonObject> newest = new ArrayList<>(users);
        Collections.reverse(newest);
        json.add("RecentlyJoined", Json.arr(Rest.page(newest, 0, 20)));
        Store.Comment featured = null;
        for (Store.Comment comment : store.comments.values()) {
            if (!comment.deleted && comment.opinionId != null && comment.opinionId == o.id) {
                featured = comment;
            }
        }
        json.add("FeaturedComment", featured == null ? JsonNull.INSTANCE : postJson(c, featured));
        // Related: the other opinions filed under any of this opinion's articles.
        List<JsonObject> related = new ArrayList<>();
        for (Store.Opinion other : store.opinions.values()) {
            if (other != o && !Collections.disjoint(other.articles, o.articles)) {
                related.add(opinionJson(c, other));
            }
        }
        json.add("RelatedOpinions", Json.obj("Items", Json.arr(Rest.page(related, 0, 20)), "Total", related.size()));
        return json;
    }

    private JsonElement opinions(Rest.Ctx c) throws Rest.HttpError, IOException {
        if (c.is("opinions") && c.post()) {
            Store.Account me = c.requireAccount();
            JsonObject body = Json.body(c.call.bodyText());
            String text = Json.str(body, "opinion");
            if (text == null || text.trim().isEmpty()) {
                throw new Rest.HttpError(400, "The opinion is empty");
            }
            Store.Opinion o = opinion(text.trim());
            o.followers.add(me.number);
            return opinionJson(c, o);
        }
        if (c.is("opinions", "suggested")) {
            String text = c.param("text") == null ? "" : c.param("text").toLowerCase(Locale.ROOT);
            List<JsonObject> mine = new ArrayList<>();
            List<JsonObject> others = new ArrayList<>();
            for (Store.Opinion o : store.opinions.values()) {
                if (o.text.toLowerCase(Locale.ROOT).contains(text)) {
                    (c.account != null && o.followers.contains(c.account.number) ? mine : others).add(opinionJson(c, o));
                }
            }
            return Json.obj("MyOpinions", Json.arr(mine), "Opinions", Json.arr(others));
        }
        if (c.is("opinions", "webname", "*")) {
            for (Store.Opinion o : store.opinions.values()) {
                if (o.webName.equalsIgnoreCase(c.seg(2))) {
                    return opinionPage(c, o);
                }
            }
            throw new Rest.HttpError(404, "No opinion " + c.seg(2));
        }
        Store.Opinion o;
        try {
            o = store.opinions.get(Long.parseLong(c.seg(1)));
        } catch (RuntimeException e) {
            o = null;
        }
        if (o == null) {
            throw new Rest.HttpError(404, "No opinion " + c.seg(1));
        }
        if (c.is("opinions", "*", "leaders") || c.is("opinions", "*", "followers")) {
            List<JsonObject> users = new ArrayList<>();
            for (long number : o.followers) {
                Store.Account a = store.accounts.get(number);
                if (a != null) {
                    users.add(userSummary(c, a));
                }
            }
            return Json.obj("Items", Json.arr(Rest.page(users, c.intParam("offset", 0), c.intParam("limit", 20))), "Total", users.size());
        }
        if ((c.is("opinions", "*", "follow") || c.is("opinions", "*", "unfollow")) && c.post()) {
            Store.Account me = c.requireAccount();
            if (c.seg(2).equalsIgnoreCase("follow")) {
                o.followers.add(me.number);
            } else {
                o.followers.remove(me.number);
            }
            return opinionJson(c, o);
        }
        if (c.is("opinions", "*", "articles")) {
            List<String> ids = new ArrayList<>();
            for (String key : o.articles) {
                Catalog.Article a = catalog.article(key);
                if (a != null) {
                    ids.add(String.valueOf(a.id));
                }
            }
            return Json.obj("ArticleIds", Json.arr(Rest.page(ids, c.intParam("offset", 0), 20)));
        }
        throw new Rest.HttpError(404, "No such call");
    }

    // ---------------------------------------------------------------- drafts (posts)

    private JsonElement posts(Rest.Ctx c) throws Rest.HttpError, IOException {
        Store.Account me = c.requireAccount();
        if (c.is("posts") && c.post()) {
            Store.Draft d = new Store.Draft();
            d.id = String.valueOf(store.nextId());
            d.owner = me.number;
            d.json = Json.obj("articleId", d.id, "content", Json.obj("title", Json.obj("text", "", "type", "title", "style", 1),
                    "paragraphs", new JsonArray()));
            store.drafts.put(d.id, d);
            return d.json;
        }
        boolean publish = c.is("posts", "publish", "*");
        Store.Draft d = store.drafts.get(publish ? c.seg(2) : c.seg(1));
        if (d == null || d.owner != me.number || !(publish || c.is("posts", "*"))) {
            throw new Rest.HttpError(404, "No draft " + c.seg(c.seg.length - 1));
        }
        if (publish && c.post()) {
            d.published = true;
            d.json.addProperty("published", true);
            return d.json;
        }
        if (c.put()) {
            JsonObject body = Json.body(c.call.bodyText());
            body.addProperty("articleId", d.id);
            d.json = body;
            return d.json;
        }
        if (c.delete()) {
            store.drafts.remove(d.id);
            return null;
        }
        return d.json;
    }

    // ---------------------------------------------------------------- collections

    private JsonObject collectionJson(Store.Collection col) {
        return Json.obj("id", col.id, "name", col.name, "isPublic", col.isPublic, "type", col.type,
                "contentCount", String.valueOf(col.articles.size() + col.pageSets.size()));
    }

    private JsonElement collections(Rest.Ctx c) throws Rest.HttpError, IOException {
        Store.Account me = c.requireAccount();
        List<Store.Collection> mine = store.collectionsOf(me);
        if (c.is("collections")) {
            if (c.post()) {
                JsonObject body = Json.body(c.call.bodyText());
                String name = Json.str(body, "name");
                if (name == null || name.trim().isEmpty()) {
                    throw new Rest.HttpError(400, "A collection needs a name");
                }
                for (Store.Collection col : mine) {
                    if (col.name.equalsIgnoreCase(name.trim())) {
                        throw new Rest.HttpError(409, "You have a collection called " + name.trim());
                    }
                }
                Store.Collection col = new Store.Collection();
                col.id = String.valueOf(store.nextId());
                col.owner = me.number;
                col.name = name.trim();
                Boolean isPublic = Json.bool(body, "isPublic");
                col.isPublic = isPublic != null && isPublic;
                store.collections.put(col.id, col);
                return collectionJson(col);
            }
            JsonArray items = new JsonArray();
            for (Store.Collection col : mine) {
                items.add(collectionJson(col));
            }
            return Json.obj("items", items);
        }
        if (c.is("collections", "*")) {
            Store.Collection col = store.collectionOf(me, c.seg(1));
            if (col == null) {
                throw new Rest.HttpError(404, "No collection " + c.seg(1));
            }
            if (c.delete()) {
                if (col.type == 1) {
                    throw new Rest.HttpError(400, "The read-later collection cannot be deleted");
                }
                store.collections.remove(col.id);
                return null;
            }
            if (c.put()) {
                JsonObject body = Json.body(c.call.bodyText());
                String name = Json.str(body, "name");
                if (name != null && !name.trim().isEmpty()) {
                    col.name = name.trim();
                }
                Boolean isPublic = Json.bool(body, "isPublic");
                if (isPublic != null) {
                    col.isPublic = isPublic;
                }
            }
            return collectionJson(col);
        }
        throw new Rest.HttpError(404, "No such call");
    }

    /** user/{u}/collections and users/{u}/collections/{c}/items */
    JsonElement userCollections(Rest.Ctx c) throws Rest.HttpError {
        if (c.is("user", "*", "collections")) {
            Object profile = profile(c, c.seg(1));
            JsonArray items = new JsonArray();
            if (profile instanceof Store.Account) {
                Store.Account owner = (Store.Account) profile;
                boolean self = c.account != null && c.account.number == owner.number;
                for (Store.Collection col : store.collectionsOf(owner)) {
                    if (self || col.isPublic) {
                        items.add(collectionJson(col));
                    }
                }
            } else {
                // A publisher's one collection: "latest-news", its titles' newest articles.
                items.add(Json.obj("id", "latest-news", "name", "Latest news", "isPublic", true, "type", 2,
                        "contentCount", String.valueOf(latestNews(c, (Catalog.Publisher) profile).size())));
            }
            return Json.obj("items", items);
        }
        if (c.is("users", "*", "collections", "*", "items")) {
            Object profile = profile(c, c.seg(1));
            if (profile instanceof Catalog.Publisher && "latest-news".equals(c.seg(3))) {
                List<JsonObject> entries = new ArrayList<>();
                for (Catalog.Article a : latestNews(c, (Catalog.Publisher) profile)) {
                    entries.add(idItem(a));
                }
                return itemsPage(c, entries);
            }
            if (!(profile instanceof Store.Account)) {
                throw new Rest.HttpError(404, "No collection " + c.seg(3));
            }
            Store.Account owner = (Store.Account) profile;
            boolean self = c.account != null && c.account.number == owner.number;
            // "all" (the app's own collection, Collection.createAll) is every collection of the owner's.
            List<Store.Collection> cols = "all".equals(c.seg(3)) && self ? store.collectionsOf(owner) : new ArrayList<>();
            if (cols.isEmpty()) {
                Store.Collection col = store.collectionOf(owner, c.seg(3));
                if (col == null || !(self || col.isPublic)) {
                    throw new Rest.HttpError(404, "No collection " + c.seg(3));
                }
                cols.add(col);
            }
            Map<String, Instant> added = new LinkedHashMap<>();
            Set<String> pageSetIds = new LinkedHashSet<>();
            for (Store.Collection col : cols) {
                col.articles.forEach((key, at) -> added.merge(key, at, (x, y) -> x.isAfter(y) ? x : y));
                pageSetIds.addAll(col.pageSets.keySet());
            }
            List<JsonObject> entries = new ArrayList<>();
            List<Map.Entry<String, Instant>> articles = new ArrayList<>(added.entrySet());
            articles.sort((x, y) -> y.getValue().compareTo(x.getValue()));
            for (Map.Entry<String, Instant> e : articles) {
                Catalog.Article a = catalog.article(e.getKey());
                if (a != null) {
                    entries.add(idItem(a));
                }
            }
            for (String pageSetId : pageSetIds) {
                Store.PageSet ps = store.pageSets.get(pageSetId);
                if (ps != null) {
                    entries.add(pageSetItem(c, ps));
                }
            }
            return itemsPage(c, entries);
        }
        throw new Rest.HttpError(404, "No such call");
    }

    /** A collection's items from the asked start token, a page at a time. */
    private JsonObject itemsPage(Rest.Ctx c, List<JsonObject> entries) {
        int from = position(c.param("startToken")) + 1;
        List<JsonObject> page = Rest.page(entries, from, c.intParam("limit", 18));
        return Json.obj("Items", Json.arr(page), "Meta", Json.obj("LastToken", "t" + (from + page.size() - 1)));
    }

    // ---------------------------------------------------------------- page sets

    /** A collected page set as the bookmark entry (type 18) the flows show: its pages and owner. */
    private JsonObject pageSetItem(Rest.Ctx c, Store.PageSet ps) {
        Catalog.Issue issue = catalog.issueById(ps.issueId);
        Store.Account owner = store.accounts.get(ps.owner);
        JsonArray pages = new JsonArray();
        for (int p : ps.pages) {
            pages.add(Json.obj("PageWidth", Catalog.PAGE_WIDTH, "PageHeight", Catalog.PAGE_HEIGHT, "PageNumber", p,
                    "CID", issue.title.cid, "PublicationName", issue.title.title,
                    "IssueDate", issue.date.format(Catalog.ISO), "IssueVersion", issue.version, "Ticket", ""));
        }
        return Json.obj("Id", ps.id, "Type", 18, "Token", ps.id, "Data", Json.obj("BookmarkId", ps.id, "Pages", pages,
                "Owner", Json.obj("Nickname", owner == null ? "" : owner.nickname,
                        "PhotoUrl", owner == null ? "" : Rest.photo(c, owner),
                        "EnAccountNumber", owner == null ? "" : "acct-" + owner.number)));
    }

    private JsonObject pageSetJson(Store.PageSet ps) {
        return Json.obj("id", ps.id, "issue", ps.issueId, "pages", Json.arr(ps.pages));
    }

    private JsonElement pageSets(Rest.Ctx c) throws Rest.HttpError, IOException {
        Store.Account me = c.requireAccount();
        if (c.is("v1", "pagesets") && c.post()) {
            JsonObject body = Json.body(c.call.bodyText());
            Catalog.Issue issue = rest.issueParam(Json.str(body, "issue"));
            Store.PageSet ps = new Store.PageSet();
            ps.id = String.valueOf(store.nextId());
            ps.issueId = Json.str(body, "issue");
            ps.owner = me.number;
            ps.pages = pages(body, issue);
            ps.created = Instant.now();
            store.pageSets.put(ps.id, ps);
            return pageSetJson(ps);
        }
        Store.PageSet ps = store.pageSets.get(c.seg(2));
        if (ps == null) {
            throw new Rest.HttpError(404, "No page set " + c.seg(2));
        }
        if (c.is("v1", "pagesets", "*")) {
            if (c.put()) {
                if (ps.owner != me.number) {
                    throw new Rest.HttpError(403, "Only your own page sets can be changed");
                }
                ps.pages = pages(Json.body(c.call.bodyText()), rest.issueParam(ps.issueId));
            }
            return pageSetJson(ps);
        }
        if (c.is("v1", "pagesets", "*", "directlink")) {
            Catalog.Issue issue = rest.issueParam(ps.issueId);
            return Json.obj("url", Web.issueLink(c.base(), issue, rest) + "?pages=" + ps.pages.toString().replaceAll("[\\[\\] ]", ""));
        }
        if (c.is("v1", "pagesets", "*", "collections")) {
            if (c.put()) {
                if (ps.owner != me.number) {
                    throw new Rest.HttpError(403, "Only your own page sets can be collected");
                }
                Set<String> wanted = new LinkedHashSet<>();
                JsonObject body = Json.body(c.call.bodyText());
                if (body.has("collections") && body.get("collections").isJsonArray()) {
                    for (JsonElement e : body.getAsJsonArray("collections")) {
                        wanted.add(Json.str(e.getAsJsonObject(), "id"));
                    }
                }
                for (Store.Collection col : store.collectionsOf(me)) {
                    if (wanted.contains(col.id)) {
                        col.pageSets.putIfAbsent(ps.id, Instant.now());
                    } else {
                        col.pageSets.remove(ps.id);
                    }
                }
            }
            JsonArray result = new JsonArray();
            for (Store.Collection col : store.collectionsOf(me)) {
                Instant added = col.pageSets.get(ps.id);
                if (added != null) {
                    result.add(Json.obj("id", col.id, "createdDate", added.toString().substring(0, 10)));
                }
            }
            return Json.obj("collections", result);
        }
        throw new Rest.HttpError(404, "No such call");
    }

    private static List<Integer> pages(JsonObject body, Catalog.Issue issue) throws Rest.HttpError {
        List<Integer> pages = new ArrayList<>();
        if (body.has("pages") && body.get("pages").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("pages")) {
                int p = e.getAsInt();
                if (p < 1 || p > issue.pageCount) {
                    throw new Rest.HttpError(400, "The issue has no page " + p);
                }
                pages.add(p);
            }
        }
        if (pages.isEmpty()) {
            throw new Rest.HttpError(400, "A page set needs pages");
        }
        return pages;
    }

    /** v1/issues/{issueId}/pagesets : the caller's page sets of that issue. */
    private JsonElement issuePageSets(Rest.Ctx c) throws Rest.HttpError {
        if (!c.is("v1", "issues", "*", "pagesets")) {
            throw new Rest.HttpError(404, "No such call");
        }
        Store.Account me = c.requireAccount();
        rest.issueParam(c.seg(2));
        JsonArray result = new JsonArray();
        for (Store.PageSet ps : store.pageSets.values()) {
            if (ps.owner == me.number && ps.issueId.equals(c.seg(2))) {
                result.add(pageSetJson(ps));
            }
        }
        return Json.obj("pageSets", result);
    }

    // ---------------------------------------------------------------- gifts

    /**
     * v1/gifts/campaigns/{id}/promoblock, gifts/campaigns/{id}/allocategift/ (a claim grants the
     * campaign's issue while claims remain) and v1/gifts/{id}/directlink/.
     */
    JsonElement gifts(Rest.Ctx c) throws Rest.HttpError {
        boolean v1 = c.seg.length > 0 && c.seg[0].equalsIgnoreCase("v1");
        int at = v1 ? 1 : 0;
        String[] s = Arrays.copyOfRange(c.seg, at, c.seg.length);
        Rest.Ctx g = new Rest.Ctx();
        g.call = c.call;
        g.seg = s;
        g.account = c.account;
        g.activation = c.activation;
        if (g.is("gifts", "*", "directlink")) {
            Catalog.Campaign k = catalog.campaigns.get(g.seg(1));
            if (k == null) {
                throw new Rest.HttpError(404, "No gift " + g.seg(1));
            }
            return Json.obj("url", c.base() + "/gift/" + k.id);
        }
        Catalog.Campaign k = catalog.campaigns.get(g.seg(2));
        if (k == null || !g.is("gifts", "campaigns", "*", g.seg(3) == null ? "promoblock" : g.seg(3))) {
            throw new Rest.HttpError(404, "No campaign " + g.seg(2));
        }
        Set<Long> claimed = store.claims.computeIfAbsent(k.id, x -> new LinkedHashSet<>());
        Catalog.Issue issue = catalog.issue(k.cid, k.date);
        if (g.is("gifts", "campaigns", "*", "allocategift") && c.post()) {
            Store.Account me = c.requireAccount();
            if (!claimed.contains(me.number)) {
                if (claimed.size() >= k.claims) {
                    throw new Rest.HttpError(410, "All gifts of this campaign have been claimed");
                }
                claimed.add(me.number);
                me.grantedIssues.add(issue.key());
                store.deliver(me, issue);
            }
            return Json.obj("campaignId", k.id, "claimed", true);
        }
        if (g.is("gifts", "campaigns", "*", "promoblock")) {
            Catalog.Publisher owner = catalog.publishers.get(k.owner);
            boolean mine = c.account != null && claimed.contains(c.account.number);
            return Json.obj("CampaignId", k.id, "Status", 40,
                    "GiftItem", Json.obj("GiftType", 1, "Cid", k.cid, "IssueKey", issue.id(),
                            "IssueDate", k.date.format(Catalog.ISO) + "T00:00:00",
                            "FirstPage", Json.obj("Width", Catalog.PAGE_WIDTH, "Height", Catalog.PAGE_HEIGHT)),
                    // The app adds the owner's id to the reader's publications (mynewspapers/AddByCid),
                    // so the owner is named by the gift's publication, whose channel the publisher runs.
                    "Owner", Json.obj("ProfileId", k.cid, "Nickname", owner == null ? k.owner : owner.nickname,
                            "PhotoUrl", c.base() + "/image/cover-" + k.owner + "?encoding=png"),
                    "User", Json.obj("Claimed", mine, "HasAccess", c.account != null && store.hasAccess(c.account, issue),
                            "Following", c.account != null && c.account.follows.contains(k.owner),
                            "CanManage", false, "CanShare", true),
                    "Offer", Json.obj("LogoImageId", "cover-" + k.owner, "Text", k.text, "Motto", ""),
                    "Theme", Json.obj("Cover", Json.obj("FileId", "cover-" + k.id),
                            "Colors", Json.obj("Background", "#ffffff", "Text", "#222222", "Buttons", "#1f4e79")),
                    "Claims", Json.obj("Remaining", Math.max(0, k.claims - claimed.size())), "VideoAd", k.videoAd);
        }
        throw new Rest.HttpError(404, "No such call");
    }

    // ---------------------------------------------------------------- multipart

    /** The file of a multipart/form-data upload and the repeated fields of a form body. */
    static final class Multipart {
        static byte[] firstFile(StubServer.Call call) throws IOException {
            String type = call.header("Content-Type");
            byte[] body = call.body();
            if (type == null || !type.contains("boundary=")) {
                return body.length == 0 ? null : body;
            }
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
            byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, marker, 0);
            while (start >= 0) {
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headersEnd < 0) {
                    return null;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
                int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
                if (next < 0) {
                    next = body.length;
                }
                if (headers.contains("filename=")) {
                    return Arrays.copyOfRange(body, headersEnd + 4, next);
                }
                start = next < body.length ? next + 2 : -1;
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        static List<String> all(String form, String name) {
            List<String> values = new ArrayList<>();
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    values.add(StubServer.decode(pair.substring(eq + 1)));
                }
            }
            return values;
        }
    }
}
