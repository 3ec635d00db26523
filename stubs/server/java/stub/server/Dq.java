// Stand-in backend (stub.server.StubServer): the DQ XML requests (<nd><request type=..>) the app posts to DeliveryQueue.ashx.
package stub.server;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Each request type the app sends, answered from the request and the store. Every answer is
 * {@code <nd><response>...</response></nd>}; a failure is {@code <error-code>}/{@code <error-message>}
 * there: 200 wrong credentials, 201 device limit (with user-activations), 203 activation no longer
 * valid, 401 no access to the issue, 410 not found.
 */
final class Dq {
    private static final DateTimeFormatter SENT_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss", Locale.US);
    private static final DateTimeFormatter GMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);

    private final Store store;
    private final Catalog catalog;

    Dq(Store store) {
        this.store = store;
        this.catalog = store.catalog;
    }

    /** A failure answered with error-code and error-message. */
    static final class Failure extends Exception {
        final int code;
        final String extra;

        Failure(int code, String message) {
            this(code, message, "");
        }

        Failure(int code, String message, String extra) {
            super(message);
            this.code = code;
            this.extra = extra;
        }
    }

    /** What one handler sees: the request element, the client info and the call. */
    private static final class Req {
        StubServer.Call call;
        Xml request;
        Xml clientInfo;

        String text(String name) {
            return request.text(name);
        }

        String clientServiceName() {
            String name = clientInfo == null ? null : clientInfo.text("default-service-name");
            return name == null || name.isEmpty() ? "PressReader" : name;
        }

        String auth(String name) {
            Xml a = request.child("authentication");
            return a == null ? null : a.text(name);
        }

        /** A field of the request, or of its authentication block (where setAuthenticatedExtra puts it). */
        String field(String name) {
            String v = text(name);
            return v != null ? v : auth(name);
        }

        List<Xml> fields(String name) {
            List<Xml> result = new ArrayList<>(request.children(name));
            Xml a = request.child("authentication");
            if (a != null) {
                result.addAll(a.children(name));
            }
            return result;
        }
    }

    void handle(StubServer.Call call) throws IOException {
        if (!"POST".equals(call.method)) {
            call.text(405, "DeliveryQueue takes POST requests");
            return;
        }
        Req r = new Req();
        r.call = call;
        try {
            Xml nd = Xml.parse(call.body());
            r.request = nd.child("request");
            r.clientInfo = nd.child("client-info");
            if (!"nd".equals(nd.name()) || r.request == null) {
                throw new IllegalArgumentException("no <nd><request>");
            }
        } catch (Exception e) {
            call.text(400, "Malformed request: " + e.getMessage());
            return;
        }
        String type = r.request.attr("type");
        Xml.Writer w = new Xml.Writer();
        try {
            // All handlers run under the store's lock, one request at a time. That is why the
            // handlers can change accounts, orders and claims without their own locking.
            synchronized (store) {
                answer(type == null ? "" : type, r, w);
            }
            call.xml(envelope(w.toString()));
        } catch (Failure f) {
            Xml.Writer e = new Xml.Writer();
            e.el("error-code", f.code).el("error-message", f.getMessage());
            // Extra is raw XML placed after the message. For code 201 it carries the
            // user-activations block built by userActivations.
            call.xml(envelope(e + f.extra));
        }
    }

    private static String envelope(String response) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><nd><response>" + response + "</response></nd>";
    }

    private void answer(String type, Req r, Xml.Writer w) throws Failure {
        switch (type) {
            case "ping": w.el("status", "OK"); break;
            case "get-base-urls": baseUrls(r, w); break;
            case "get-service-info": serviceInfo(r, w); break;
            case "get-config": config(w); break;
            case "get-images-url": w.el("images-url", r.call.base() + "/image/"); break;
            case "get-thumbnail-urls": w.start("thumbnailUrls").el("thumbnailUrl", r.call.base() + "/getimage.aspx").end(); break;
            case "register-device": registerDevice(r, w); break;
            case "universal-register": universalRegister(r, w); break;
            case "unregister": unregister(r, w); break;
            case "get-activations": activations(r, w); break;
            case "register-account": registerAccount(r, w); break;
            case "get-user-profile": userProfile(r, w); break;
            case "update-credit-card": updateCreditCard(r, w); break;
            case "get-auth-ticket": authTicket(r, w); break;
            case "get-titles": titles(r, w); break;
            case "get-titles-view": titlesView(w); break;
            case "get-latest-issue-info": latestIssueInfo(r, w); break;
            case "get-issue-dates": issueDates(r, w); break;
            case "get-multiple-issue-dates": multipleIssueDates(r, w); break;
            case "get-issues": issues(r, w); break;
            case "delete-messages": deleteMessages(r, w); break;
            case "get-messages": messages(r, w); break;
            case "renew-download-license": renewLicense(r, w); break;
            case "get-subscription-status": subscriptionStatus(r, w); break;
            // Only the activation is checked here; the response is empty, whatever the request
            // names.
            case "get-latest-order-status": account(r); break;
            case "change-user-subscription": changeSubscription(r, w); break;
            case "get-subscriptions-list": subscriptionsList(r, w); break;
            case "process-inapp-purchases": inAppPurchases(r, w); break;
            case "purchase-bundle": purchaseBundle(r, w); break;
            case "cancel-bundle": cancelBundle(r, w); break;
            case "get-active-user-bundles": account(r); w.start("user-bundles").end(); break;
            case "create-order2": createOrder(r, w); break;
            case "delete-order": deleteOrder(r, w); break;
            case "get-subscriptions": autoDeliveries(r, w); break;
            case "get-hotspot-status": hotspotStatus(r, w); break;
            case "get-hotzone-info": account(r); w.el("brought-to-you-message", "").el("sponsored-by-message", "").el("hotzone-name", ""); break;
            case "manage-gifted-access": manageGiftedAccess(r, w); break;
            // Only the activation is checked here; the response is empty.
            case "get-ad-plastic-bag": account(r); break;
            case "get-newspaper-radio": radio(r, w); break;
            default: throw new Failure(100, "Unknown request type " + type);
        }
    }

    // ---------------------------------------------------------------- identity

    /** The activation named in the request's authentication block, still valid. */
    private Store.Activation activation(Req r) throws Failure {
        Store.Activation a = store.activation(r.auth("activation-number"));
        if (a == null) {
            throw new Failure(203, "This device is no longer signed in; sign in again");
        }
        // Each authenticated call refreshes lastActive. optionalAccount looks up the activation
        // without refreshing it.
        a.lastActive = Instant.now().getEpochSecond();
        return a;
    }

    private Store.Account account(Req r) throws Failure {
        return store.accountOf(activation(r));
    }

    /** The account when the request names a valid activation, else null (public requests). */
    private Store.Account optionalAccount(Req r) {
        Store.Activation a = store.activation(r.auth("activation-number"));
        return store.accountOf(a);
    }

    // ---------------------------------------------------------------- base urls, config

    private void baseUrls(Req r, Xml.Writer w) {
        String base = r.call.base();
        service(w, "online-view", base + "/online/");
        for (String name : new String[]{"online-view-files", "online-view-fonts", "dialogs", "pdf-fonts-files"}) {
            service(w, name, base + "/resources/" + name + ".zip");
        }
        service(w, "help-center", base + "/help/");
        service(w, "common-help-center", base + "/help/");
        service(w, "book-services", base + "/books/");
        for (String name : new String[]{"catalog", "access", "purchase", "users", "events"}) {
            service(w, "book-" + name + "-services", base + "/books/" + name + "/");
        }
        service(w, "upload-logs", base + "/upload-logs/");
    }

    private static void service(Xml.Writer w, String name, String url) {
        w.start("service").attr("name", name).attr("version", "1").el("url", url).end();
    }

    private void serviceInfo(Req r, Xml.Writer w) {
        String name = r.text("service-name");
        w.el("servicename", name == null || name.isEmpty() ? r.clientServiceName() : name);
        // Device accounts are open: a device may read free titles without signing in.
        w.el("authorizedRequire", "0");
    }

    private void config(Xml.Writer w) {
        w.start("string").attr("name", "HOTSPOT_WELCOME_POPUP_SHOW_ON_START").text("true").end();
        w.start("string").attr("name", "NOTIFICATION_SHOW_ON_SWITCH").text("true").end();
        w.start("string").attr("name", "HOTSPOT_NOTIFICATION_INTERVAL").text("3600").end();
    }

    // ---------------------------------------------------------------- accounts and devices

    private void registerDevice(Req r, Xml.Writer w) throws Failure {
        String user = r.auth("user-name");
        String password = r.auth("user-password");
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            throw new Failure(200, "The device did not identify itself");
        }
        String service = nonEmpty(r.text("service-name"), r.clientServiceName());
        Store.Account account = store.account(user);
        if (account == null) {
            // The first register-device call for a user name creates a device account with the
            // password it sends. Later calls must repeat that password.
            account = store.newAccount(user, password, true, service);
        } else if (!account.device || !account.password.equals(password)) {
            throw new Failure(200, "The device credentials do not match");
        }
        Store.Activation a = store.activate(account, r.auth("client-number"), r.text("client-name"), service);
        activationAnswer(r, w, account, a);
    }

    private void universalRegister(Req r, Xml.Writer w) throws Failure {
        if (r.auth("social-identifier") != null || r.auth("signature") != null) {
            throw new Failure(200, "Sign-in through other services is not available on this server");
        }
        Store.Account account = store.account(r.auth("user-name"));
        String password = r.auth("user-password");
        if (account == null || account.device || password == null || !account.password.equals(password)) {
            throw new Failure(200, "The user name or password is not correct");
        }
        String service = r.text("service-name");
        if (service == null || service.isEmpty()) {
            // Without a service name the answer lists the services this account can sign in to:
            // the one it was registered with and those it is signed in to on its devices.
            java.util.Set<String> services = new java.util.LinkedHashSet<>();
            services.add(account.service);
            for (Store.Activation a : store.activationsOf(account)) {
                services.add(a.service);
            }
            for (String name : services) {
                w.start("service-name").attr("display-service-name", name).text(name).end();
            }
            return;
        }
        Store.Activation a = store.activate(account, r.auth("client-number"), r.text("client-name"), service);
        // A null from activate is the device limit. The answer then lists the account's
        // activations so that one can be removed with unregister.
        if (a == null) {
            throw new Failure(201, "This account is signed in on " + Store.DEVICE_LIMIT + " devices already",
                    userActivations(account));
        }
        activationAnswer(r, w, account, a);
    }

    private String userActivations(Store.Account account) {
        Xml.Writer u = new Xml.Writer();
        u.start("user-activations");
        u.el("user-name", account.logon);
        for (Store.Activation a : store.activationsOf(account)) {
            activationElement(u, a);
        }
        u.end();
        return u.toString();
    }

    private static void activationElement(Xml.Writer w, Store.Activation a) {
        w.start("activation").attr("activation-number", a.number).attr("client-number", a.clientNumber)
                .attr("client-name", a.clientName).attr("last-active-at", a.lastActive)
                .attr("created-at", a.created).end();
    }

    private void activationAnswer(Req r, Xml.Writer w, Store.Account account, Store.Activation a) {
        w.el("activation-number", a.number);
        w.el("activation-id", a.id);
        w.el("service-url", r.call.base() + r.call.path);
        w.el("baseapplication-url", r.call.base() + "/");
        w.el("service-name", a.service);
        w.el("display-service-name", a.service);
        w.el("user-name", account.logon);
        w.start("user-profile");
        w.el("first-name", nonNull(account.firstName));
        w.el("last-name", nonNull(account.lastName));
        w.el("user-name", account.logon);
        w.el("logon-name", account.device ? "" : account.logon);
        w.el("profile-photo-url", photoUrl(r, account));
        w.el("account-number", account.number);
        w.el("internal-ref-number", account.profileId);
        w.end();
    }

    private static String photoUrl(Req r, Store.Account account) {
        return account.photo == null ? "" : r.call.base() + "/image/avatar-" + account.number + "?encoding=png";
    }

    private void unregister(Req r, Xml.Writer w) throws Failure {
        Store.Activation target = store.activation(r.auth("activation-number"));
        if (target == null) {
            throw new Failure(203, "This device is not signed in");
        }
        Store.Account owner = store.accountOf(target);
        String user = r.auth("user-name");
        // Another device's activation may be removed by naming its account; a device may always
        // remove its own.
        if (user != null && !user.isEmpty() && !user.equalsIgnoreCase(owner.logon)) {
            throw new Failure(200, "The activation does not belong to this account");
        }
        store.deactivate(target);
        w.el("status", "OK");
    }

    private void activations(Req r, Xml.Writer w) throws Failure {
        Store.Account account = account(r);
        for (Store.Activation a : store.activationsOf(account)) {
            activationElement(w, a);
        }
    }

    private void registerAccount(Req r, Xml.Writer w) {
        String email = r.auth("email");
        String password = r.auth("password");
        if (email == null || email.isEmpty() || !email.contains("@")) {
            w.el("status", "invalid-email: an e-mail address is required");
            return;
        }
        if (password == null || password.length() < 4) {
            w.el("status", "invalid-password: the password needs at least 4 characters");
            return;
        }
        if (store.account(email) != null) {
            w.el("status", "email-exists: an account with this e-mail address exists");
            return;
        }
        Store.Account account = store.newAccount(email.trim(), password, false, r.clientServiceName());
        account.email = email.trim();
        account.firstName = r.auth("first-name");
        account.lastName = r.auth("last-name");
        String country = r.auth("country");
        // The registration form sends "value;code" for the country field.
        account.country = country == null ? null : country.contains(";") ? country.substring(country.indexOf(';') + 1) : country;
        if (account.firstName != null && !account.firstName.isEmpty()) {
            account.nickname = account.firstName;
        }
        w.el("status", "ok");
        w.el("account-number", account.number);
    }

    private void userProfile(Req r, Xml.Writer w) throws Failure {
        Store.Account account = account(r);
        w.start("account-status")
                .attr("first-name", nonNull(account.firstName))
                .attr("last-name", nonNull(account.lastName))
                .attr("user-name", account.logon)
                .attr("logon-name", account.device ? "" : account.logon)
                .attr("profile-photo-url", photoUrl(r, account))
                .attr("user-registered-country", nonNull(account.country))
                .attr("show-print-subscriber-phone", "0")
                .end();
        w.el("account-number", account.number);
        w.el("first-name", nonNull(account.firstName));
        w.el("last-name", nonNull(account.lastName));
        w.el("email", nonNull(account.email));
        w.el("country", nonNull(account.country));
        w.el("country-code", nonNull(account.country));
    }

    private void updateCreditCard(Req r, Xml.Writer w) throws Failure {
        // The activation travels inside the authentication block of this request.
        Store.Activation a = store.activation(r.auth("activation-number"));
        if (a == null) {
            throw new Failure(203, "This device is no longer signed in; sign in again");
        }
        Store.Card card = card(r);
        // A card is taken only through its 3-D Secure challenge, so the client must support one.
        if (card == null || !"1".equals(r.field("checkout-challenge-support"))) {
            w.el("status", "");
            w.el("error-code", 606).el("error-message", "The card was declined: check its number, expiry date and security code");
            w.el("challengeUrl", "").el("orderId", "");
            return;
        }
        Store.Challenge challenge = store.newChallenge(store.accountOf(a), card, false);
        w.el("status", "pending");
        w.el("challengeUrl", r.call.base() + "/3ds/" + challenge.key).el("orderId", challenge.id);
    }

    /**
     * The card of an update-credit-card request (the fields of the billing form, res/raw/trial.xml),
     * or null when this server's rules refuse it: a holder name, a 12 to 19 digit number passing the
     * Luhn check, an expiry month not yet past, a 3 or 4 digit security code.
     */
    private static Store.Card card(Req r) {
        Store.Card card = new Store.Card();
        card.holder = nonNull(r.field("card-holder-name")).trim();
        card.number = nonNull(r.field("card-number")).replaceAll("[ -]", "");
        card.securityCode = nonNull(r.field("card-security-code")).trim();
        card.type = r.field("card-type");
        card.expiryMonth = integer(r.field("card-expiry-month"), 0);
        card.expiryYear = integer(r.field("card-expiry-year"), 0);
        LocalDate today = Store.today();
        boolean expired = card.expiryYear < today.getYear()
                || (card.expiryYear == today.getYear() && card.expiryMonth < today.getMonthValue());
        if (card.holder.isEmpty() || !card.number.matches("\\d{12,19}") || !luhn(card.number)
                || card.expiryMonth < 1 || card.expiryMonth > 12 || expired || !card.securityCode.matches("\\d{3,4}")) {
            return null;
        }
        return card;
    }

    /**
     * Every second digit from the right is doubled, and 9 is taken off any result above 9. For
     * example, "79927398713" sums to 70, and 70 is divisible by 10, so the number passes.
     */
    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private void authTicket(Req r, Xml.Writer w) throws Failure {
        Store.Activation a = activation(r);
        String ticket = store.issueTicket(a);
        w.el("auth-ticket", ticket);
        w.el("expiration-date", GMT.format(Instant.now().plusSeconds(Store.TOKEN_SECONDS)));
    }

    // ---------------------------------------------------------------- catalog

    private void titles(Req r, Xml.Writer w) {
        Store.Account account = optionalAccount(r);
        for (Catalog.Title t : catalog.titles.values()) {
            Catalog.Country country = catalog.countries.get(t.country);
            Catalog.Language language = catalog.languages.get(t.language);
            w.start("newspaper")
                    .attr("cid", t.cid).attr("title", t.title).attr("slug", t.slug)
                    .attr("parent-name", t.title).attr("parent-cid", t.cid)
                    .attr("reading-allowed", "1").attr("printing-allowed", "1").attr("export-allowed", "0")
                    .attr("enable-smart", "1").attr("image-background-color", "FFFFFFFF")
                    .attr("is-right-to-left", "0").attr("rate", "0").attr("supplement-name", "")
                    .attr("schedule", t.schedule)
                    .attr("subscribed", account != null && account.orders.containsKey(t.cid) ? "1" : "0")
                    .attr("countryISOCode", t.country)
                    .attr("language", language == null ? t.language : language.name).attr("languageISOCode", t.language)
                    .attr("is-favorite", account != null && account.favorites.contains(t.cid) ? "1" : "0")
                    .attr("is-free", t.free ? "1" : "0").attr("is-language-supported", "1")
                    .attr("type", t.type)
                    .attr("preview-width", Catalog.PAGE_WIDTH).attr("preview-height", Catalog.PAGE_HEIGHT);
            w.start("countries");
            w.start("country").attr("ISOCode", t.country).attr("name", country == null ? t.country : country.name).end();
            w.end();
            w.start("categories");
            for (String name : t.categories) {
                category(w, catalog.categories.get(name), name);
            }
            w.end();
            w.end();
        }
        w.start("categories");
        for (Catalog.Category c : catalog.categories.values()) {
            category(w, c, c.name);
        }
        w.end();
        StringBuilder featured = new StringBuilder();
        for (Catalog.Title t : catalog.titles.values()) {
            if (t.featured) {
                featured.append(featured.length() == 0 ? "" : ",").append(t.cid);
            }
        }
        w.el("FeaturedTitles", featured);
    }

    private static void category(Xml.Writer w, Catalog.Category c, String name) {
        w.start("category").attr("name", name);
        if (c != null) {
            w.attr("id", c.id).attr("display-name", c.name).attr("slug", c.slug).attr("order", c.order);
        }
        w.end();
    }

    private void titlesView(Xml.Writer w) {
        w.start("catalogueView");
        w.start("categories");
        for (Catalog.Category c : catalog.categories.values()) {
            w.start("category").el("id", c.id).el("title", c.name).end();
        }
        w.end();
        w.start("sections");
        List<String> featured = new ArrayList<>();
        for (Catalog.Title t : catalog.titles.values()) {
            if (t.featured) {
                featured.add(t.cid);
            }
        }
        w.start("section").el("title", "Featured").el("content", String.join(",", featured)).end();
        for (Catalog.Country country : catalog.countries.values()) {
            List<String> cids = new ArrayList<>();
            for (Catalog.Title t : catalog.titles.values()) {
                if (t.country.equals(country.iso)) {
                    cids.add(t.cid);
                }
            }
            if (!cids.isEmpty()) {
                w.start("section").el("title", country.name).el("content", String.join(",", cids)).end();
            }
        }
        w.end();
        w.start("details");
        for (Catalog.Title t : catalog.titles.values()) {
            List<String> ids = new ArrayList<>();
            for (String name : t.categories) {
                Catalog.Category c = catalog.categories.get(name);
                if (c != null) {
                    ids.add(c.id);
                }
            }
            w.start("detail").el("maincid", t.cid).el("tag", t.type).el("categories", String.join(",", ids))
                    .el("supplements", "").el("editions", "").el("night_edition", "").end();
        }
        w.end();
        w.end();
    }

    private void latestIssueInfo(Req r, Xml.Writer w) {
        List<Catalog.Title> titles = new ArrayList<>();
        for (Xml cid : r.request.children("cid")) {
            Catalog.Title t = catalog.title(cid.text());
            if (t != null) {
                titles.add(t);
            }
        }
        if (r.request.children("cid").isEmpty()) {
            titles.addAll(catalog.titles.values());
        }
        w.start("cids");
        for (Catalog.Title t : titles) {
            Catalog.Issue latest = t.latest();
            if (latest == null) {
                continue;
            }
            w.start("cid").attr("cid", t.cid).attr("date", latest.date.format(Catalog.ISO))
                    .attr("activated", latest.date.format(Catalog.ISO) + " 05:00:00")
                    .attr("layout-version", latest.version).attr("sound-disabled", "0")
                    .attr("expunge-id", String.valueOf(latest.version)).end();
        }
        w.end();
    }

    private void issueDates(Req r, Xml.Writer w) throws Failure {
        Catalog.Title t = catalog.title(r.text("CID"));
        if (t == null) {
            throw new Failure(410, "No publication " + r.text("CID"));
        }
        LocalDate end = date(r.text("end-date"));
        int limit = integer(r.text("limit"), Integer.MAX_VALUE);
        int n = 0;
        for (Catalog.Issue issue : t.issues) {
            if (end != null && issue.date.isAfter(end)) {
                continue;
            }
            // Issues after end-date are skipped before counting. With limit 2, the counter is 0
            // and then 1 for the first two issues, so they are written, and the third breaks the
            // loop.
            if (n++ >= limit) {
                break;
            }
            dateElement(w, issue);
        }
    }

    private void multipleIssueDates(Req r, Xml.Writer w) {
        List<Catalog.Issue> all = new ArrayList<>();
        String cids = r.text("CIDs");
        for (String cid : (cids == null ? "" : cids).split(",")) {
            Catalog.Title t = catalog.title(cid.trim());
            if (t != null) {
                all.addAll(t.issues);
            }
        }
        all.sort((a, b) -> b.date.compareTo(a.date));
        LocalDate end = date(r.text("end-date"));
        int size = integer(r.text("page-size"), Integer.MAX_VALUE);
        int skip = integer(r.text("skip"), 0);
        int n = 0;
        for (Catalog.Issue issue : all) {
            if (end != null && issue.date.isAfter(end)) {
                continue;
            }
            // Worked example with skip 2 and page-size 3: issues 1 and 2 are skipped, issues 3 to
            // 5 are written, and issue 6 makes n - skip equal 4, which stops the loop.
            if (n++ < skip) {
                continue;
            }
            if (n - skip > size) {
                break;
            }
            dateElement(w, issue);
        }
    }

    private static void dateElement(Xml.Writer w, Catalog.Issue issue) {
        w.start("date").attr("cid", issue.title.cid).attr("issue-version", issue.version)
                .attr("expunge-id", String.valueOf(issue.version)).text(issue.date.format(Catalog.ISO)).end();
    }

    // ---------------------------------------------------------------- orders and library

    private void issues(Req r, Xml.Writer w) throws Failure {
        Store.Account account = account(r);
        Catalog.Issue issue = catalog.issue(r.text("CID"), date(r.text("issueDate")));
        if (issue == null) {
            throw new Failure(410, "There is no issue of " + r.text("CID") + " on " + r.text("issueDate"));
        }
        boolean emulate = "1".equals(r.text("emulate"));
        boolean confirmed = "1".equals(r.text("enable-purchase-confirmed"));
        Catalog.Title t = issue.title;
        w.start("issue").attr("cid", t.cid).attr("date", issue.date.format(Catalog.ISO)).attr("issue-title", t.title);
        // With emulate set to "1", only the answer is given and the issue is not delivered to the
        // account.
        if (store.hasAccess(account, issue)) {
            w.attr("result", "0").attr("result-description", "OK");
            w.end();
            if (!emulate) {
                store.deliver(account, issue);
            }
        } else if (confirmed) {
            // The purchase itself: no payment is taken here, so the issue stays unpaid.
            w.attr("result", "7").attr("result-description", "PaymentFailed")
                    .attr("result-full-description", "No payment was taken: this server sells nothing")
                    .attr("price", t.price).attr("price-formatted", t.price + " " + t.currency)
                    .attr("price-currency", t.currency);
            w.end();
        } else {
            w.attr("result", "3").attr("result-description", "PurchaseRequired")
                    .attr("price", t.price).attr("price-formatted", t.price + " " + t.currency)
                    .attr("price-currency", t.currency);
            w.end();
        }
        w.start("products");
        if (!store.hasAccess(account, issue)) {
            w.start("product-id").attr("product-name", t.title + " " + issue.date.format(Catalog.ISO))
                    .attr("sku", "issue_" + t.cid).attr("is-subscription", "0").attr("non-consumable", "0")
                    .attr("is-renewable", "0").end();
        }
        w.end();
        w.start("internal-bundle-products");
        for (Catalog.Bundle b : catalog.bundles) {
            if (b.cids.contains(t.cid) && !store.hasAccess(account, issue)) {
                // The app reads is-renewable as "the user has it" (BundleProduct.available): none listed here.
                w.start("bundle").attr("id", b.id).attr("product-name", b.name).attr("is-subscription", "1")
                        .attr("non-consumable", "0").attr("is-renewable", "0").attr("price", b.price)
                        .attr("issue-date-to", b.periodLength).attr("issue-date-to-type", b.periodType).end();
            }
        }
        w.end();
    }

    private void deleteMessages(Req r, Xml.Writer w) throws Failure {
        Store.Account account = account(r);
        List<Long> ids = new ArrayList<>();
        for (Xml m : r.request.children("message")) {
            ids.add(Long.parseLong(m.attr("id")));
        }
        account.messages.removeIf(m -> ids.contains(m.id));
        w.el("status", "OK");
    }

    private void messages(Req r, Xml.Writer w) throws Failure {
        Store.Account account = account(r);
        Xml reports = r.request.child("print-reports");
        if (reports != null) {
            w.start("open-reports-result");
            for (Xml open : reports.children("open")) {
                String issueId = open.attr("issueid");
                boolean known = catalog.issueById(issueId) != null;
                if (known) {
                    account.reads.put(issueId, Instant.now());
                }
                w.start("open").attr("guid", open.attr("guid")).attr("status", known ? "1" : "0").end();
            }
            w.end();
        }
        for (Store.Message m : account.messages) {
            Catalog.Issue issue = catalog.issueById(m.issueId);
            if (issue == null) {
                continue;
            }
            Catalog.Title t = issue.title;
            w.start("message").attr("id", m.id).attr("type", m.type)
                    .attr("sent-time", SENT_TIME.format(m.sent.atZone(ZoneOffset.UTC)));
            w.el("issue-id", issue.id());
            w.el("title", t.title);
            w.el("pages", issue.pageCount);
            w.el("enable-smart", "true");
            w.el("parent-name", t.title);
            w.el("supplement-name", "");
            w.el("parent-cid", t.cid);
            w.el("country", t.country);
            w.el("language", t.language);
            w.el("sound-disabled", "0");
            w.el("comments-disabled", "0");
            w.el("translation-disabled", "0");
            // The app appends the activation number, client and thumbnail parameters to it.
            w.el("get-license-url3", r.call.base() + "/license/activate?issue=" + issue.id());
            w.el("expiration-date", Store.today().plusDays(30).format(Catalog.ISO));
            w.end();
        }
    }

    private void renewLicense(Req r, Xml.Writer w) throws Failure {
        Store.Account account = account(r);
        Catalog.Issue issue = catalog.issue(r.text("CID"), date(r.text("issueDate")));
        if (!store.hasAccess(account, issue)) {
            throw new Failure(401, "There is no licence for this issue to renew");
        }
        // Every renewal runs for a fixed 30 days from now, whatever the request asks for.
        w.el("expiration-date", ISO_MILLIS.format(Instant.now().plusSeconds(30L * 24 * 3600)));
        w.el("max-screenshot", "0");
        w.el("TTS-enable", "1");
    }

    private void subscriptionStatus(Req r, Xml.Writer w) throws Failure {
        Store.Account account = account(r);
        // Nothing is ever paid for on this server: no subscription (so no subscription-id), no credits.
        // A registered account may buy issues ("trial", which the app reads as accessible: it then
        // asks get-issues for the price and offers the purchase); a device account may not.
        w.start("account-status").attr("subscription-plan", "")
                .attr("subscription-status", "0").attr("remaining-free-credits", "0").attr("balance-in-issues", "0")
                .attr("trial", account.device ? "0" : "1").attr("is-free", "0").attr("expiration-date", "")
                .attr("subscription-family", account.device ? "Device" : "Free")
                .attr("revenue-source", "").attr("is-unlimited-account", "0").attr("subscription-behaviour", "")
                .attr("expiration-date-hidden", "false").attr("current-country", nonNull(account.country))
                .attr("subscription-type", "Free").attr("initialFreeTrial", "0").attr("premium-product-id", "")
                .end();
        w.start("bundles").end();
    }

    private void changeSubscription(Req r, Xml.Writer w) throws Failure {
        account(r);
        String product = r.text("subscription-product-id");
        boolean known = false;
        for (Catalog.Plan p : catalog.plans) {
            // With no product id the check is skipped, and the answer is still PaymentRequired.
            known |= p.productId.equals(product);
        }
        if (product != null && !known) {
            throw new Failure(410, "No subscription plan " + product);
        }
        w.el("status", "PaymentRequired: no payment is taken by this server");
        w.el("challengeUrl", "").el("orderId", "");
    }

    private void subscriptionsList(Req r, Xml.Writer w) throws Failure {
        account(r);
        // The plan row shows max-auto-downloads under the price, as the plan's period (planPeriod).
        for (Catalog.Plan p : catalog.plans) {
            w.start("subscription");
            w.el("product-id", p.productId).el("subscription-name", p.name).el("price", p.price)
                    .el("additional-issue-price", "").el("issue-balance", p.issues).el("max-monitoring-alerts", "")
                    .el("back-issues", "").el("max-auto-downloads", p.period).el("reading-map-option", p.productId)
                    .el("is-renewed", "0").el("is-print-subscription", "0").el("is-featured", "0").el("is-popular", "0");
            w.end();
        }
    }

    private void inAppPurchases(Req r, Xml.Writer w) throws Failure {
        account(r);
        // Store receipts cannot be verified here, so none is processed.
        w.start("receipts");
        Xml purchases = r.request.child("purchases");
        if (purchases != null) {
            for (Xml p : purchases.children("purchase")) {
                w.start("receipt").attr("product-id", p.text("product-id")).attr("token", p.text("token"))
                        .attr("is-processed", "False").end();
            }
        }
        w.end();
    }

    private void purchaseBundle(Req r, Xml.Writer w) throws Failure {
        account(r);
        int id = integer(r.field("product-id"), -1);
        Catalog.Bundle bundle = null;
        for (Catalog.Bundle b : catalog.bundles) {
            if (b.id == id) {
                bundle = b;
            }
        }
        if (bundle == null) {
            throw new Failure(410, "No bundle " + r.field("product-id"));
        }
        boolean withCids = !r.fields("cid").isEmpty();
        if ("1".equals(r.field("confirmed"))) {
            w.el("status", "PaymentRequired: no payment is taken by this server");
        } else {
            w.el("status", "OK: " + bundle.name);
            if (withCids) {
                w.el("full-price", bundle.price).el("discount", "0").el("adjusted-price", bundle.price);
            } else {
                w.el("price", bundle.price);
            }
        }
        w.el("challengeUrl", "").el("orderId", "");
    }

    private void cancelBundle(Req r, Xml.Writer w) throws Failure {
        account(r);
        // This always ends in a 410 failure once the activation is valid, because the
        // get-active-user-bundles answer above never lists a bundle.
        throw new Failure(410, "No bundle " + r.text("user-product-id") + " is active on this account");
    }

    private void createOrder(Req r, Xml.Writer w) throws Failure {
        Store.Account account = account(r);
        Catalog.Title t = catalog.title(r.text("CID"));
        if (t == null) {
            w.el("status", "AddOrder Failed: no publication " + r.text("CID"));
            return;
        }
        if (!t.free) {
            w.el("status", "AddOrder Failed: delivery of " + t.title + " needs a paid subscription");
            return;
        }
        Store.Order order = account.orders.get(t.cid);
        if (order == null) {
            order = new Store.Order();
            order.id = store.nextId();
            order.cid = t.cid;
            account.orders.put(t.cid, order);
        }
        if (t.latest() != null) {
            store.deliver(account, t.latest());
        }
        w.el("status", "AddOrder OK");
    }

    private void deleteOrder(Req r, Xml.Writer w) throws Failure {
        Store.Account account = account(r);
        long id = Long.parseLong(nonEmpty(r.text("item-id"), "-1"));
        Iterator<Store.Order> it = account.orders.values().iterator();
        boolean removed = false;
        while (it.hasNext()) {
            if (it.next().id == id) {
                it.remove();
                removed = true;
            }
        }
        if (!removed) {
            throw new Failure(410, "No delivery order " + id);
        }
        w.el("status", "DeleteOrder OK");
    }

    private void autoDeliveries(Req r, Xml.Writer w) throws Failure {
        Store.Account account = account(r);
        for (Store.Order o : account.orders.values()) {
            Catalog.Title t = catalog.title(o.cid);
            Catalog.Country country = catalog.countries.get(t.country);
            Catalog.Language language = catalog.languages.get(t.language);
            w.start("subscription").attr("item-id", o.id).attr("cid", t.cid).attr("title", t.title)
                    .attr("country", country == null ? t.country : country.name)
                    .attr("language", language == null ? t.language : language.name).end();
        }
    }

    // ---------------------------------------------------------------- hot zones, gifts, radio

    private void hotspotStatus(Req r, Xml.Writer w) throws Failure {
        Store.Account account = account(r);
        // This server knows no hot zones: the device is never in a sponsored one.
        w.start("account-status").attr("sponsorship", "0").attr("current-country", nonNull(account.country))
                .attr("hotzone-name", "").attr("hotzone-industry", "").attr("hotzone-message", "")
                .attr("hotzone-id", "").attr("notification-enabled", "1")
                .attr("hotzone-enabled", account.hotzoneEnabled ? "1" : "0").end();
        w.el("call-interval", "900");
    }

    /**
     * A gift token (sent as jwt or token) names a gift campaign, as its direct link /gift/{id}
     * does: while claims remain it grants the account the campaign's issue, as a claim does.
     */
    private void manageGiftedAccess(Req r, Xml.Writer w) throws Failure {
        Store.Account account = account(r);
        String token = r.request.child("jwt") != null ? r.text("jwt") : r.text("token");
        Catalog.Campaign k = token == null ? null : catalog.campaigns.get(token.trim());
        if (k == null) {
            w.el("error", "The access token could not be verified");
            return;
        }
        // Claims are kept per campaign as a set of account numbers. A second call by the same
        // account answers OK again without using up another claim.
        java.util.Set<Long> claimed = store.claims.computeIfAbsent(k.id, x -> new java.util.LinkedHashSet<>());
        if (!claimed.contains(account.number)) {
            if (claimed.size() >= k.claims) {
                w.el("error", "All gifts of this campaign have been claimed");
                return;
            }
            Catalog.Issue issue = catalog.issue(k.cid, k.date);
            claimed.add(account.number);
            account.grantedIssues.add(issue.key());
            store.deliver(account, issue);
        }
        w.el("status", "OK");
    }

    private void radio(Req r, Xml.Writer w) throws Failure {
        Store.Account account = account(r);
        Catalog.Issue issue = catalog.issue(r.text("cid"), date(r.text("issueDate")));
        if (issue == null) {
            throw new Failure(410, "There is no issue of " + r.text("cid") + " on " + r.text("issueDate"));
        }
        if (!store.hasAccess(account, issue)) {
            throw new Failure(401, "Listening needs access to the issue");
        }
        String base = r.call.base();
        // free-play-duration is a fixed 3600, and free-articles is always the article count of the
        // issue.
        w.start("issue").attr("free-play-duration", 3600).attr("free-articles", issue.articles.size())
                .attr("vote-disabled", "0").end();
        w.el("page-image-url", base + "/getimage.aspx?cid=" + issue.title.cid + "&date=" + issue.date.format(Catalog.COMPACT));
        w.start("pages");
        for (int p = 1; p <= issue.pageCount; p++) {
            w.start("page").attr("page-number", p).attr("page-name", issue.pageName(p))
                    .attr("page-width", Catalog.PAGE_WIDTH).attr("page-height", Catalog.PAGE_HEIGHT).end();
        }
        w.end();
        w.start("sections");
        // Sections are listed in the order their first article appears in the issue. The articles
        // inside each section keep the issue's order.
        List<String> sections = new ArrayList<>();
        for (Catalog.Article a : issue.articles) {
            if (!sections.contains(a.section)) {
                sections.add(a.section);
            }
        }
        for (String section : sections) {
            w.start("section").attr("name", section).start("articles");
            for (Catalog.Article a : issue.articles) {
                if (!a.section.equals(section)) {
                    continue;
                }
                int[] counts = store.voteCounts(a.key);
                w.start("article").attr("article-id", a.id).attr("article-id-long", a.id).attr("article-key", a.key)
                        .attr("title", a.title).attr("article-x", a.rect[0]).attr("article-y", a.rect[1])
                        .attr("article-width", a.rect[2]).attr("article-height", a.rect[3])
                        .attr("article-audio-url", base + "/radio/" + a.id + ".wav")
                        .attr("user-vote", store.voteOf(a.key, account)).attr("like-it-votes", counts[0])
                        .attr("hate-it-votes", counts[1]).attr("page-number", a.page).end();
            }
            w.end().end();
        }
        w.end();
    }

    // ---------------------------------------------------------------- helpers

    static LocalDate date(String s) {
        // ISO dates are tried first and compact ones second. Anything else, or an empty value,
        // gives null, which callers treat as no date given.
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(s.trim(), Catalog.ISO);
        } catch (DateTimeParseException e) {
            try {
                return LocalDate.parse(s.trim(), Catalog.COMPACT);
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    private static int integer(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String nonEmpty(String s, String fallback) {
        return s == null || s.isEmpty() ? fallback : s;
    }
}
