/*
 * Wraps the article-comment endpoints of a given Service: reading a thread, posting or replying,
 * deleting, voting, reporting abuse, attaching images and videos, and checking or building share
 * links. Most methods build an ApiRequest and return an RxJava Single or Completable, so nothing
 * is sent until subscription; uploadCommentImage instead blocks the calling thread. Form bodies
 * are assembled by hand as strings, while reportAbuse sends JSON. Thread reads and comment posts
 * both feed the reply into ArticleComments.parseComments, so both hand back an ArticleComments
 * parsed the same way.
 */
package com.evsanor.pressreader.android.core.net;

import android.util.SparseArray;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.resources.ResourceCategory;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.imaging.VideoInfo;
import com.evsanor.pressreader.android.reading.nativeflow.imaging.VideoInfoResolver;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArticleComments;
import com.evsanor.pressreader.android.reading.nativeflow.model.Artifact;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.json.JsonHelper.JsonObjectBuilder;
import com.evsanor.pressreader.android.upload.multipart.MultipartUploader;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;
import com.evsanor.pressreader.android.util.Values;

import io.reactivex.Completable;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class CommentApi {

    // Maps an abuse reason index to the action name expected by the server
    private static SparseArray<String> abuseReasons = new SparseArray<>();
    static {
        // Only indexes 0 to 4 are filled; reportAbuse passes its reason index straight into this
        // table.
        abuseReasons.put(0, "Spam");
        abuseReasons.put(1, "Unlawful");
        abuseReasons.put(2, "Harassment");
        abuseReasons.put(3, "Indecent");
        abuseReasons.put(4, "Irrelevant");
    }

    /**
     * The article URL goes out as articleId and the note key and owner id as the comment key and
     * author; the reply is returned as raw JSON for the caller to read.
     */
    public static Single<JsonElement> checkAccessForEmailSharing(Service service, String url, String noteKey, long ownerId) {
        return new ApiRequest(service, "sharing/CheckAccessForEmailSharing")
                .addQueryParam("articleId", url)
                .addQueryParam("contentType", "article")
                .addQueryParam("commentKey", noteKey)
                .addQueryParam("commentAuthorId", String.valueOf(ownerId))
                .addQueryParam("useContentProxy", "true")
                .get2();
    }

    /**
     * Appends the note key to the article's direct link, so url "a/b" and key "k" give "a/b/k"; a
     * null key is formatted as the text "null". A reply that is not an object or has no url gives
     * an empty string instead of an error, while request errors still fail the Single.
     */
    public static Single<String> getDirectLink(Service service, String articleId, String noteKey) {
        return new ApiRequest(service, String.format("v1/articles/%s/directlink/", articleId))
                .get2()
                .map(e -> {
                    try {
                        JsonObject o = e.getAsJsonObject();
                        String url = o.get("url").getAsString();
                        return String.format("%s/%s", url, noteKey);
                    } catch (Exception ignored) {
                    }

                    return "";
                });
    }

    public static Single<JsonElement> deleteComment(Service service, final String issueId, final String articleId, final String postId) {
        // The three ids are placed in the form body as given, without URL encoding, so they must
        // not contain characters such as & or =.
        String postData = String.format(Locale.US, "issueId=%s&articleId=%s&postId=%s", issueId, articleId, postId);
        return new ApiRequest(service, "articlecomments/DeleteComment")
                .setContentType("application/x-www-form-urlencoded; charset=UTF-8")
                .setRawBody(postData)
                .post();
    }

    /**
     * The thread is fetched through the content proxy and parsed against this service; a reply
     * that is not a JSON object makes the mapping throw and the Single fail.
     */
    public static Single<ArticleComments> getArticleThread(Service service, final String articleId) {
        return new ApiRequest(service, "articlecomments/GetArticleThread")
                .addQueryParam("articleid", articleId)
                .addQueryParam("useContentProxy", "true")
                .get2()
                .map(new Function<JsonElement, ArticleComments>() {
                    @Override
                    public ArticleComments apply(final JsonElement response) throws Exception {
                        ArticleComments result = new ArticleComments();
                        result.parseComments(service, response.getAsJsonObject());
                        return result;
                    }
                });
    }

    /**
     * Flattens richer arguments into the strings postComment expects: each artifact adds one
     * &fileIds= pair, so artifacts with ids 7 and 9 give "&fileIds=7&fileIds=9". A null replyTo
     * posts at top level, a null opinion drops both opinion fields, and fileIds must not be null
     * or the loop throws.
     */
    public static Single<ArticleComments> createComment(final Service service, String action, String issueId, Comment replyTo, String articleUrl, String subject, String message, Opinion opinion, ArrayList<Artifact> fileIds) {
        String attachments = "";
        for (Artifact artifact : fileIds) {
            attachments += "&fileIds=" + artifact.getArtifactId();
        }
        final String parentPostId = replyTo != null ? replyTo.getPostId() : null;
        final String opinionText = (opinion != null) ? opinion.text : null;
        final String opinionId = (opinion != null) ? String.valueOf(opinion.opinionId) : null;
        return postComment(service, action, issueId, parentPostId, articleUrl, subject, message, opinionText, opinionId, attachments);
    }

    /**
     * action names the endpoint under articlecomments/, so one body layout serves several actions.
     * Only subject and message are URL-encoded, by the single-argument URLEncoder.encode with the
     * platform default charset; issueId, articleUrl and every optional field are appended as
     * given.
     */
    public static Single<ArticleComments> postComment(final Service service, String action, String issueId, String parentPostId, String articleUrl, String subject, String message, String opinionText, String opinionId, String attachments) {
        String postData = String.format(Locale.US, "issueId=%s&articleId=%s&subject=%s&text=%s", issueId, articleUrl, URLEncoder.encode(subject), URLEncoder.encode(message));

        // A null parentPostId leaves the pair out entirely, which makes the post a top-level
        // comment.
        if (null != parentPostId) postData += "&parentPostId=" + parentPostId;
        // attachments is expected to start with its own ampersand, as createComment builds it; an
        // empty or null string adds nothing.
        if (!Values.isEmpty(attachments)) postData += attachments;
        // Both opinion parts must be present; one without the other is dropped without notice.
        if (opinionText != null && opinionId != null) {
            postData += "&opinionText=" + opinionText;
            postData += "&opinionId=" + opinionId;
        }
        return new ApiRequest(service, "articlecomments/" + action)
                .setRawBody(postData)
                .setContentType("application/x-www-form-urlencoded; charset=UTF-8")
                .post()
                .map(new Function<JsonElement, ArticleComments>() {
                    @Override
                    public ArticleComments apply(final JsonElement response) throws Exception {
                        ArticleComments result = new ArticleComments();
                        result.parseComments(service, response.getAsJsonObject());
                        return result;
                    }
                });
    }

    /**
     * Sends a JSON body rather than a form, and the reply content is discarded so only success or
     * failure reaches the Completable. A reason outside 0 to 4 gets null from the SparseArray
     * lookup as its action.
     */
    public static Completable reportAbuse(Service service, String articleUrl, String postId, int reason) {
        return Completable.fromSingle(new ApiRequest(service, "articlecomments/AbuseReport")
                .setJsonBody(
                        new JsonObjectBuilder()
                                .addString("commentId", postId)
                                .addString("articleId", articleUrl)
                                .addString("action", abuseReasons.get(reason))
                                .build())
                .post());
    }

    /**
     * Runs on the calling thread. Returns null when the status is not 200 OK or when any step
     * throws. The uploader is disconnected in every case.
     */
    public static JsonObject uploadCommentImage(Service service, InputStream input, MultipartUploader.ProgressListener progressListener) {
        JsonObject result = null;
        MultipartUploader multipartUploader = null;
        try {
            // The access URL embeds the service's current token, fetched on this thread before any
            // upload begins.
            String uploadUrl = ResourceCategory.onlineView.buildAccessUrl(service, AuthService.getToken(service), "Social/UploadCommentImage");
            multipartUploader = new MultipartUploader(new URL(uploadUrl), true);
            // The part is always named fileToUpload and the file name is "photo" plus the current
            // time in milliseconds plus ".jpg", whatever the stream holds.
            multipartUploader.addFile("fileToUpload", "photo" + System.currentTimeMillis() + ".jpg", input, progressListener);

            HttpURLConnection connection = multipartUploader.finish();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JsonParser parser = new JsonParser();
                InputStream responseStream = connection.getInputStream();
                String content = StreamUtils.readStream(responseStream).toString();
                // The body must be a JSON object; an array or primitive throws, is caught below,
                // and the method returns null.
                result = parser.parse(content).getAsJsonObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (multipartUploader != null) multipartUploader.disconnect();
        }

        return result;
    }

    public static Single<JsonElement> addVideoComment(Service service, String url) {
        // The link is resolved when this method is called, not on subscription, so whatever
        // VideoInfoResolver does runs on the caller's thread.
        VideoInfo info = VideoInfoResolver.resolve(url);
        // The link is form-encoded; the other video fields come from VideoInfoResolver as they are.
        String postData = String.format(Locale.US,
                "videoUrl=%s&videoId=%s&videoMetaType=%s&previewUrl=%s",
                URLEncoder.encode(url), info.videoId, info.serviceName, info.thumbnailUrl);

        return new ApiRequest(service, "social/addcommentvideo")
                .setContentType("application/x-www-form-urlencoded; charset=UTF-8")
                .setRawBody(postData)
                .post();
    }

    /**
     * The articleId argument is sent under the issueId name and voteType as its decimal string;
     * the reply is returned as raw JSON.
     */
    public static Single<JsonElement> voteForPost(Service service, String articleId, String postId, int voteType) {
        return new ApiRequest(service, "articlecomments/VoteForPost")
                .addQueryParam("issueId", articleId)
                .addQueryParam("postId", postId)
                .addQueryParam("vote", String.valueOf(voteType))
                .get2();
    }
}
