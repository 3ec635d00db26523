// Stand-in backend (stub.server.StubServer): the catalog it serves, loaded from stubs/server/catalog.json.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Titles, their issues and the articles of each issue, plus the countries, languages, categories,
 * publishers, documents, gift campaigns and plans of the data file. Read-only once loaded.
 */
final class Catalog {
    /**
     * Catalog pages are a fixed US-letter size in points; the layout in parse and the page
     * elements Dq sends both use these two values.
     */
    static final int PAGE_WIDTH = 612;
    static final int PAGE_HEIGHT = 792;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
    static final DateTimeFormatter COMPACT = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US);

    static final class Country {
        String iso, name, slug;
    }

    static final class Language {
        String iso, name;
    }

    static final class Category {
        String id, name, slug;
        int order;
    }

    static final class Publisher {
        String profileId, nickname, location;
    }

    static final class Title {
        String cid, title, slug, type, country, language, schedule, owner, price, currency;
        boolean free, featured;
        int id;
        List<String> categories = new ArrayList<>();
        /** Newest first. */
        List<Issue> issues = new ArrayList<>();

        Issue latest() {
            return issues.isEmpty() ? null : issues.get(0);
        }

        Issue issue(LocalDate date) {
            for (Issue issue : issues) {
                if (issue.date.equals(date)) {
                    return issue;
                }
            }
            return null;
        }
    }

    static final class Issue {
        Title title;
        LocalDate date;
        int number;
        /**
         * Nothing in parse changes this, so every issue id carries version "01" and every
         * layout-version and expunge-id sent for an issue is 1.
         */
        int version = 1;
        List<Article> articles = new ArrayList<>();
        int pageCount;

        /** cid, yyyyMMdd, six-digit edition, two-digit version and the "001001" tail. */
        String id() {
            // The id is the cid, the eight-digit date, "000000", the two-digit version and
            // "001001". With a four-letter cid that is 4 + 8 + 6 + 2 + 6 = 26 characters, and
            // issueById reads back only the first 12.
            return title.cid + date.format(COMPACT) + "000000" + String.format(Locale.US, "%02d", version) + "001001";
        }

        String key() {
            return title.cid + ":" + date.format(COMPACT);
        }

        List<Article> onPage(int page) {
            List<Article> result = new ArrayList<>();
            for (Article article : articles) {
                if (article.page == page) {
                    result.add(article);
                }
            }
            return result;
        }

        String pageName(int page) {
            return "A" + page;
        }

        String pageSection(int page) {
            List<Article> on = onPage(page);
            return on.isEmpty() ? "" : on.get(0).section;
        }
    }

    static final class Article {
        long id;
        String key;
        UUID aid;
        Issue issue;
        String section, title, subtitle, byline;
        List<String> paragraphs = new ArrayList<>();
        int page;
        /** x, y (from the top), width, height in page points. */
        int[] rect;
        /** Other readers' comments the article already has: {nickname, text}. */
        final List<String[]> comments = new ArrayList<>();
        /** The article's pictures, served by the image server under their keys. */
        final List<Image> images = new ArrayList<>();

        String text() {
            return String.join("\n", paragraphs);
        }
    }

    /** A picture of an article: its key ({article key}-{n}, the regionKey the app asks getimage.aspx for), caption and size. */
    static final class Image {
        String key, caption;
        int width, height;
    }

    static final class Document {
        int id, pages;
        String title, language, owner;
    }

    static final class Campaign {
        String id, cid, owner, text;
        LocalDate date;
        int claims;
        /** The video ad shown before the gift, as the promo block carries it. */
        JsonObject videoAd;
    }

    static final class Translation {
        String title, language, translatedTitle;
        List<String> text = new ArrayList<>();
    }

    static final class Plan {
        String productId, name, price, period, issues;
    }

    static final class Bundle {
        int id, periodLength;
        String name, price, periodType;
        List<String> cids = new ArrayList<>();
    }

    final Map<String, Country> countries = new LinkedHashMap<>();
    final Map<String, Language> languages = new LinkedHashMap<>();
    final Map<String, Category> categories = new LinkedHashMap<>();
    final Map<String, Title> titles = new LinkedHashMap<>();
    final Map<String, Publisher> publishers = new LinkedHashMap<>();
    final Map<Long, Article> articlesById = new LinkedHashMap<>();
    final Map<String, Article> articlesByKey = new LinkedHashMap<>();
    final Map<String, Image> imagesByKey = new LinkedHashMap<>();
    final Map<Integer, Document> documents = new LinkedHashMap<>();
    final Map<String, Campaign> campaigns = new LinkedHashMap<>();
    final List<Translation> translations = new ArrayList<>();
    final List<Plan> plans = new ArrayList<>();
    final List<Bundle> bundles = new ArrayList<>();

    /**
     * The data file: stubs/server/catalog.json found from the working directory upwards (the
     * build and the start command run in the project root).
     */
    static Catalog load() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File file = new File(dir, "stubs/server/catalog.json");
            if (file.isFile()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    return parse(in);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("stubs/server/catalog.json not found from " + System.getProperty("user.dir"));
    }

    static Catalog parse(InputStream in) {
        JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        Catalog c = new Catalog();
        for (JsonElement e : array(root, "countries")) {
            JsonObject o = e.getAsJsonObject();
            Country country = new Country();
            country.iso = str(o, "iso");
            country.name = str(o, "name");
            country.slug = str(o, "slug");
            c.countries.put(country.iso, country);
        }
        for (JsonElement e : array(root, "languages")) {
            JsonObject o = e.getAsJsonObject();
            Language language = new Language();
            language.iso = str(o, "iso");
            language.name = str(o, "name");
            c.languages.put(language.iso, language);
        }
        for (JsonElement e : array(root, "categories")) {
            JsonObject o = e.getAsJsonObject();
            Category category = new Category();
            category.id = str(o, "id");
            category.name = str(o, "name");
            category.slug = str(o, "slug");
            category.order = o.get("order").getAsInt();
            c.categories.put(category.name, category);
        }
        for (JsonElement e : array(root, "publishers")) {
            JsonObject o = e.getAsJsonObject();
            Publisher p = new Publisher();
            p.profileId = str(o, "profileId");
            p.nickname = str(o, "nickname");
            p.location = str(o, "location");
            c.publishers.put(p.profileId, p);
        }
        // Article ids are numbered from 100001 across all titles in file order, so reordering or
        // inserting entries in the data file renumbers every article after them. Keys and aids
        // depend only on cid, date and position.
        long nextArticleId = 100001;
        int titleId = 1;
        for (JsonElement e : array(root, "titles")) {
            JsonObject o = e.getAsJsonObject();
            Title t = new Title();
            t.id = titleId++;
            t.cid = str(o, "cid");
            t.title = str(o, "title");
            t.slug = str(o, "slug");
            t.type = str(o, "type");
            t.country = str(o, "country");
            t.language = str(o, "language");
            t.schedule = str(o, "schedule");
            t.owner = str(o, "owner");
            t.free = o.get("free").getAsBoolean();
            t.featured = o.has("featured") && o.get("featured").getAsBoolean();
            t.price = str(o, "price");
            t.currency = str(o, "currency");
            for (JsonElement cat : array(o, "categories")) {
                t.categories.add(cat.getAsString());
            }
            int number = 0;
            for (JsonElement ie : array(o, "issues")) {
                JsonObject io = ie.getAsJsonObject();
                Issue issue = new Issue();
                issue.title = t;
                issue.date = LocalDate.parse(str(io, "date"), ISO);
                issue.number = ++number;
                int index = 0;
                for (JsonElement ae : array(io, "articles")) {
                    JsonObject ao = ae.getAsJsonObject();
                    Article a = new Article();
                    a.id = nextArticleId++;
                    a.key = t.cid + issue.date.format(COMPACT) + String.format(Locale.US, "%02d", index + 1);
                    // nameUUIDFromBytes makes a name-based (type 3) UUID, so the same key gives
                    // the same aid on every load.
                    a.aid = UUID.nameUUIDFromBytes(a.key.getBytes(StandardCharsets.UTF_8));
                    a.issue = issue;
                    a.section = str(ao, "section");
                    a.title = str(ao, "title");
                    a.subtitle = str(ao, "subtitle");
                    a.byline = str(ao, "byline");
                    for (JsonElement p : array(ao, "text")) {
                        a.paragraphs.add(p.getAsString());
                    }
                    for (JsonElement me : array(ao, "images")) {
                        Image m = new Image();
                        m.key = a.key + "-" + (a.images.size() + 1);
                        m.caption = str(me.getAsJsonObject(), "caption");
                        m.width = me.getAsJsonObject().get("width").getAsInt();
                        m.height = me.getAsJsonObject().get("height").getAsInt();
                        a.images.add(m);
                        c.imagesByKey.put(m.key, m);
                    }
                    for (JsonElement ce : array(ao, "comments")) {
                        a.comments.add(new String[]{str(ce.getAsJsonObject(), "by"), str(ce.getAsJsonObject(), "text")});
                    }
                    // Two articles to a page: the first in the upper half, the second below it.
                    a.page = index / 2 + 1;
                    int top = index % 2 == 0 ? 84 : 438;
                    a.rect = new int[]{36, top, PAGE_WIDTH - 72, 330};
                    issue.articles.add(a);
                    c.articlesById.put(a.id, a);
                    c.articlesByKey.put(a.key, a);
                    index++;
                }
                // (size + 1) / 2 rounds up, so 3 articles give 2 pages. With 0 articles the
                // formula gives 0, and max raises it to 1.
                issue.pageCount = Math.max(1, (issue.articles.size() + 1) / 2);
                t.issues.add(issue);
            }
            // Issue numbers are handed out before this sort, so they follow the order of the data
            // file, not the order of the dates.
            t.issues.sort((x, y) -> y.date.compareTo(x.date));
            c.titles.put(t.cid, t);
        }
        for (JsonElement e : array(root, "documents")) {
            JsonObject o = e.getAsJsonObject();
            Document d = new Document();
            d.id = o.get("id").getAsInt();
            d.title = str(o, "title");
            d.language = str(o, "language");
            d.pages = o.get("pages").getAsInt();
            d.owner = str(o, "owner");
            c.documents.put(d.id, d);
        }
        for (JsonElement e : array(root, "campaigns")) {
            JsonObject o = e.getAsJsonObject();
            Campaign k = new Campaign();
            k.id = str(o, "id");
            k.cid = str(o, "cid");
            k.date = LocalDate.parse(str(o, "date"), ISO);
            k.owner = str(o, "owner");
            k.text = str(o, "text");
            k.claims = o.get("claims").getAsInt();
            k.videoAd = o.getAsJsonObject("videoAd");
            c.campaigns.put(k.id, k);
        }
        for (JsonElement e : array(root, "translations")) {
            JsonObject o = e.getAsJsonObject();
            Translation tr = new Translation();
            tr.title = str(o, "title");
            tr.language = str(o, "language");
            tr.translatedTitle = str(o, "translatedTitle");
            for (JsonElement p : array(o, "text")) {
                tr.text.add(p.getAsString());
            }
            c.translations.add(tr);
        }
        for (JsonElement e : array(root, "subscriptionPlans")) {
            JsonObject o = e.getAsJsonObject();
            Plan p = new Plan();
            p.productId = str(o, "productId");
            p.name = str(o, "name");
            p.price = str(o, "price");
            p.period = str(o, "period");
            p.issues = str(o, "issues");
            c.plans.add(p);
        }
        for (JsonElement e : array(root, "bundles")) {
            JsonObject o = e.getAsJsonObject();
            Bundle b = new Bundle();
            b.id = o.get("id").getAsInt();
            b.name = str(o, "name");
            b.price = str(o, "price");
            b.periodLength = o.get("periodLength").getAsInt();
            b.periodType = str(o, "periodType");
            for (JsonElement cid : array(o, "cids")) {
                b.cids.add(cid.getAsString());
            }
            c.bundles.add(b);
        }
        return c;
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    Title title(String cid) {
        return cid == null ? null : titles.get(cid.toLowerCase(Locale.US));
    }

    /** The issue of that cid and date, or null. */
    Issue issue(String cid, LocalDate date) {
        Title t = title(cid);
        return t == null || date == null ? null : t.issue(date);
    }

    /** The issue whose id (cid, yyyyMMdd, ...) this is; only the cid and date parts count. */
    Issue issueById(String issueId) {
        // The first 4 characters must be the cid and the next 8 the compact date. A shorter id, or
        // a cid of another length, gives null rather than an exception.
        if (issueId == null || issueId.length() < 12) {
            return null;
        }
        try {
            return issue(issueId.substring(0, 4), LocalDate.parse(issueId.substring(4, 12), COMPACT));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** By numeric id or by article key. */
    Article article(String idOrKey) {
        if (idOrKey == null) {
            return null;
        }
        Article a = articlesByKey.get(idOrKey);
        if (a == null) {
            try {
                a = articlesById.get(Long.parseLong(idOrKey.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        if (a == null) {
            for (Article each : articlesById.values()) {
                if (each.aid.toString().equalsIgnoreCase(idOrKey)) {
                    return each;
                }
            }
        }
        return a;
    }

    Collection<Article> articles() {
        return articlesById.values();
    }

    Category categoryById(String id) {
        for (Category category : categories.values()) {
            if (category.id.equals(id) || category.slug.equalsIgnoreCase(id) || category.name.equalsIgnoreCase(id)) {
                return category;
            }
        }
        return null;
    }

    Translation translation(Article article, String language) {
        for (Translation tr : translations) {
            if (tr.title.equals(article.title) && tr.language.equalsIgnoreCase(language)) {
                return tr;
            }
        }
        return null;
    }
}
