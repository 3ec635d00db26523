/*
 * Builds Android share-sheet and email intents for articles, whole issues, single pages and
 * comments. Most public entry points first resolve a direct link through DirectLinkResolver, which
 * shows a progress dialog and, on failure, an error dialog. On success they call shareText to
 * build the subject and body and open the chooser, then record the share through the permissions
 * adapter. handleIncomingShare reads a JSON payload and sends it down the comment, page-set,
 * explicit-link or resolved-page path. sendEmail downloads article images to local files and
 * attaches them to a multi-item send intent with an HTML body.
 */
package com.evsanor.pressreader.android.core.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.ShareCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker.ContentType;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.article.articlexml.ArticleParser;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.net.CommentApi;
import com.evsanor.pressreader.android.core.net.DirectLinkResolver;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.PageSetService;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.view.dialog.ProgressDialogObserver;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class ArticleActions {

    /**
     * The subject comes from the article lead text if an article is given, otherwise from the
     * issue title plus the issue date as abbreviated month, day and four-digit year, otherwise
     * from the text itself. The body gets the issue title and its formatted date, then a blank
     * line, then the text. For example, text "L" and issue title "T" give "T <date>\n\nL".
     */
    private static void shareText(Activity activity, Article article, Issue issue, String text) {
        String subject = "";

        if (article != null) {
            subject = article.getLead() != null ? article.getLead().getText() : "";
        } else if (issue != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy", Locale.getDefault());
            subject = String.format("%s %s", issue.getTitle(), sdf.format(issue.getDate()));
        } else {
            subject = text;
        }

        // This runs after the subject is chosen, so an article-only call still uses the lead as
        // subject, but its body gains the prefix from the article's source issue.
        if (article != null && issue == null) {
            issue = article.getSource();
        }

        if (issue != null) {
            text = issue.getTitle() + " " + issue.formatDate(activity.getString(StringIds.issue_date_format), Locale.getDefault()) + "\n\n" + text;
        }

        ShareCompat.IntentBuilder.from(activity)
                .setText(text)
                .setSubject(subject)
                .setType("text/plain")
                .setChooserTitle(activity.getString(StringIds.share_chooser_title))
                .startChooser();
    }

    /**
     * Passes no native issue and no page set, so the link targets the article or the issue as a
     * whole.
     */
    private static Single<String> resolveLink(Activity activity, Service service, Article article, Issue issue) {
        return resolveLinkWithErrors(activity, service, article, issue, null, null);
    }

    private static Single<String> resolveLinkWithErrors(Activity activity,
                                                   Service service, Article article, Issue issue,
                                                   com.evsanor.pressreader.android.reading.nativeflow.model.Issue nativeIssue,
                                                   Set<Integer> pages) {
        // observeOn comes before the progress-dialog transformer, so the dialog and the error
        // dialog below work on the main thread. doOnError only shows a message; the error still
        // reaches the subscriber, which in every caller here prints the stack trace.
        return DirectLinkResolver.resolveDirectLink(service, article, issue, nativeIssue, pages)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(new ProgressDialogObserver<>(activity, StringIds.loading))
                .doOnError(error -> {
                    String errorMessage = error.getMessage();
                    // An empty or null message falls back to the generic localized unknown-error
                    // string, so the equals checks below never see null.
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.error_unknown);
                    }

                    // Two server error codes are matched by exact string and swapped for localized
                    // texts; any other message is shown verbatim.
                    if (errorMessage.equals("BookmarkLimitPerIssueExceeded")) {
                        errorMessage = AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.bookmark_limit_per_issue_exceeded);
                    } else if (errorMessage.equals("BookmarkLimitExceeded")) {
                        errorMessage = AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.bookmark_limit_exceeded);
                    }

                    AppContainer.peekInstance().getCacheProvider().createMessageDialog(activity, activity.getString(StringIds.error_title), errorMessage).show();
                });
    }

    private static Single<String> resolveLinkForPage(Activity activity,
                                                Service service, Issue issue,
                                                com.evsanor.pressreader.android.reading.nativeflow.model.Issue nativeIssue,
                                                int page) {
        // Double-brace initialisation builds an anonymous HashSet subclass holding just the one
        // page number.
        return resolveLinkWithErrors(activity, service, null, issue, nativeIssue, new HashSet<Integer>() {{
            add(page);
        }});
    }

    /**
     * An article takes precedence and is tracked by its slug. Otherwise an issue is tracked by its
     * publication's slug or cid if the catalog knows its newspaper id, else by the raw newspaper
     * id. If both are null, nothing is tracked.
     */
    private static void trackShared(Article article, Issue issue) {
        if (article != null) {
            AppContainer.peekInstance().getPermissionsAdapter().trackContentShare(ContentType.Article,
                    article.buildSlug());
        } else if (issue != null) {
            Publication publication = AppContainer.peekInstance().getCatalogMetaProvider()
                    .findByCid(issue.getNewspaperId());
            if (publication != null) {
                AppContainer.peekInstance().getPermissionsAdapter().trackContentShare(ContentType.Issue,
                        publication.getSlugOrCid());
            } else {
                AppContainer.peekInstance().getPermissionsAdapter().trackContentShare(ContentType.Issue,
                        issue.getNewspaperId());
            }
        }
    }

    /**
     * Records an issue-level share the same way as the issue branch of trackShared; a null issue
     * records nothing.
     */
    private static void trackIssueShare(Issue issue, Set<Integer> pages) {
        if (issue != null) {
            Publication publication = AppContainer.peekInstance().getCatalogMetaProvider()
                    .findByCid(issue.getNewspaperId());
            if (publication != null) {
                AppContainer.peekInstance().getPermissionsAdapter().trackContentShare(ContentType.Issue,
                        publication.getSlugOrCid());
            } else {
                AppContainer.peekInstance().getPermissionsAdapter().trackContentShare(ContentType.Issue,
                        issue.getNewspaperId());
            }
        }
    }

    /**
     * The article must be non-null, and its source issue is used both to resolve the link and for
     * the body prefix. The shared body is the lead text, a blank line and the link, with an empty
     * lead if there is none.
     */
    public static Disposable shareArticle(Activity activity, Service service, Article article) {
        return resolveLink(activity, service, article, article.getSource())
                .subscribe(link -> {
                    String description = article.getLead() != null ? article.getLead().getText() : "";
                    shareText(activity, article, article.getSource(), description + "\n\n" + link);
                    trackShared(article, article.getSource());
                }, Throwable::printStackTrace);
    }

    /**
     * Wraps the page in a one-element set so the resolved link points at that page of the issue.
     */
    public static Disposable shareArticleOnPage(Activity activity, Service service, Article article, Issue issue, int page) {
        return shareWithPages(activity, service, article, issue, new HashSet<Integer>() {{
            add(page);
        }});
    }

    public static Disposable shareIssueWithText(Activity activity,
                                       Service service,
                                       Article article,
                                       Issue issue,
                                       String comment) {
        // The caller's comment goes above the link; tracking happens only after the chooser is
        // opened.
        return resolveLink(activity, service, article, issue)
                .subscribe(link -> {
                    shareText(activity, article, issue, comment + "\n\n" + link);
                    trackShared(article, issue);
                }, Throwable::printStackTrace);
    }

    public static Disposable shareWithPages(Activity activity, Service service, Article article,
                                   Issue issue, Set<Integer> pages) {
        // Unlike shareArticle, the body is just the link, and an issue-only share is tracked
        // through trackIssueShare.
        return resolveLinkWithErrors(activity, service, article, issue, null, pages)
                .subscribe(link -> {
                    shareText(activity, article, issue, link);

                    if (article != null) {
                        trackShared(article, issue);
                    } else {
                        trackIssueShare(issue, pages);
                    }
                }, Throwable::printStackTrace);
    }

    public static Disposable shareFromPageSet(Activity activity,
                                     com.evsanor.pressreader.android.reading.nativeflow.model.Issue nativeIssue) {
        // Two steps run in order: the page-set JSON is fetched first, then a link is resolved for
        // page 0 of the native issue. The page set's "issue" field gives the catalog id used to
        // build the Issue for the body's title and date prefix. All work happens in doOnSuccess,
        // so the final subscriber's success handler is empty.
        return PageSetService.getPageSet(nativeIssue.getService(), nativeIssue.getId())
                .compose(new ProgressDialogObserver<>(activity))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(t -> resolveLinkForPage(activity, nativeIssue.getService(), null, nativeIssue, 0)
                        .doOnSuccess(link -> {
                            Issue issue = Issue.fromCatalogId(t.getAsJsonObject()
                                    .get("issue")
                                    .getAsString());
                            shareText(activity, null, issue, link);
                            AppContainer.peekInstance().getPermissionsAdapter().trackContentShare(ContentType.Issue,
                                    "");
                        }))
                .subscribe(link -> {
                }, Throwable::printStackTrace);
    }

    @SuppressLint("CheckResult")
    public static void handleIncomingShare(Activity activity, Service service, String json) {
        // Access gate: if the build requires authorization and there is no service, or the service
        // is inactive, the login screen opens and nothing is shared.
        if ((AppContainer.peekInstance().getCoreServices().getOemBuildParams().getMandatoryAuthorization()
                && service == null) || (service != null && !service.isActive())) {
            AppContainer.peekInstance().getThemeHolder().openLogin(activity);
            return;
        }

        JsonParser jsonParser = new JsonParser();
        JsonObject jo = jsonParser.parse(json).getAsJsonObject();
        Article article = null;

        // An "article" object is parsed if present; a parse failure is printed and leaves article
        // null, and handling goes on with the issue fields.
        JsonElement element = jo.get("article");
        if (element != null && !jo.get("article").isJsonNull()) {
            try {
                JsonObject articleJson = jo.getAsJsonObject("article");
                article = ArticleParser.parseArticle(articleJson);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            element = jo.get("pageSet");
            // A page-set payload is handled entirely by shareFromPageSet and returns here; if
            // reading its id throws, control falls through to the generic handling below.
            if (element != null && !jo.get("pageSet").isJsonNull()) {
                try {
                    JsonObject ps = jo.get("pageSet").getAsJsonObject();
                    shareFromPageSet(activity, new com.evsanor.pressreader.android.reading.nativeflow.model.Issue(ps.get("id").getAsString(), service));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Issue source = null;
        // Defaults to page 1. An issue object may carry the page as "page" or "Page", and a
        // top-level "page" overrides both: {"issue":{"page":3},"page":5} yields 5.
        int page = 1;

        element = jo.get("issue");
        if (element != null && !element.isJsonNull()) {
            if (element.isJsonObject()) {
                JsonObject issueObject = element.getAsJsonObject();
                source = Issue.fromJson(issueObject);
                if (issueObject.has("page")) {
                    page = issueObject.get("page").getAsInt();
                } else if (issueObject.has("Page")) {
                    page = issueObject.get("Page").getAsInt();
                }
            } else if (element.isJsonPrimitive()) {
                // A primitive issue is a catalog id string; its first four characters are looked
                // up as a publication cid to get a title, and an unknown publication gives an
                // empty title.
                String catId = element.getAsString();

                Publication publication = AppContainer.peekInstance().getCatalogMetaProvider()
                        .findByCid(catId.substring(0, 4));
                source = Issue.of(catId,
                        publication != null ? publication.getTitle() : "");
            }
        }

        if (jo.has("page") && jo.get("page").isJsonPrimitive()) {
            page = jo.get("page").getAsInt();
        }

        // A comment payload comes before the link and page paths. It reads the article id and
        // comment key by dotted path, resolves the comment's own link, then shares the "text"
        // field above it and tracks the share by URL.
        if (jo.has("comment") && jo.get("comment").isJsonObject()) {
            String articleId = JsonHelper.getString(jo, "article.ArticleId");
            String key = JsonHelper.getString(jo, "comment.commentKey");
            CommentApi.getDirectLink(service, articleId, key).subscribe(url -> {
                shareText(activity, null, null, JsonHelper.getString(jo, "text") + "\n\n" + url);
                AppContainer.peekInstance().getPermissionsAdapter().trackContentShare(ContentType.Comment, url);
            }, Throwable::printStackTrace);
            return;
        }

        // An explicit "link" is shared as-is, with no resolution or progress dialog. Otherwise a
        // link is resolved for the chosen page, and the returned Disposable is not kept, which is
        // why CheckResult is suppressed.
        if (jo.has("link")) {
            shareText(activity, article, source, jo.getAsJsonPrimitive("link").getAsString());
            trackShared(article, source);
        } else {
            shareArticleOnPage(activity, service, article, source, page);
        }
    }

    /**
     * Opens the same plain-text chooser as shareText but uses the subject and text exactly as
     * given, with no issue prefix.
     */
    public static void shareTextWithSubject(Activity activity, String subject, String text) {
        ShareCompat.IntentBuilder.from(activity)
                .setText(text)
                .setSubject(subject)
                .setType("text/plain")
                .setChooserTitle(activity.getString(StringIds.share_chooser_title))
                .startChooser();
    }

    /**
     * Reads "article", "link", "to", "comment" and "subject" from the payload. Both try blocks
     * catch every Throwable, so a parse or launch failure is only printed and never reaches the
     * caller.
     */
    public static void sendEmail(Activity activity, JsonElement value) {
        try {
            JsonObject articleJson = JsonHelper.getJsonObject(value, "article");
            String directLink = JsonHelper.getString(value, "link");

            Article article = ArticleParser.parseArticle(articleJson);
            ArrayList<Uri> images = new ArrayList<>();
            if (!article.getAllBlocks().isEmpty()) {//copy all image attachments
                File dir = DataStorageHelper.getSubDirectory(null);

                int i = 0;
                for (ImageBlock articleBlock : article.getAllBlocks()) {
                    try {
                        // File name order is: caption, then byline, then lead text with a counter,
                        // then current millis. The counter rises only when the lead is used, so
                        // lead "S" gives "S.jpg", then "S1.jpg", and so on.
                        String name = articleBlock.getCaption().getText();

                        if (TextUtils.isEmpty(name)
                                && articleBlock.getByline() != null) {
                            name = articleBlock.getByline().getText();
                        }
                        if (TextUtils.isEmpty(name)
                                && article.getLead() != null
                                && !TextUtils.isEmpty(article.getLead().getText())) {
                            name = article.getLead().getText() + (i == 0 ? "" : i);
                            i++;
                        }

                        if (TextUtils.isEmpty(name)) {
                            name = System.currentTimeMillis() + "";
                        }

                        // keep the file inside the target directory
                        name = name.replace('/', '_');
                        name += ".jpg";

                        // Any old file with this name is removed. createNewFile then checks that
                        // the name can be created in the directory, and if not, a millis-based
                        // name is used instead.
                        File file = new File(dir, name);
                        file.delete();

                        if (!file.createNewFile()) {
                            name = System.currentTimeMillis() + ".jpg";
                            file = new File(dir, name);
                        }
                        // The probe file is deleted again, so the download creates the file
                        // itself; an image is attached only if the file exists once downloadFile
                        // returns.
                        file.delete();

                        HttpRequestHelper.downloadFile(null, articleBlock.getUrl(), file);

                        if (file.exists()) {
                            images.add(Uri.fromFile(file));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            String to = JsonHelper.getString(value, "to");
            if (!TextUtils.isEmpty(to)) {
                // Square brackets around the recipient are stripped, so "[x]" becomes "x", and the
                // result is passed as a single-element recipient array.
                to = to.replace("[", " ").replace("]", " ").trim();
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            }
            intent.setType("plain/text");

            String comment = JsonHelper.getString(value, "comment");
            // A non-empty comment gets an HTML line break so it sits above the article snippet; a
            // null comment adds nothing to the body.
            if (!TextUtils.isEmpty(comment)) {
                comment += " <br></br>";
            }
            String body = comment == null ? "" : comment;
            body += ArticleUtils.buildHtmlSnippet(article, directLink);

            String subject = JsonHelper.getString(value, "subject");
            // Newlines become break tags before Html.fromHtml, because HTML parsing would
            // otherwise collapse them.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<html><body>" + body.replace("\n", "<br></br>") + "</body><html>"));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);

            try {
                // The chooser launch has its own catch, so a failure to start it is printed and
                // the method returns normally.
                activity.startActivity(Intent.createChooser(intent, "Email:"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
