/*
 * Runs comment operations for an article thread: when the network monitor reports a connection,
 * each call goes straight to a CommentApi request, and otherwise the work is done locally.
 * Offline, deletes, reports, posts and votes are stored as SyncManager actions or removed from the
 * offline action store, and a thread is rebuilt from the local database. Offline results are made
 * up on the device: a fixed {"ok": true} object, an ArticleComments updated in memory by
 * PostCommentTask, or vote counts worked out locally. Connectivity is checked when each public
 * method is called, not when its stream is subscribed.
 */
package com.evsanor.pressreader.android.reading.nativeflow.cache;

import io.reactivex.schedulers.Schedulers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.net.CommentApi;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArticleComments;
import com.evsanor.pressreader.android.reading.nativeflow.model.Artifact;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.sync.SyncManager;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.CommentReportAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.DeleteCommentAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.OfflineAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.PostCommentAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.VoteCommentAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.OfflineActionDbAdapter;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.CommentThreadAdapter;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.util.Values;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;

public class CommentRepository {
    /**
     * Only sendCommentRequest reads this field, to get the default service that offline post
     * actions are queued under.
     */
    private final ServiceRepository appContext;

    public CommentRepository(ServiceRepository appContext) {
        this.appContext = appContext;
    }

    private boolean isConnected() {
        return NetworkMonitor.isNetworkConnected();
    }

    /**
     * Always goes to CommentApi; this method has no offline path.
     */
    public Single<JsonElement> loadItem(Service service, String issueCid, String postId, long userId) {
        return CommentApi.checkAccessForEmailSharing(service, issueCid, postId, userId);
    }

    /**
     * Offline, a comment with a null or zero local id gets a queued DeleteCommentAction, but only
     * if it has a post id; a comment with neither is skipped. A nonzero local id names a stored
     * offline action, so that action is deleted by id instead of a delete being queued.
     */
    public Single<JsonElement> sendLike(Service service, String title, String issueCid, Comment comment) {
        if (isConnected()) {
            return CommentApi.deleteComment(service, title, issueCid, comment.getPostId());
        } else {
            return Completable
                    .fromAction(() -> {
                        Long localId = comment.getLocalId();
                        if (localId == null || localId == 0) {
                            if (!Values.isEmpty(comment.getPostId())) {
                                SyncManager.enqueueAction(service, new DeleteCommentAction(title, issueCid, comment.getPostId()));
                            }

                        } else {
                            OfflineActionDbAdapter.deleteActionById(service, localId);
                        }
                    })
                    .toSingle(() -> new JsonHelper.JsonObjectBuilder().addBoolean("ok", Boolean.TRUE).build());
        }
    }

    /**
     * Online, the thread is requested by the article's root article id; offline, ArticleComments
     * loads it from the database.
     */
    public Single<ArticleComments> fetchComment(Service service, Article article1) {
        if (isConnected()) {
            return CommentApi.getArticleThread(service, article1.getRootArticleId());
        } else {
            // loadFromDatabase runs on subscription, on the io scheduler, not when fetchComment is
            // called.
            return Single.fromCallable(() -> new ArticleComments().loadFromDatabase(service, article1))
                    .subscribeOn(Schedulers.io());
        }
    }

    /**
     * Always a network request; there is no offline path.
     */
    public Single<String> fetchCommentId(Service service, String articleId, String contentTitle) {
        return CommentApi.getDirectLink(service, articleId, contentTitle);
    }

    public Single<ArticleComments> postComment(
            Service service,
            boolean editing,
            ArticleComments comment,
            Comment target,
            String text,
            Opinion draft,
            ArrayList<Artifact> attachments) {
        // For example, editing=true sends "EditComment" online; offline the name can still be
        // replaced by sendCommentRequest.
        String actionName = editing ? "EditComment" : "PostComment";
        if (isConnected()) {
            return CommentApi.createComment(
                    service, actionName, comment.getIssueId(), target, comment.getArticleId(), comment.getArticleTitle(), text, draft, attachments);
        } else {
            // Offline work runs in two steps: first the action is stored and its id returned, then
            // PostCommentTask applies the change to the in-memory thread using that id. If storing
            // throws, the Single fails and the thread is left unchanged.
            return Single
                    .fromCallable(() -> sendCommentRequest(
                            editing, target, actionName, comment, text, draft, attachments))
                    .flatMap(commentId -> Single.fromCallable(new PostCommentTask(
                            editing, target, text, draft, attachments, comment, commentId)));
        }
    }

    /**
     * Returns the id SyncManager gives the stored action, which PostCommentTask uses as a new
     * reply's local id. Posts and edits are queued under the default service from appContext, not
     * under the service passed to postComment.
     */
    private Long sendCommentRequest(
            boolean editing,
            Comment target,
            String actionName,
            ArticleComments comment,
            String text,
            Opinion draft,
            ArrayList<Artifact> attachments) {
        // True only when editing a comment that has a nonzero local id, meaning a stored offline
        // action; that action is then replaced through deleteAction, and the name sent is
        // "PostComment", not "EditComment".
        boolean deleteRequest = editing && target != null && target.getLocalId() != null && target.getLocalId() != 0;
        boolean disableCid = false;
        Comment toSend = target;
        // A comment with a parent is sent against that parent rather than itself.
        if (target != null && target.getParent() != null) {
            toSend = target.getParent();
            disableCid = true;
        }
        // Example: editing a comment with local id 7 and no parent gives "PostComment" with a null
        // comment; with a parent, the parent is sent. When deleteRequest is false, toSend is
        // always passed.
        PostCommentAction action = new PostCommentAction(deleteRequest ? "PostComment" : actionName,
                comment.getIssueId(), deleteRequest && !disableCid ? null : toSend, comment.getArticleId(),
                comment.getArticleTitle(), text, draft, attachments);
        if (deleteRequest) {
            return SyncManager.deleteAction(this.appContext.getDefaultService(), action, target.getLocalId());
        }
        return SyncManager.enqueueAction(this.appContext.getDefaultService(), action);
    }

    /**
     * Online, the vote is sent through CommentApi.reportAbuse. Offline, at most one stored
     * CommentReportAction is kept for each match found by SyncManager.loadItem: an existing one is
     * updated in place, otherwise a new one is queued. ignoreElement drops the returned id.
     */
    public Completable submitLike(Service service, String articleId, String commentId, int vote) {
        if (isConnected()) {
            return CommentApi.reportAbuse(service, articleId, commentId, vote);
        } else {
            return Single.fromCallable(() -> {
                CommentReportAction extraAction = new CommentReportAction(
                        articleId,
                        commentId,
                        vote);

                OfflineAction offlineAction = (CommentReportAction) SyncManager.loadItem(extraAction, service);
                if (offlineAction == null) {
                    return SyncManager.enqueueAction(service, extraAction);
                } else {
                    return SyncManager.updateAction(service, extraAction, offlineAction.getActionId());
                }
            }).ignoreElement();
        }
    }

    /**
     * Emits {likes, hates, vote}. Online, the counts come from the response, and the comment's
     * current counts are used for any field that is missing.
     */
    public Single<int[]> updateVotes(Service service, String title, CommentThreadAdapter.VoteRequest voteUpdate) {
        if (isConnected()) {
            return CommentApi.voteForPost(
                    service,
                    title,
                    voteUpdate.comment.getPostId(),
                    voteUpdate.vote).map(jsonElement -> {
                JsonObject obj = jsonElement.getAsJsonObject();
                return new int[]{
                        JsonHelper.getInt(obj, "LikeItVotes", voteUpdate.comment.getLikeItVotes()),
                        JsonHelper.getInt(obj, "HateItVotes", voteUpdate.comment.getHateItVotes()),
                        voteUpdate.vote
                };
            });
        } else {
            // Offline, the vote action is stored the same way as in submitLike, and the counts are
            // then worked out on the device.
            return Single.fromCallable(() -> {
                VoteCommentAction tempAction = new VoteCommentAction(
                        title,
                        voteUpdate.comment.getPostId(),
                        voteUpdate.vote);
                VoteCommentAction prevAction = (VoteCommentAction) SyncManager.loadItem(tempAction, service);

                if (prevAction == null) {
                    SyncManager.enqueueAction(service, tempAction);
                } else {
                    SyncManager.updateAction(service, tempAction, prevAction.getActionId());
                }

                int[] result = new int[3];
                result[0] = voteUpdate.comment.getLikeItVotes();
                result[1] = voteUpdate.comment.getHateItVotes();

                // The vote being replaced is undone first: a pending action's vote if one exists,
                // otherwise the comment's current vote unless that is 0. Any value other than 1
                // counts against hates.
                if (prevAction != null) {
                    if (prevAction.getVote() == 1) {
                        result[0]--;
                    } else {
                        result[1]--;
                    }
                } else if (voteUpdate.comment.getCurrentVote() != 0) {
                    if (voteUpdate.comment.getCurrentVote() == 1) {
                        result[0]--;
                    } else {
                        result[1]--;
                    }
                }

                // A new vote of 1 adds a like; any other value, including 0, adds a hate. Example:
                // 10 likes, 3 hates, current vote 1, no pending action, new vote -1 gives {9, 4,
                // -1}.
                if (voteUpdate.vote == 1) {
                    result[0]++;
                } else {
                    result[1]++;
                }

                result[2] = voteUpdate.vote;
                return result;
            });
        }
    }
}
