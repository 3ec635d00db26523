// Stand-in backend (stub.server.StubServer): the JSON REST API on the online-view base (/online/...), the token exchange, uploads and the book hosts.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Routes {@code /online/<path>} by its segments. Calls that concern a user carry the access token
 * ({@code accessToken}) from {@code auth/?ticket=}; without a valid one they get 401 with a JSON
 * {@code Message}, as do other refusals (4xx with {@code Message}).
 */
final class Rest {
    final Store store;
    final Catalog catalog;
    private final Social social;

    Rest(Store store) {
        this.store = store;
        this.catalog = store.catalog;
        this.social = new Social(this);
    }

    /** A refusal: status and the Message shown to the user. */
    static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One REST call: the call, its path segments and the account of its token (if any). */
    static final class Ctx {
        StubServer.Call call;
        String[] seg;
        Store.Activation activation;
        Store.Account account;

        String seg(int i) {
            return i < seg.length ? seg[i] : null;
        }

        boolean is(String... names) {
            if (seg.length != names.length) {
                return false;
            }
            for (int i = 0; i < names.length; i++) {
                if (!"*".equals(names[i]) && !names[i].equalsIgnoreCase(seg[i])) {
                    return false;
                }
            }
            return true;
        }

        boolean get() {
            return "GET".equals(call.method) || "HEAD".equals(call.method);
        }

        boolean post() {
            return "POST".equals(call.method);
        }

        boolean put() {
            return "PUT".equals(call.method);
        }

        boolean delete() {
            return "DELETE".equals(call.method);
        }

        String param(String name) {
            return call.param(name);
        }

        int intParam(String name, int fallback) {
            return Web.intParam(call, name, fallback);
        }

        Store.Account requireAccount() throws HttpError {
            if (account == null) {
                throw new HttpError(401, "Sign in again: the access token is missing or has expired");
            }
            return account;
        }

        String base() {
            return call.base();
        }
    }

    void handle(StubServer.Call call, String path) throws IOException {
        Ctx c = context(call, path);
        JsonElement result;
        try {
            synchronized (store) {
                c.activation = store.byToken(call.param("accessToken"));
                c.account = store.accountOf(c.activation);
                result = route(c);
            }
        } catch (HttpError e) {
            call.json(e.status, Json.obj("Message", e.getMessage()).toString());
            return;
        }
        if (!call.sent) {
            call.json(200, result == null ? null : result.toString());
        }
    }

    void handleBooks(StubServer.Call call, String path) throws IOException {
        Ctx c = context(call, path);
        try {
            JsonElement result;
            synchronized (store) {
                c.activation = store.byToken(call.param("accessToken"));
                c.account = store.accountOf(c.activation);
                result = books(c);
            }
            call.json(200, result == null ? null : result.toString());
        } catch (HttpError e) {
            call.json(e.status, Json.obj("Message", e.getMessage()).toString());
        }
    }

    private static Ctx context(StubServer.Call call, String path) {
        Ctx c = new Ctx();
        c.call = call;
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        c.seg = p.isEmpty() ? new String[0] : p.split("/");
        return c;
    }

    private JsonElement route(Ctx c) throws HttpError, IOException {
        String first = c.seg.length == 0 ? "" : c.seg[0].toLowerCase(Locale.US);
        switch (first) {
            case "auth":
                return auth(c);
            case "readarticles":
                return readArticles(c);
            case "v1":
                return v1(c);
            case "v2":
                if (c.is("v2", "search")) {
                    return social.searchV2(c);
                }
                break;
            case "profile":
                return externalSystems(c);
            case "user":
            case "users":
                return user(c);
            case "catalog":
                return catalogApi(c);
            case "client":
                if (c.is("client", "route", "publication", "ResolveByCountryAndPublicationName")) {
                    return resolvePublication(c);
                }
                break;
            case "config":
                return Json.obj("config", Json.obj(
                        "imageServer", Json.obj("download", Json.obj("url", c.base() + "/image/")),
                        "radio", Json.obj("baseUrl", c.base() + "/radio/", "providerId", "Local")));
            case "issueinfo":
                return issueInfo(c);
            case "contentrestrictions":
                return contentRestrictions(c);
            case "pagesmetadata":
                return pagesMetadata(c);
            case "mynewspapers":
                return myNewspapers(c);
            case "subscriptions":
                return subscriptions(c);
            case "sponsorshipmanager":
                if (c.is("SponsorshipManager", "SetHotzoneStatus") && c.post()) {
                    Boolean enabled = Json.bool(Json.body(c.call.bodyText()), "enabled");
                    c.requireAccount().hotzoneEnabled = enabled == null || enabled;
                    return Json.obj("enabled", c.account.hotzoneEnabled);
                }
                break;
            case "personalization":
                return personalization(c);
            case "gifts":
                return social.gifts(c);
            case "articles":
            case "topnewsfeed":
            case "preload":
            case "search":
            case "fts":
            case "social":
            case "articlecomments":
            case "sharing":
            case "posts":
            case "opinions":
            case "collections":
                return social.route(c, first);
            default:
                break;
        }
        throw new HttpError(404, "No such call: " + String.join("/", c.seg));
    }

    private JsonElement v1(Ctx c) throws HttpError, IOException {
        String second = c.seg(1) == null ? "" : c.seg(1).toLowerCase(Locale.US);
        switch (second) {
            case "accounts":
                return accounts(c);
            case "purchase":
                if (c.is("v1", "purchase", "pending-order", "*")) {
                    return challengeStatus(c.requireAccount(), c.seg(3), true);
                }
                break;
            case "clientconfig":
                return clientConfig();
            case "analyticprofiles":
                return analyticProfiles(c);
            default:
                return social.v1(c, second);
        }
        throw new HttpError(404, "No such call: " + String.join("/", c.seg));
    }

    // ---------------------------------------------------------------- token, statistics

    /** auth/?ticket=&lng= : a ticket from get-auth-ticket for an access token. */
    private JsonElement auth(Ctx c) throws HttpError {
        if (c.is("auth", "RecoverPassword") && c.post()) {
            String logon = Json.str(Json.body(bodyText(c)), "logonName");
            Store.Account a = store.account(logon);
            if (a == null || a.device) {
                throw new HttpError(404, "There is no account for " + logon);
            }
            // No mail goes out from this server; the account is known, so the request is accepted.
            return Json.obj("logonName", a.logon);
        }
        if (c.seg.length == 1 && c.get()) {
            String token = store.exchange(c.param("ticket"));
            if (token == null) {
                throw new HttpError(401, "The ticket is not valid");
            }
            return Json.obj("Token", token, "ExpiresIn", Store.TOKEN_SECONDS);
        }
        throw new HttpError(404, "No such call");
    }

    /** ReadArticles/Add/?accessToken= : reading statistics (JSON); answered 204. */
    private JsonElement readArticles(Ctx c) throws HttpError, IOException {
        if (!c.is("ReadArticles", "Add") || !c.post()) {
            throw new HttpError(404, "No such call");
        }
        Store.Account account = c.requireAccount();
        String body = c.call.bodyText();
        for (Catalog.Article a : catalog.articles()) {
            if (body.contains(String.valueOf(a.id)) || body.contains(a.key)) {
                account.reads.putIfAbsent(a.issue.id(), Instant.now());
            }
        }
        c.call.send(204, null, null);
        return null;
    }

    private static String bodyText(Ctx c) {
        return c.call.bodyText();
    }

    // ---------------------------------------------------------------- accounts

    private JsonElement accounts(Ctx c) throws HttpError, IOException {
        Store.Account a = c.requireAccount();
        if (c.is("v1", "accounts", "current") && c.delete()) {
            for (Store.Activation act : store.activationsOf(a)) {
                store.deactivate(act);
            }
            store.accounts.remove(a.number);
            store.accountsByLogon.remove(a.logon.toLowerCase(Locale.US));
            return null;
        }
        if (c.is("v1", "accounts", "current", "profile")) {
            if (c.put()) {
                JsonObject body = Json.body(c.call.bodyText());
                if (body.has("firstName")) {
                    a.firstName = Json.str(body, "firstName");
                }
                if (body.has("lastName")) {
                    a.lastName = Json.str(body, "lastName");
                }
                String nickname = Json.str(body, "nickname");
                if (nickname != null && !nickname.isEmpty()) {
                    a.nickname = nickname;
                }
            }
            return profile(c, a);
        }
        if (c.is("v1", "accounts", "current", "email") && c.put()) {
            String email = Json.str(Json.body(c.call.bodyText()), "email");
            if (email == null || !email.contains("@")) {
                throw new HttpError(400, "Enter a valid e-mail address");
            }
            if (!a.device) {
                Store.Account other = store.account(email);
                if (other != null && other != a) {
                    throw new HttpError(409, "Another account uses " + email);
                }
                store.accountsByLogon.remove(a.logon.toLowerCase(Locale.US));
                a.logon = email;
                store.accountsByLogon.put(email.toLowerCase(Locale.US), a);
            }
            a.email = email;
            return profile(c, a);
        }
        if (c.is("v1", "accounts", "current", "password") && c.put()) {
            JsonObject body = Json.body(c.call.bodyText());
            String current = Json.str(body, "currentPassword");
            String next = Json.str(body, "newPassword");
            if (a.device) {
                throw new HttpError(400, "This device is not signed in with an account");
            }
            if (current == null || !current.equals(a.password)) {
                throw new HttpError(400, "The current password is not correct");
            }
            if (next == null || next.length() < 4) {
                throw new HttpError(400, "The new password needs at least 4 characters");
            }
            a.password = next;
            a.passwordChanged = Instant.now().toString();
            return null;
        }
        if (c.is("v1", "accounts", "current", "notificationsettings")) {
            if (c.put()) {
                JsonObject body = Json.body(c.call.bodyText());
                Boolean promo = Json.bool(body, "enablePromotional");
                Boolean digest = Json.bool(body, "enableNewsDigest");
                if (promo != null) {
                    a.promotional = promo;
                }
                if (digest != null) {
                    a.newsDigest = digest;
                }
            }
            return Json.obj("enablePromotional", a.promotional, "enableNewsDigest", a.newsDigest);
        }
        if (c.is("v1", "accounts", "current", "creditcard", "updates", "*")) {
            return challengeStatus(a, c.seg(5), false);
        }
        throw new HttpError(404, "No such call");
    }

    /** The status (pending, approved, declined) of the account's 3-D Secure challenge the app polls. */
    private JsonElement challengeStatus(Store.Account a, String id, boolean purchase) throws HttpError {
        Store.Challenge challenge = store.challenge(a, id, purchase);
        if (challenge == null) {
            throw new HttpError(404, (purchase ? "No pending order " : "No card update ") + id);
        }
        return Json.obj("status", challenge.status);
    }

    private static JsonObject profile(Ctx c, Store.Account a) {
        return Json.obj("email", a.email == null ? "" : a.email, "firstName", nn(a.firstName), "lastName", nn(a.lastName),
                "nickname", nn(a.nickname), "photoUrl", photo(c, a), "lastPasswordChangeDate", a.passwordChanged);
    }

    static String photo(Ctx c, Store.Account a) {
        return a.photo == null ? "" : c.base() + "/image/avatar-" + a.number + "?encoding=png";
    }

    private JsonElement externalSystems(Ctx c) throws HttpError {
        Store.Account a = c.requireAccount();
        if (c.is("profile", "ExternalSystems") && c.get()) {
            JsonArray result = new JsonArray();
            for (String provider : a.linkedSystems) {
                result.add(Json.obj("provider", provider, "displayName", provider));
            }
            return result;
        }
        if (c.is("profile", "ExternalSystems", "*") && c.delete()) {
            if (!a.linkedSystems.remove(c.seg(2))) {
                throw new HttpError(404, c.seg(2) + " is not linked to this account");
            }
            return null;
        }
        throw new HttpError(404, "No such call");
    }

    private JsonElement user(Ctx c) throws HttpError {
        if (c.is("user", "library", "profile")) {
            c.requireAccount();
            // No library card is linked to accounts here.
            throw new HttpError(404, "No library profile");
        }
        if (c.is("user", "settings")) {
            c.requireAccount();
            String language = c.call.header("Accept-Language");
            language = language == null || language.isEmpty() ? "en" : language.split(",")[0].trim();
            return Json.obj("DefaultLocales", Json.arr(List.of(language)));
        }
        if (c.is("user", "getlatestreadissues")) {
            Store.Account a = c.requireAccount();
            JsonArray result = new JsonArray();
            List<Map.Entry<String, Instant>> reads = new ArrayList<>(a.reads.entrySet());
            reads.sort((x, y) -> y.getValue().compareTo(x.getValue()));
            for (Map.Entry<String, Instant> e : reads) {
                Catalog.Issue issue = catalog.issueById(e.getKey());
                if (issue != null) {
                    result.add(Json.obj("cid", issue.title.cid, "w", Catalog.PAGE_WIDTH, "h", Catalog.PAGE_HEIGHT,
                            "d", issue.date.format(Catalog.ISO)));
                }
            }
            return result;
        }
        return social.userCollections(c);
    }

    // ---------------------------------------------------------------- catalog

    JsonObject publicationJson(Catalog.Title t) {
        Catalog.Issue latest = t.latest();
        return Json.obj("id", t.id, "name", t.title, "cid", t.cid, "slug", t.slug, "isFree", t.free,
                "type", t.type, "countrySlug", country(t).slug,
                "latestIssue", latest == null ? null : Json.obj("id", latest.number, "cid", t.cid,
                        "issueDate", latest.date.format(Catalog.ISO) + "T00:00:00Z"));
    }

    Catalog.Country country(Catalog.Title t) {
        Catalog.Country c = catalog.countries.get(t.country);
        if (c == null) {
            c = new Catalog.Country();
            c.iso = t.country;
            c.name = t.country;
            c.slug = t.country;
        }
        return c;
    }

    private JsonElement catalogApi(Ctx c) throws HttpError {
        if (c.is("catalog", "publications")) {
            return publications(c);
        }
        if (c.is("catalog", "publications", "*", "owner")) {
            Catalog.Title t = title(c.seg(2));
            Catalog.Publisher p = catalog.publishers.get(t.owner);
            if (p == null) {
                throw new HttpError(404, t.title + " has no publisher profile");
            }
            return social.publisherSummary(c, p);
        }
        if (c.is("catalog", "publications", "*", "mastheads")) {
            Catalog.Title t = title(c.seg(2));
            return Json.obj("colorImageId", "masthead-color-" + t.cid, "whiteImageId", "masthead-white-" + t.cid,
                    "width", 240, "height", 48);
        }
        if (c.is("catalog", "navigationpath")) {
            return navigationPath(c.param("pathUri"));
        }
        if (c.is("catalog", "v1", "featured")) {
            JsonArray items = new JsonArray();
            for (Catalog.Title t : page(featuredTitles(), c.intParam("offset", 0), c.intParam("limit", 100))) {
                items.add(Json.obj("type", "Publication", "data", Json.obj("cid", t.cid)));
            }
            return Json.obj("items", items);
        }
        if (c.is("catalog", "v1", "featured", "hotspot")) {
            // The hot spot of this server: its documents, then its featured titles.
            List<JsonObject> all = new ArrayList<>();
            for (Catalog.Document d : catalog.documents.values()) {
                all.add(Json.obj("type", "Document", "data", documentJson(d)));
            }
            for (Catalog.Title t : featuredTitles()) {
                all.add(Json.obj("type", "Publication", "data", Json.obj("cid", t.cid)));
            }
            return Json.obj("items", Json.arr(page(all, c.intParam("offset", 0), c.intParam("limit", 100))));
        }
        if (c.is("catalog", "v1", "documents", "*")) {
            Catalog.Document d;
            try {
                d = catalog.documents.get(Integer.parseInt(c.seg(3)));
            } catch (NumberFormatException e) {
                d = null;
            }
            if (d == null) {
                throw new HttpError(404, "No document " + c.seg(3));
            }
            return documentJson(d);
        }
        throw new HttpError(404, "No such call");
    }

    private List<Catalog.Title> featuredTitles() {
        List<Catalog.Title> result = new ArrayList<>();
        for (Catalog.Title t : catalog.titles.values()) {
            if (t.featured) {
                result.add(t);
            }
        }
        return result;
    }

    private JsonObject documentJson(Catalog.Document d) {
        JsonArray pages = new JsonArray();
        for (int p = 1; p <= d.pages; p++) {
            pages.add(Json.obj("pageNumber", p, "width", Catalog.PAGE_WIDTH, "height", Catalog.PAGE_HEIGHT,
                    "imageId", "docthumb-" + d.id, "elements", new JsonArray()));
        }
        // The id goes as text: the app keys the document "doc_id_" + id and matches it with the
        // id of an open?document-id link (a JSON number would read back as 5001.0).
        return Json.obj("id", String.valueOf(d.id), "title", d.title, "language", d.language, "readingDirection", "LeftToRight",
                "thumbnail", Json.obj("imageId", "docthumb-" + d.id, "width", Catalog.PAGE_WIDTH, "height", Catalog.PAGE_HEIGHT),
                "formats", Json.arr(List.of(Json.obj("contentType", "application/pdf", "contentId", "doc-" + d.id,
                        "contentLength", Files.documentPdf(d).length, "pages", pages))));
    }

    Catalog.Title title(String cid) throws HttpError {
        Catalog.Title t = catalog.title(cid);
        if (t == null) {
            throw new HttpError(404, "No publication " + cid);
        }
        return t;
    }

    /** catalog/publications?q=&name=&cid=&orderBy=&offset=&limit= */
    private JsonElement publications(Ctx c) {
        String q = c.param("q");
        String name = c.param("name");
        String cid = c.param("cid");
        List<Catalog.Title> matches = new ArrayList<>();
        for (Catalog.Title t : catalog.titles.values()) {
            if (cid != null && !cid.isEmpty() && !Arrays.asList(cid.toLowerCase(Locale.US).split(",")).contains(t.cid)) {
                continue;
            }
            if (name != null && !name.isEmpty() && !t.title.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))) {
                continue;
            }
            if (q != null && !q.isEmpty() && rank(t, q) == 0) {
                continue;
            }
            matches.add(t);
        }
        String order = c.param("orderBy") == null ? "" : c.param("orderBy").toLowerCase(Locale.US);
        if (order.startsWith("name")) {
            matches.sort(Comparator.comparing(t -> t.title.toLowerCase(Locale.US)));
        } else if (order.startsWith("latestissuedate")) {
            matches.sort((x, y) -> latestDate(y).compareTo(latestDate(x)));
        } else if (q != null && !q.isEmpty()) {
            matches.sort((x, y) -> rank(y, q) - rank(x, q));
        }
        JsonArray items = new JsonArray();
        for (Catalog.Title t : page(matches, c.intParam("offset", 0), c.intParam("limit", 20))) {
            items.add(publicationJson(t));
        }
        return Json.obj("items", items, "totalCount", matches.size());
    }

    private static LocalDate latestDate(Catalog.Title t) {
        return t.latest() == null ? LocalDate.MIN : t.latest().date;
    }

    /** How well a title matches the words of q: title words count most, then country, language and categories. */
    int rank(Catalog.Title t, String q) {
        int score = 0;
        for (String word : q.toLowerCase(Locale.US).split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (t.title.toLowerCase(Locale.US).contains(word) || t.cid.equals(word) || t.slug.contains(word)) {
                score += 10;
            }
            Catalog.Country country = country(t);
            if (country.name.toLowerCase(Locale.US).contains(word) || country.iso.equals(word)) {
                score += 3;
            }
            Catalog.Language language = catalog.languages.get(t.language);
            if (language != null && language.name.toLowerCase(Locale.US).contains(word)) {
                score += 2;
            }
            for (String category : t.categories) {
                if (category.toLowerCase(Locale.US).contains(word)) {
                    score += 2;
                }
            }
        }
        return score;
    }

    static <T> List<T> page(List<T> all, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, all.size()));
        int to = limit <= 0 ? all.size() : Math.min(all.size(), from + limit);
        return new ArrayList<>(all.subList(from, to));
    }

    /**
     * catalog/navigationpath?pathUri=a/b : each segment named as a country, language, publication
     * type, category or publication of the catalog; 404 when a segment names none.
     */
    private JsonElement navigationPath(String pathUri) throws HttpError {
        JsonArray result = new JsonArray();
        if (pathUri == null) {
            throw new HttpError(400, "pathUri is required");
        }
        for (String raw : pathUri.split("/")) {
            String s = raw.trim().toLowerCase(Locale.US);
            if (s.isEmpty()) {
                continue;
            }
            JsonObject step = null;
            for (Catalog.Country country : catalog.countries.values()) {
                if (country.slug.equals(s) || country.iso.equals(s)) {
                    step = step("Countries", "Country", Json.obj("iso", country.iso, "name", country.name));
                }
            }
            for (Catalog.Language language : catalog.languages.values()) {
                if (step == null && (language.iso.equals(s) || language.name.toLowerCase(Locale.US).equals(s))) {
                    step = step("Languages", "Language", Json.obj("iso", language.iso, "name", language.name));
                }
            }
            if (step == null && (s.equals("newspapers") || s.equals("magazines"))) {
                step = step("PublicationTypes", "PublicationType", Json.obj("name", s.equals("newspapers") ? "Newspapers" : "Magazines"));
            }
            Catalog.Category category = step == null ? catalog.categoryById(s) : null;
            if (category != null) {
                step = step("BaseContentCatalog", "Category", Json.obj("name", category.name, "id", category.id));
            }
            if (step == null) {
                for (Catalog.Title t : catalog.titles.values()) {
                    if (t.slug.equals(s) || t.cid.equals(s)) {
                        step = step("Publications", "Publication", Json.obj("cid", t.cid, "name", t.title));
                    }
                }
            }
            if (step == null) {
                throw new HttpError(404, "Nothing in the catalog is called " + raw);
            }
            result.add(step);
        }
        return result;
    }

    private static JsonObject step(String root, String itemType, JsonObject item) {
        return Json.obj("root", Json.obj("name", root), "itemType", itemType, "item", item);
    }

    private JsonElement resolvePublication(Ctx c) throws HttpError {
        String country = c.param("country");
        String publication = c.param("publication");
        for (Catalog.Title t : catalog.titles.values()) {
            Catalog.Country tc = country(t);
            boolean countryMatches = country == null || tc.slug.equalsIgnoreCase(country) || tc.iso.equalsIgnoreCase(country);
            if (countryMatches && publication != null && (t.slug.equalsIgnoreCase(publication) || t.cid.equalsIgnoreCase(publication))) {
                return Json.obj("CID", t.cid, "Name", t.title);
            }
        }
        throw new HttpError(404, "No publication " + publication + " in " + country);
    }

    private JsonElement clientConfig() {
        JsonObject languages = new JsonObject();
        for (Catalog.Language language : catalog.languages.values()) {
            List<String> pairs = new ArrayList<>();
            for (Catalog.Translation tr : catalog.translations) {
                Catalog.Article a = null;
                for (Catalog.Article each : catalog.articles()) {
                    if (each.title.equals(tr.title)) {
                        a = each;
                    }
                }
                if (a != null && a.issue.title.language.equals(language.iso) && !pairs.contains(tr.language)) {
                    pairs.add(tr.language);
                }
            }
            languages.add(language.iso, Json.obj("name", language.name, "pairs", Json.arr(pairs)));
        }
        return Json.obj(
                "translation", Json.obj("enable", !catalog.translations.isEmpty(), "languages", languages),
                "ui", Json.obj(
                        "signIn", Json.obj("externalSystems", new JsonArray()),
                        "manageAccount", Json.obj("externalSystems", new JsonArray())));
    }

    // ---------------------------------------------------------------- issues

    /** The issue named by an issue id, or by "cid" and "date" parameters. */
    Catalog.Issue issueParam(String value) throws HttpError {
        Catalog.Issue issue = catalog.issueById(value);
        if (issue == null) {
            throw new HttpError(404, "No issue " + value);
        }
        return issue;
    }

    private JsonElement issueInfo(Ctx c) throws HttpError {
        if (!c.is("IssueInfo", "GetIssueInfo")) {
            throw new HttpError(404, "No such call");
        }
        Catalog.Issue issue = issueParam(c.param("issue"));
        Catalog.Title t = issue.title;
        return Json.obj("Issue", issue.id(), "IssueDate", issue.date.format(Catalog.ISO) + "T00:00:00",
                "Newspaper", Json.obj("Cid", t.cid, "Name", t.title, "IsRightToLeft", false,
                        "Mastheads", Json.obj("ColorImageId", "masthead-color-" + t.cid, "WhiteImageId", "masthead-white-" + t.cid)),
                "Pages", issue.pageCount, "Layout", Json.obj("LayoutVersion", issue.version));
    }

    private JsonElement contentRestrictions(Ctx c) throws HttpError {
        if (!c.is("contentRestrictions", "issues")) {
            throw new HttpError(404, "No such call");
        }
        JsonArray result = new JsonArray();
        String issues = c.param("issues");
        for (String id : (issues == null ? "" : issues).split(",")) {
            if (catalog.issueById(id.trim()) != null) {
                // Nothing is restricted on this server's titles.
                result.add(Json.obj("issue", id.trim(), "restrictions", Json.obj("emailSharing", false,
                        "translation", false, "sound", false, "comments", false, "blogging", false)));
            }
        }
        if (result.size() == 0) {
            throw new HttpError(404, "No issue " + issues);
        }
        return result;
    }

    private JsonElement pagesMetadata(Ctx c) throws HttpError {
        Catalog.Issue issue = issueParam(c.param("issue"));
        List<Integer> pages = new ArrayList<>();
        String numbers = c.param("pagenumbers");
        for (String n : (numbers == null ? "" : numbers).split(",")) {
            try {
                pages.add(Integer.parseInt(n.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        if (pages.isEmpty()) {
            for (int p = 1; p <= issue.pageCount; p++) {
                pages.add(p);
            }
        }
        JsonArray result = new JsonArray();
        for (int p : pages) {
            JsonArray articles = new JsonArray();
            for (Catalog.Article a : issue.onPage(p)) {
                int[] votes = store.voteCounts(a.key);
                articles.add(Json.obj("RegionId", String.valueOf(a.id), "ArticleId", a.key,
                        "Comments", social.visibleComments(a.key), "LikeIt", votes[0], "HateIt", votes[1]));
            }
            result.add(Json.obj("PageNumber", p, "Articles", articles));
        }
        return result;
    }

    private JsonElement myNewspapers(Ctx c) throws HttpError {
        Store.Account a = c.requireAccount();
        if (c.is("mynewspapers", "AddByCid")) {
            a.favorites.add(title(c.param("cid")).cid);
        } else if (c.is("mynewspapers", "DeleteMyNewspaper")) {
            a.favorites.remove(title(c.param("cid")).cid);
        } else if (!c.is("mynewspapers", "GetMyNewspapers")) {
            throw new HttpError(404, "No such call");
        }
        JsonArray result = new JsonArray();
        for (String cid : a.favorites) {
            result.add(Json.obj("CID", cid, "Name", catalog.title(cid).title));
        }
        return result;
    }

    private JsonElement subscriptions(Ctx c) throws HttpError {
        c.requireAccount();
        if (c.is("subscriptions", "trial", "eligibility")) {
            // No trials are given here.
            return Json.obj("isEligible", false, "notEligibleReason", 1, "promoCode", null);
        }
        if (c.is("subscriptions", "behaviourprofiles", "*", "cases", "ManageSubscription")) {
            throw new HttpError(404, "There is no subscription to manage");
        }
        throw new HttpError(404, "No such call");
    }

    // ---------------------------------------------------------------- personalization, analytics

    /** Interests are the catalog's categories; a user's are those of their favourite titles. */
    private JsonElement personalization(Ctx c) throws HttpError, IOException {
        if (c.is("personalization", "v1", "user", "tags")) {
            Store.Account a = c.requireAccount();
            List<JsonObject> result = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            for (String cid : a.favorites) {
                for (String name : catalog.title(cid).categories) {
                    Catalog.Category category = catalog.categories.get(name);
                    if (category != null && !seen.contains(category.id)) {
                        seen.add(category.id);
                        result.add(interest(category));
                    }
                }
            }
            return Json.arr(result);
        }
        if (c.is("personalization", "v1", "tags", "recommend") && c.post()) {
            JsonObject body = Json.body(c.call.bodyText());
            List<String> skip = new ArrayList<>();
            for (String key : new String[]{"selectedTags", "displayedTags"}) {
                if (body.has(key) && body.get(key).isJsonArray()) {
                    for (JsonElement e : body.getAsJsonArray(key)) {
                        skip.add(e.getAsString());
                    }
                }
            }
            int limit = body.has("limit") ? body.get("limit").getAsInt() : 10;
            List<JsonObject> result = new ArrayList<>();
            for (Catalog.Category category : catalog.categories.values()) {
                if (!skip.contains(category.id) && (limit <= 0 || result.size() < limit)) {
                    result.add(interest(category));
                }
            }
            return Json.obj("recommendedTags", Json.arr(result));
        }
        if (c.is("personalization", "v1", "tags", "search")) {
            String query = c.param("query") == null ? "" : c.param("query").toLowerCase(Locale.US);
            List<JsonObject> result = new ArrayList<>();
            for (Catalog.Category category : catalog.categories.values()) {
                if (category.name.toLowerCase(Locale.US).contains(query)) {
                    result.add(interest(category));
                }
            }
            return Json.obj("items", Json.arr(page(result, c.intParam("offset", 0), c.intParam("limit", 20))));
        }
        throw new HttpError(404, "No such call");
    }

    private static JsonObject interest(Catalog.Category category) {
        return Json.obj("id", Integer.parseInt(category.id), "displayName", category.name,
                "description", "Articles about " + category.name.toLowerCase(Locale.US), "imageId", "cover-" + category.slug);
    }

    /** No analytics trackers are configured on this server. */
    private JsonElement analyticProfiles(Ctx c) throws HttpError {
        if (c.is("v1", "analyticprofiles", "configuration", "app") || c.is("v1", "analyticprofiles", "issues", "*", "*")) {
            return new JsonArray();
        }
        throw new HttpError(404, "No analytic profile " + c.seg(2));
    }

    // ---------------------------------------------------------------- books

    /**
     * The book hosts (/books/{catalog|access|purchase|users|events}/...). The catalog holds no
     * books; no licence is granted and nothing is sold.
     */
    private JsonElement books(Ctx c) throws HttpError, IOException {
        String[] s = c.seg;
        // book-services is /books/ itself; the others are /books/<host>/.
        boolean onBase = s.length > 0 && s[0].equalsIgnoreCase("v1");
        String host = onBase || s.length == 0 ? "book-services" : s[0];
        String[] rest = onBase ? s : Arrays.copyOfRange(s, Math.min(1, s.length), s.length);
        Ctx r = new Ctx();
        r.call = c.call;
        r.seg = rest;
        r.account = c.account;
        r.activation = c.activation;
        if (r.is("v1", "collect", "batch") && r.post()) {
            r.requireAccount();
            int events;
            try {
                JsonElement batch = com.google.gson.JsonParser.parseString(c.call.bodyText());
                events = batch.isJsonArray() ? batch.getAsJsonArray().size() : 1;
            } catch (RuntimeException e) {
                throw new HttpError(400, "The batch is not JSON");
            }
            return Json.obj("accepted", events);
        }
        r.requireAccount();
        if (r.is("v1", "books", "search") || r.is("v1", "books", "search", "continue")) {
            return Json.obj("items", new JsonArray(), "meta", Json.obj("total", 0), "continuationToken", null);
        }
        if (r.is("v1", "books", "*", "licenses", "effective")) {
            // An empty answer: no licence is in effect for the book.
            return null;
        }
        if (r.is("v1", "licenses", "effective")) {
            return Json.obj("items", new JsonArray());
        }
        if (r.is("v1", "books", "*", "license", "renew")) {
            throw new HttpError(403, "There is no licence to renew");
        }
        if (r.is("v1", "books", "*")) {
            throw new HttpError(404, "No book " + r.seg(2));
        }
        if (r.is("v1", "purchase", "products")) {
            return new JsonArray();
        }
        if (r.is("v1", "purchase", "checkout")) {
            throw new HttpError(402, "Nothing is sold on this server");
        }
        if (r.is("v1", "content", "*", "license")) {
            throw new HttpError(403, "No licence for content " + r.seg(2));
        }
        throw new HttpError(404, "No such call on " + host);
    }

    static String nn(String s) {
        return s == null ? "" : s;
    }

}
