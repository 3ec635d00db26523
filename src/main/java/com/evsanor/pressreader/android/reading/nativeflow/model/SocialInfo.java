/*
 * Builds a summary of a user's social activity on an article from two JSON shapes: parse reads
 * capitalized keys (UserPosts, Bookmarks, Votes, OtherUserPosts) and parseComments reads
 * lower-case comments and vote. Each fills only some fields, choosing by precedence, and returns
 * null when nothing applies or, for parse, when reading fails. Bookmarks gathers label names and
 * commented entries from the bookmark array.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SocialInfo {

    private Bookmarks bookmarks;
    private Comment userPost;
    private Comment otherUserPost;

    private boolean voted;

    private SocialInfo() {

    }

    /**
     * Any exception from the constructor, such as a missing key or a wrong JSON type, is logged
     * and turned into null.
     */
    public static SocialInfo parse(JsonElement json) {
        try {
            return new SocialInfo(json);
        } catch (Exception e) {
            Logger.error("SocialInfo Parse", e);
        }
        return null;
    }

    /**
     * A non-empty comments array wins over the vote: its first comment goes to userPost when its
     * author equals currentUser, else to otherUserPost. Otherwise a nonzero vote sets voted; with
     * neither, null is returned.
     */
    public static SocialInfo parseComments(JsonElement json, String currentUser) {

        JsonObject obj = json.getAsJsonObject();

        JsonElement commentsJson = obj.get("comments");
        JsonElement votesJson = obj.get("vote");

        if (commentsJson != null
                && !commentsJson.isJsonNull()
                && commentsJson.getAsJsonArray().size() > 0) {
            SocialInfo result = new SocialInfo();

            Comment comment = new Comment(commentsJson.getAsJsonArray().get(0).getAsJsonObject());

            if (comment.getAuthorName().equals(currentUser)) {
                result.userPost = comment;
            } else {
                result.otherUserPost = comment;
            }

            return result;
        } else if (votesJson != null && !votesJson.isJsonNull() && votesJson.getAsInt() != 0) {
            SocialInfo result = new SocialInfo();
            result.voted = true;

            return result;
        }
        return null;
    }

    public Bookmarks getBookmarks() {
        return bookmarks;
    }

    public Comment getUserPost() {
        return userPost;
    }

    public Comment getOtherUserPost() {
        return otherUserPost;
    }

    public boolean isVoted() {
        return voted;
    }

    /**
     * A non-empty UserPosts sets only userPost from its first entry and ignores the other keys.
     * Otherwise bookmarks win over votes, so voted is set only without bookmarks, and
     * otherUserPost comes separately from the first OtherUserPosts entry. Example: no user posts,
     * one bookmark, votes and one other post give bookmarks and otherUserPost with voted false.
     */
    private SocialInfo(JsonElement json) {
        JsonObject obj = json.getAsJsonObject();

        JsonElement userPostJson = obj.get("UserPosts");
        JsonElement bookmarksJson = obj.get("Bookmarks");
        JsonElement votesJson = obj.get("Votes");
        JsonElement otherUserPostJson = obj.get("OtherUserPosts");

        if (userPostJson == null || userPostJson.isJsonNull() || userPostJson.getAsJsonArray().size() == 0) {
            if (bookmarksJson != null && !bookmarksJson.isJsonNull() && bookmarksJson.getAsJsonArray().size() > 0) {
                bookmarks = new Bookmarks(bookmarksJson);
            } else if (votesJson != null && !votesJson.isJsonNull() && votesJson.getAsJsonArray().size() > 0) {
                voted = true;
            }

            if (otherUserPostJson != null && !otherUserPostJson.isJsonNull() && otherUserPostJson.getAsJsonArray().size() > 0) {
                otherUserPost = new Comment(otherUserPostJson.getAsJsonArray().get(0).getAsJsonObject());
            }
        } else {
            userPost = new Comment(userPostJson.getAsJsonArray().get(0).getAsJsonObject());
        }
    }

    public class Bookmarks {
        private List<BookmarkComment> comments;
        private Set<String> labels;

        /**
         * Label names from every entry go into one set, so a label on several bookmarks appears
         * once; only entries with a non-null Comment become BookmarkComments, in array order.
         */
        public Bookmarks(JsonElement json) {
            if (json.isJsonArray()) {
                comments = new ArrayList<>();
                labels = new HashSet<>();
            }
            for (JsonElement elem : json.getAsJsonArray()) {
                JsonObject obj = elem.getAsJsonObject();
                JsonElement labelsJson = obj.get("Labels");
                if (labelsJson != null && labelsJson.isJsonArray()) {
                    for (JsonElement label : labelsJson.getAsJsonArray()) {
                        labels.add(label.getAsJsonObject().get("Name").getAsString());
                    }
                }
                JsonElement userProfileJson = obj.get("Comment");
                if (userProfileJson != null && !userProfileJson.isJsonNull()) {
                    comments.add(new BookmarkComment(obj));
                }
            }
        }

        public Set<String> getLabels() {
            return labels;
        }

        public BookmarkComment getFirstComment() {
            // Null when no entry had a comment.
            return hasComments() ? comments.get(0) : null;
        }

        public boolean hasComments() {
            return comments != null && comments.size() > 0;
        }

        public class BookmarkComment {
            private String nickname;
            private String photoUrl;
            private String text;

            /**
             * Expects UserProfile with Nickname and PhotoUrl plus a Comment string; a missing key
             * throws, which parse turns into null.
             */
            BookmarkComment(JsonObject json) {
                JsonObject user = json.get("UserProfile").getAsJsonObject();
                nickname = user.get("Nickname").getAsString();
                photoUrl = user.get("PhotoUrl").getAsString();
                text = json.get("Comment").getAsString();
            }

            public String getNickname() {
                return nickname;
            }

            public String getPhotoUrl() {
                return photoUrl;
            }

            public String getText() {
                return text;
            }
        }
    }
}
