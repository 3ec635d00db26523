/*
 * Holds one article's comment thread and vote totals. It is built from a server JSON payload by
 * parseComments, from queued offline post actions by loadFromDatabase, or by taking over another
 * instance's state with copyFrom. Each loader fills commentsByKey in arrival order, links replies
 * to parents it has already seen, then flattens the map depth-first into topLevelComments, the
 * list the index-based getters read. The map and list start null, so one of these loaders must run
 * before addComment, removeComment, findRecentComment or the index getters. addComment and
 * removeComment update the map, the flat list and commentCount together.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.sync.SyncManager;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.PostCommentAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.OfflineActionDbAdapter;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.util.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ArticleComments {
    private String articleId;
    private String articleTitle;
    private String currentUserAvatarUrl;
    /**
     * Keyed by post id, or by the local id as text for comments not yet posted. Iteration follows
     * insertion order, and the flattening relies on that order to place parents before their
     * replies.
     */
    private LinkedHashMap<String, Comment> commentsByKey;
    /**
     * Despite the name, this holds every comment in display order: each root followed depth-first
     * by its replies, so its size counts replies too.
     */
    private ArrayList<Comment> topLevelComments;
    private String issueId;
    private int likeVotes;
    private int hateVotes;
    private int currentVote;
    private Service service;
    private int commentCount;

    /**
     * Appends c and then, recursively, each reply in its replies list order, which gives a
     * parent-first depth-first order.
     */
    private void addToFlatList(Comment c) {
        topLevelComments.add(c);

        if (c.hasReplies()) {
            for (Comment reply : c.getReplies()) {
                addToFlatList(reply);
            }
        } 
    }

    public void addComment(Comment c, Comment target) {
        // Uses the same key that removeComment looks up, so the two methods stay in step.
        String id = Values.isEmpty(c.getPostId()) ? String.valueOf(c.getLocalId()) : c.getPostId();
        if (target != null) {
            commentsByKey.put(id, c);
            target.addReply(c);

            // Rebuild the flattened list so the reply appears under its parent
            topLevelComments = new ArrayList<Comment>(commentsByKey.size());
            // Walks the map in insertion order. Replies were already placed by their parent's
            // addToFlatList, so contains skips them. Example: with A, B (a reply to A) and C in
            // the map, a new reply D to A gives A, B, D, C.
            for (Comment ct : commentsByKey.values()) {
                if (!topLevelComments.contains(ct)) {
                    addToFlatList(ct);
                }
            }
        } else {
            // Root comments are appended at the end without rebuilding the list.
            topLevelComments.add(c);
            commentsByKey.put(id, c);
        }
        // Counts the new comment whether it is a root or a reply.
        commentCount++;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public Comment createReply(Comment target, String text, Opinion opinion, ArrayList<Artifact> artifacts) {
        return Comment.createDraft(service, currentUserAvatarUrl, target, text, opinion, artifacts);
    }

    /**
     * Returns the first comment in map order written by the current user with exactly this text
     * and a post timestamp within 300000 ms (five minutes) of now. Drafts and offline comments
     * carry a timestamp of -1, so they never match.
     */
    public Comment findRecentComment(String text) {
        for (Comment c : commentsByKey.values()) {
            if (service.getUserId() == c.getUserAccountNumber() 
                    && text.equals(c.getRawText())
                    && Math.abs(c.getPostTimestamp() - System.currentTimeMillis()) < 300000) {
                return c;
            }
        }
        return null;
    }

    /**
     * Searches the flattened list by post id, so comments without a post id are never found. The
     * index returned is the one getComment accepts.
     */
    public int indexOfComment(String id) {
        if (id != null) {
            for (int i = 0; i < topLevelComments.size(); i++) {
                if (id.equals(topLevelComments.get(i).getPostId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns null when index is at or past the end of the flattened list.
     */
    public Comment getComment(int index) {
        return index < topLevelComments.size() ? topLevelComments.get(index) : null;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public int getCurrentVote() {
        return currentVote;
    }

    public int getHateVotes() {
        return hateVotes;
    }

    public String getIssueId() {
        return issueId;
    }

    public int getLikeVotes() {
        return likeVotes;
    }

    public Service getService() {
        return service;
    }

    public int getTopLevelCount() {
        return topLevelComments.size();
    }

    /**
     * Also sets the service that later user id checks use.
     */
    public void parseComments(Service s, JsonObject jsonObject) {
        service = s;
        // Accepts either a wrapper holding a "comments" object or the comments object itself.
        JsonObject commentObject = jsonObject.has("comments") ? jsonObject.get("comments").getAsJsonObject() : jsonObject;
        // Article id, title and issue id are kept if already set, so values from loadFromDatabase
        // or an earlier parse win over the payload.
        if (Values.isEmpty(articleId)) {
            articleId = (commentObject.get("ArticleId").getAsString());
        }
        if (Values.isEmpty(articleTitle)) {
            articleTitle = (commentObject.get("ArticleTitle").getAsString());
        }
        if (Values.isEmpty(issueId)) {
            issueId = JsonHelper.getString(commentObject, "IssueId", null);
        }
        likeVotes = (commentObject.get("LikeItVotes").getAsInt());
        hateVotes = (commentObject.get("HateItVotes").getAsInt());
        // A JSON null vote means the user has not voted and is stored as 0.
        currentVote = commentObject.get("CurrentArticleVote").isJsonNull() ? 0 : commentObject.get("CurrentArticleVote").getAsInt();

        // The count comes from PostsCount, not from how many posts parse, so it can differ from
        // the map size.
        commentCount = (commentObject.get("PostsCount").getAsInt());
        JsonArray jsonPostsList = (commentObject.get("Posts").getAsJsonArray());

        commentsByKey = new LinkedHashMap<String, Comment>(jsonPostsList.size());
        for (int i = 0; i < jsonPostsList.size(); ++i) {
            JsonObject jsonCommentObject = (jsonPostsList.get(i).getAsJsonObject());
            // A post that fails to parse or link is skipped, and later posts still load.
            try {
                Comment c = new Comment(jsonCommentObject);
                
                // Deleted posts have no post id, so they all share the null key and each one
                // replaces the previous one.
                commentsByKey.put(c.getPostId(), c);

                String parentKey = c.getParentPostId();
                // An empty or "0" parent id marks a root. A reply is linked only when its parent
                // appeared earlier in the array; otherwise it is flattened as a root.
                if (!TextUtils.isEmpty(parentKey) && !"0".equals(parentKey) && commentsByKey.containsKey(parentKey)) {
                    commentsByKey.get(parentKey).addReply(c);
                }
                
                // The first post by the current user supplies the avatar URL that createReply
                // passes to new drafts.
                if (currentUserAvatarUrl == null && service.getUserId() == c.getUserAccountNumber()) {
                    currentUserAvatarUrl = c.getAuthorUrl();
                }
                
            } catch (Throwable e) {
                // do nothing
            }
        }
        
        // Same flattening as in addComment. Example: posts A, B replying to A, and C give A, B, C.
        topLevelComments = new ArrayList<Comment>(commentsByKey.size());
        for (Comment c : commentsByKey.values()) {
            if (!topLevelComments.contains(c)) {
                addToFlatList(c);
            }
        }
    }

    /**
     * Shares other's map and list instead of copying them, so later changes through either
     * instance show in both. currentUserAvatarUrl is not taken over.
     */
    public void copyFrom(ArticleComments other) {
        this.service = other.service;
        if (Values.isEmpty(articleId)) {
            articleId = (other.articleId);
        }
        if (Values.isEmpty(articleTitle)) {
            articleTitle = (other.articleTitle);
        }
        if (Values.isEmpty(issueId)) {
            issueId = other.issueId;
        }

        likeVotes = (other.likeVotes);
        hateVotes = (other.hateVotes);
        currentVote = (other.currentVote);

        commentCount = (other.commentCount);
        commentsByKey = other.commentsByKey;
        topLevelComments = other.topLevelComments;
    }

    /**
     * Builds the comments only from queued offline post actions (type 4) for this article.
     * articleId is taken from article.getRootArticleId().
     */
    public ArticleComments loadFromDatabase(Service s, com.evsanor.pressreader.android.core.article.Article article) {
        service = s;
        topLevelComments = new ArrayList<Comment>();
        commentsByKey = new LinkedHashMap<String, Comment>();
        articleId = (article.getRootArticleId());
        articleTitle = article.getLead() != null ? article.getLead().getText() : "";
        issueId = (article.getSource().getIssueId());

        // Reads the queued post-comment actions (type 4) for this article from the offline store.
        Cursor c = OfflineActionDbAdapter.queryActionsByTypeAndItem(s, 4, articleId);
        try {
            while (c != null && c.moveToNext()) {
                PostCommentAction action = (PostCommentAction) SyncManager.fromCursor(4, c);
                Comment comment = Comment.fromLocal(s, action);
                // Offline comments have no post id, so they are keyed by local id, the same key
                // addComment uses for them.
                commentsByKey.put(String.valueOf(comment.getLocalId()), comment);

                // A parent id of 0 marks a root. A reply attaches only if its parent row came
                // earlier in the cursor.
                String parentKey = String.valueOf(action.getOfflineParentCommentId());
                if (!TextUtils.isEmpty(parentKey) && !"0".equals(parentKey) && commentsByKey.containsKey(parentKey)) {
                    commentsByKey.get(parentKey).addReply(comment);
                }
            }
        } finally {
            // Close failures are ignored, including the exception thrown when the query returned
            // no cursor.
            try {c.close();} catch (Exception e) {}
        }
        // Every queued action counts, so the count equals the map size.
        commentCount = (commentsByKey.size());

        topLevelComments = new ArrayList<Comment>(commentsByKey.size());
        for (Comment comment : commentsByKey.values()) {
            if (!topLevelComments.contains(comment)) {
                addToFlatList(comment);
            }
        }
        return this;
    }

    /**
     * Removes only c from the flat list; its replies stay. The map entry is looked up by post id,
     * or by the local id as text when the post id is empty.
     */
    public void removeComment(Comment c) {
        topLevelComments.remove(c);
        commentsByKey.remove(Values.isEmpty(c.getPostId()) ? String.valueOf(c.getLocalId()) : c.getPostId());
        commentCount--;
    }

    public void setService(Service s) {
        service = s;
    }
    
    /**
     * The array order is current vote, likes, hates. This differs from Comment.setVotes, which
     * takes likes, hates, current.
     */
    public void setVotes(int[] r) {
        currentVote = r[0];
        likeVotes = r[1];
        hateVotes = r[2];
    }
}
