// Stand-in backend (stub.server.StubServer): the plain GETs (issue activation, issue files, images, resource zips, help, audio, log uploads).
package stub.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * The addresses the server hands out itself: the issue activation (licence) the library's
 * get-license-url3 points at, the issue files listed in it (guarded by the licence key it
 * issued), page thumbnails and article pictures (getimage.aspx), the image server (mastheads, avatars, documents),
 * the resource zips of get-base-urls, the help pages, read-aloud audio, log uploads and the 3-D
 * Secure challenge pages of card updates.
 */
final class Web {
    private static final String NS = "http://tempuri.org/";
    private static final DateTimeFormatter ISO_MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);

    private final Store store;
    private final Catalog catalog;

    Web(Store store) {
        this.store = store;
        this.catalog = store.catalog;
    }

    void handle(StubServer.Call call) throws IOException {
        String path = call.path;
        if (path.startsWith("/upload-logs/")) {
            uploadLog(call);
            return;
        }
        if (path.startsWith("/3ds/")) {
            challenge(call, path.substring("/3ds/".length()));
            return;
        }
        if (!"GET".equals(call.method) && !"HEAD".equals(call.method)) {
            call.text(405, "Only GET here");
            return;
        }
        if (path.equals("/license/activate")) {
            activation(call);
        } else if (path.startsWith("/issue/")) {
            issueFile(call, path.substring("/issue/".length()));
        } else if (path.equalsIgnoreCase("/getimage.aspx")) {
            thumbnail(call);
        } else if (path.startsWith("/image/")) {
            image(call, path.substring("/image/".length()));
        } else if (path.startsWith("/resources/") && path.endsWith(".zip")) {
            byte[] zip = Files.resourceZip(path.substring("/resources/".length(), path.length() - 4));
            if (zip == null) {
                call.text(404, "No such resource");
            } else {
                call.send(200, "application/zip", zip);
            }
        } else if (path.startsWith("/help")) {
            call.send(200, "text/html; charset=utf-8", Files.page("Help",
                    "Sign in with the e-mail and password of your account. Free titles open without an account; "
                            + "paid titles cannot be bought on this server.").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/radio/")) {
            // /radio/{id}.wav from get-newspaper-radio, or /radio/{provider}/{article uid}${kicker}_{kicker}.mp3
            // as the app builds it for downloaded issues.
            String name = path.substring(path.lastIndexOf('/') + 1);
            int cut = name.indexOf('$');
            if (cut < 0) {
                cut = name.lastIndexOf('.');
            }
            Catalog.Article a = catalog.article(cut < 0 ? name : name.substring(0, cut));
            if (a == null) {
                call.text(404, "No such article");
            } else {
                call.send(200, "audio/wav", Files.silentWav(a.text().length()));
            }
        } else if (path.matches("/[^/]+/[^/]+/\\d{8}(/\\d+)?/?")) {
            link(call, path);
        } else if (path.startsWith("/gift/")) {
            Catalog.Campaign k = catalog.campaigns.get(path.substring("/gift/".length()));
            if (k == null) {
                call.text(404, "No such gift");
            } else {
                call.send(200, "text/html; charset=utf-8", Files.page(k.text, "Open the app to claim it.").getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/")) {
            call.text(200, "Local stand-in for the reader's backend: DQ at /services/DeliveryQueue.ashx, REST at /online/");
        } else {
            call.text(404, "Not found: " + path);
        }
    }

    // ---------------------------------------------------------------- 3-D Secure

    /**
     * The 3-D Secure challenge page (the challengeUrl of a pending card update), opened in the
     * app's WebView: GET shows the card and a form; its POST (answer=approve or decline) settles
     * the challenge once, and the app's poll then reads the status.
     */
    private void challenge(StubServer.Call call, String key) throws IOException {
        String title;
        String body;
        synchronized (store) {
            Store.Challenge challenge = store.challengeByKey(key);
            if (challenge == null) {
                call.text(404, "No such challenge");
                return;
            }
            if ("POST".equals(call.method) && "pending".equals(challenge.status)) {
                store.settle(challenge, "approve".equals(call.form().get("answer")));
            }
            Store.Card card = challenge.card;
            title = "Confirm your card";
            body = "<p>" + Xml.esc(card.type == null ? "Card" : card.type) + " ending in "
                    + Xml.esc(card.number.substring(card.number.length() - 4)) + ", " + Xml.esc(card.holder) + "</p>";
            if ("pending".equals(challenge.status)) {
                body += "<form method=\"post\"><button name=\"answer\" value=\"approve\">Approve</button>"
                        + "<button name=\"answer\" value=\"decline\">Decline</button></form>";
            } else {
                body += "<p>" + ("approved".equals(challenge.status) ? "Approved" : "Declined") + ": return to the app.</p>";
            }
        }
        call.send(200, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- direct links

    /** /{country}/{title}/{yyyyMMdd}: the form of the app's deep links for an issue. */
    static String issueLink(String base, Catalog.Issue issue, Rest rest) {
        return base + "/" + rest.country(issue.title).slug + "/" + issue.title.slug + "/" + issue.date.format(Catalog.COMPACT);
    }

    /** /{country}/{title}/{yyyyMMdd}/{articleId}: the deep link that opens an article. */
    static String articleLink(String base, Catalog.Article a, Rest rest) {
        return issueLink(base, a.issue, rest) + "/" + a.id;
    }

    /** A direct link opened outside the app: the issue's or article's headline and, for free titles, its text. */
    private void link(StubServer.Call call, String path) throws IOException {
        String[] s = path.substring(1).split("/");
        Catalog.Issue issue = null;
        for (Catalog.Title t : catalog.titles.values()) {
            if (t.slug.equalsIgnoreCase(s[1]) || t.cid.equalsIgnoreCase(s[1])) {
                issue = catalog.issue(t.cid, Dq.date(s[2]));
            }
        }
        if (issue == null) {
            call.text(404, "No such issue");
            return;
        }
        StringBuilder body = new StringBuilder(issue.date.format(Catalog.ISO));
        if (s.length > 3) {
            Catalog.Article a = catalog.article(s[3]);
            if (a == null || a.issue != issue) {
                call.text(404, "No such article");
                return;
            }
            body.append(" - ").append(a.title).append(". ");
            body.append(issue.title.free ? a.text() : (a.paragraphs.isEmpty() ? "" : a.paragraphs.get(0)));
        }
        call.send(200, "text/html; charset=utf-8", Files.page(issue.title.title, body.toString()).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- activation (licence)

    /**
     * The issue activation: pages, layout version and download URLs when the activation number
     * the app appended is valid and its account may read the issue; StatusCode ActivationFailed
     * otherwise.
     */
    private void activation(StubServer.Call call) throws IOException {
        String base = call.base();
        Catalog.Issue issue = catalog.issueById(call.param("issue"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        x.append("<ActivationResponse xmlns=\"").append(NS).append("\">");
        String key;
        synchronized (store) {
            Store.Activation activation = store.activation(call.param("activationNumber"));
            Store.Account account = store.accountOf(activation);
            if (issue == null || account == null || !store.hasAccess(account, issue)) {
                x.append("<StatusCode>ActivationFailed</StatusCode></ActivationResponse>");
                call.xml(x.toString());
                return;
            }
            key = store.licence(issue.id());
        }
        String id = issue.id();
        String files = base + "/issue/" + id + "/";
        String lic = "?lic=" + key;
        int width = 768;
        try {
            width = Integer.parseInt(call.param("thumbnailWidth"));
        } catch (RuntimeException ignored) {
        }
        x.append("<StatusCode>OK</StatusCode>");
        x.append("<Issue>").append(id).append("</Issue>");
        x.append("<Certificate>").append(key).append("</Certificate>");
        x.append("<EncryptionType>0</EncryptionType>");
        x.append("<ExpirationTime>").append(ISO_MILLIS.format(Instant.now().plusSeconds(30L * 24 * 3600))).append("</ExpirationTime>");
        x.append("<DocumentOptions><ScreenshotProtectionLevel>0</ScreenshotProtectionLevel><EnableTTS>true</EnableTTS></DocumentOptions>");
        x.append("<LayoutVersion>").append(issue.version).append("</LayoutVersion>");
        x.append("<ExpungeVersion>").append(issue.version).append("</ExpungeVersion>");
        x.append("<DocumentInfo><IsRightToLeft>false</IsRightToLeft><Pages>");
        for (int p = 1; p <= issue.pageCount; p++) {
            x.append("<Page PageNumber=\"").append(p).append("\" PageName=\"").append(issue.pageName(p))
                    .append("\" Section=\"").append(Xml.esc(issue.pageSection(p))).append("\" W=\"").append(Catalog.PAGE_WIDTH)
                    .append("\" H=\"").append(Catalog.PAGE_HEIGHT).append("\" ZoomScales=\"100,150,200\"/>");
        }
        x.append("</Pages></DocumentInfo>");
        x.append("<DownloadUrls><Url>").append(Xml.esc(files + "pdf" + lic)).append("</Url></DownloadUrls>");
        x.append("<PartialDownloadUrls>");
        for (int p = 1; p <= issue.pageCount; p++) {
            x.append("<PageRange From=\"").append(p).append("\" To=\"").append(p).append("\"><Url>")
                    .append(Xml.esc(files + "page/" + p + ".pdf" + lic)).append("</Url></PageRange>");
        }
        x.append("</PartialDownloadUrls>");
        x.append("<WordIndexUrls><Url>").append(Xml.esc(files + "words.zip" + lic)).append("</Url></WordIndexUrls>");
        x.append("<SmartLayoutUrls><Url>").append(Xml.esc(files + "layout.zip" + lic)).append("</Url></SmartLayoutUrls>");
        x.append("<ThumbnailUrlsByWidth><Url>").append(Xml.esc(files + "pages.zip" + lic + "&width=" + width)).append("</Url></ThumbnailUrlsByWidth>");
        x.append("<ThumbnailUrlsByHeight><Url>").append(Xml.esc(files + "pages.zip" + lic + "&width=" + Math.max(64, width / 4))).append("</Url></ThumbnailUrlsByHeight>");
        x.append("<ZoomUrls><Url>").append(Xml.esc(files + "pages.zip" + lic + "&width=" + width * 2)).append("</Url></ZoomUrls>");
        x.append("</ActivationResponse>");
        call.xml(x.toString());
    }

    /** /issue/{issueId}/pdf, /page/{n}.pdf, /layout.zip, /words.zip, /pages.zip?width= ; each needs the licence key. */
    private void issueFile(StubServer.Call call, String rest) throws IOException {
        int slash = rest.indexOf('/');
        if (slash < 0) {
            call.text(404, "Not found");
            return;
        }
        String issueId = rest.substring(0, slash);
        String file = rest.substring(slash + 1);
        Catalog.Issue issue = catalog.issueById(issueId);
        boolean licensed;
        synchronized (store) {
            licensed = issue != null && issue.id().equals(store.licences.get(call.param("lic")));
        }
        if (!licensed) {
            call.text(403, "No licence for this issue");
            return;
        }
        if (file.equals("pdf")) {
            call.send(200, "application/pdf", Files.issuePdf(issue, 1, issue.pageCount));
        } else if (file.startsWith("page/") && file.endsWith(".pdf")) {
            int page;
            try {
                page = Integer.parseInt(file.substring(5, file.length() - 4));
            } catch (NumberFormatException e) {
                page = 0;
            }
            if (page < 1 || page > issue.pageCount) {
                call.text(404, "No page " + file);
                return;
            }
            call.send(200, "application/pdf", Files.issuePdf(issue, page, page));
        } else if (file.equals("layout.zip")) {
            call.send(200, "application/zip", Files.layoutZip(issue));
        } else if (file.equals("words.zip")) {
            call.send(200, "application/zip", Files.wordsZip(issue));
        } else if (file.equals("pages.zip")) {
            call.send(200, "application/zip", Files.pagesZip(issue, intParam(call, "width", 768)));
        } else {
            call.text(404, "Not found");
        }
    }

    // ---------------------------------------------------------------- images

    /**
     * getimage.aspx?cid=&date=&page=&width=&height= : a page of the issue as a PNG (covers too);
     * getimage.aspx?regionKey= : an article's picture, a plain block of colour of its size.
     */
    private void thumbnail(StubServer.Call call) throws IOException {
        String regionKey = call.param("regionKey");
        if (regionKey != null) {
            Catalog.Image m = catalog.imagesByKey.get(regionKey);
            if (m == null) {
                call.text(404, "No such image");
            } else {
                call.send(200, "image/png", new Files.Raster(m.width, m.height, Files.accent(regionKey)).png());
            }
            return;
        }
        Catalog.Title title = catalog.title(call.param("cid"));
        Catalog.Issue issue = title == null ? null : catalog.issue(title.cid, Dq.date(call.param("date")));
        if (issue == null && title != null && call.param("date") == null) {
            issue = title.latest();
        }
        int page = intParam(call, "page", 1);
        if (issue == null || page < 1 || page > issue.pageCount) {
            call.text(404, "No such page");
            return;
        }
        int width = intParam(call, "width", 0);
        int height = intParam(call, "height", 0);
        if (width <= 0) {
            width = height > 0 ? height * Catalog.PAGE_WIDTH / Catalog.PAGE_HEIGHT : 300;
        }
        call.send(200, "image/png", Files.pagePng(issue, page, width));
    }

    /**
     * The image server: masthead-{color|white}-{cid}, cover-{campaign}, docthumb-{id} and
     * avatar-{account} images, uploaded files, and doc-{id} (a document's PDF content).
     */
    private void image(StubServer.Call call, String id) throws IOException {
        int height = intParam(call, "height", 0);
        int width = intParam(call, "width", 0);
        if (id.startsWith("masthead-")) {
            String cid = id.substring(id.lastIndexOf('-') + 1);
            if (catalog.title(cid) == null) {
                call.text(404, "No such image");
                return;
            }
            int h = height > 0 ? height : 48;
            call.send(200, "image/png", Files.bannerPng(cid, width > 0 ? width : h * 5, h));
        } else if (id.startsWith("cover-")) {
            int w = width > 0 ? width : 600;
            call.send(200, "image/png", Files.bannerPng(id, w, height > 0 ? height : w * 4 / 3));
        } else if (id.startsWith("docthumb-") || id.startsWith("doc-")) {
            Catalog.Document d;
            try {
                d = catalog.documents.get(Integer.parseInt(id.substring(id.indexOf('-') + 1)));
            } catch (NumberFormatException e) {
                d = null;
            }
            if (d == null) {
                call.text(404, "No such document");
            } else if (id.startsWith("doc-")) {
                call.send(200, "application/pdf", Files.documentPdf(d));
            } else {
                int w = width > 0 ? width : 300;
                call.send(200, "image/png", Files.bannerPng(d.title, w, height > 0 ? height : w * Catalog.PAGE_HEIGHT / Catalog.PAGE_WIDTH));
            }
        } else {
            byte[] data;
            synchronized (store) {
                if (id.startsWith("avatar-")) {
                    Store.Account a;
                    try {
                        a = store.accounts.get(Long.parseLong(id.substring("avatar-".length())));
                    } catch (NumberFormatException e) {
                        a = null;
                    }
                    data = a == null ? null : a.photo;
                } else {
                    data = store.uploads.get(id);
                }
            }
            if (data == null) {
                call.text(404, "No such image");
            } else {
                call.send(200, data.length > 3 && data[1] == 'P' && data[2] == 'N' ? "image/png" : "image/jpeg", data);
            }
        }
    }

    // ---------------------------------------------------------------- logs

    /** A log upload: kept in memory; its location is answered in the Location header. */
    private void uploadLog(StubServer.Call call) throws IOException {
        if (!"POST".equals(call.method) && !"PUT".equals(call.method)) {
            call.text(405, "Logs are uploaded with POST");
            return;
        }
        byte[] body = call.body();
        String key = "log-" + store.nextId();
        synchronized (store) {
            store.uploads.put(key, body);
        }
        call.setResponseHeader("Location", call.base() + "/upload-logs/" + key);
        call.text(201, "Stored " + body.length + " bytes");
    }

    static int intParam(StubServer.Call call, String name, int fallback) {
        try {
            String v = call.param(name);
            return v == null ? fallback : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
