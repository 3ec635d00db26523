/*
 * One comment in a thread. The public constructor reads a server post with either PascalCase or
 * camelCase keys, fromLocal rebuilds a queued offline post, and createDraft makes an unsent reply.
 * Attachments live in artifacts, and images and videos are also split into imageArtifacts and
 * videoArtifacts; inline img tags in the text become image artifacts and are removed. parent,
 * replies and depth form the tree that ArticleComments links through addReply, and the vote counts
 * drive getVoteState.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.social.UserSummary;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.PostCommentAction;
import com.evsanor.pressreader.android.view.model.UserInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Comment {
    /**
     * The lookbehind matches the text right after <img src=" up to the next double quote, so for
     * <img src="x.jpg"> the match is x.jpg. Tags with a different attribute order or single quotes
     * are not matched.
     */
    private static final Pattern IMG_SRC_PATTERN = Pattern.compile("(?<=<img src=\\\")[^\\\"]*");

    private List<Artifact> artifacts;
    /**
     * imageArtifacts and videoArtifacts are filled only by JSON parsing and inline images; drafts
     * and update touch only artifacts.
     */
    private List<Artifact> videoArtifacts;

    private String commentKey;

    private long userAccountNumber;
    private UserSummary userProfile;
    private long postTimestamp;

    private int likeItVotes;
    private int hateItVotes;
    private int currentVote;

    private Long localId;
    private String rawText;

    private String postId;
    private String parentPostId;
    private boolean deleted;

    private List<Artifact> imageArtifacts;

    private Opinion opinion;
    private int defaultVoteState = ColorIds.DEFAULT_VOTE;
    private Comment parent;
    private List<Comment> replies;
    /**
     * The number of ancestors, set by addReply. Roots stay at 0.
     */
    private int depth;

    /**
     * Deleted posts stop after the flag is read, leaving text, ids and votes unset. If neither
     * PostId nor postId is present, nothing is set at all.
     */
    private void parseFields(JsonObject jsonComment) {
        if (jsonComment.has("PostId")) {
            deleted = jsonComment.get("IsDeleted").getAsBoolean();
            if (deleted) {
                return;
            }

            postId = (jsonComment.get("PostId").getAsString());
            parentPostId = (jsonComment.get("ParentPostId").getAsString());
            rawText = (jsonComment.get("RawText").getAsString());
            commentKey = jsonComment.get("CommentKey").isJsonNull() ? null : jsonComment.get("CommentKey").getAsString();
            userAccountNumber = (jsonComment.get("UserAccountNumber").getAsLong());
            userProfile = new UserSummary(jsonComment.get("UserProfile"));

            postTimestamp = (jsonComment.get("PostTimeStamp").getAsLong());
            likeItVotes = (jsonComment.get("LikeItVotes").getAsInt());
            hateItVotes = (jsonComment.get("HateItVotes").getAsInt());
            currentVote = jsonComment.get("CurrentVote").isJsonNull() ? 0 : jsonComment.get("CurrentVote").getAsInt();

            // An empty or non-array attachment list leaves artifacts null rather than empty.
            if (jsonComment.has("Artifacts") && jsonComment.get("Artifacts").isJsonArray()) {
                JsonArray artifactsArray = jsonComment.get("Artifacts").getAsJsonArray();
                int len = artifactsArray.size();
                if (len > 0) {
                    artifacts = new ArrayList<Artifact>(len);
                    for (int i = 0; i < len; i++) {
                        Artifact a = Artifact.fromJson(artifactsArray.get(i).getAsJsonObject());
                        artifacts.add(a);

                        // Every artifact goes into artifacts, and the instanceof check also files
                        // it as a video or an image.
                        if (a instanceof VideoArtifact) {
                            addVideoArtifact(a);

                        } else {
                            addImageArtifact(a);
                        }
                    }
                }
            }

            if (jsonComment.has("Opinion") && jsonComment.get("Opinion").isJsonObject()) {
                this.opinion = new Opinion(jsonComment.get("Opinion").getAsJsonObject());
            }
        } else if (jsonComment.has("postId")) {
            deleted = jsonComment.get("isDeleted").getAsBoolean();
            if (deleted) {
                return;
            }

            postId = (jsonComment.get("postId").getAsString());
            parentPostId = (jsonComment.get("parentPostId").getAsString());
            rawText = (jsonComment.get("rawText").getAsString());
            commentKey = jsonComment.get("commentKey").isJsonNull() ? null : jsonComment.get("commentKey").getAsString();
            userAccountNumber = (jsonComment.get("userAccountNumber").getAsLong());
            userProfile = new UserSummary(jsonComment.get("userProfile"));

            postTimestamp = (jsonComment.get("postTimeStamp").getAsLong());
            likeItVotes = (jsonComment.get("likeItVotes").getAsInt());
            hateItVotes = (jsonComment.get("hateItVotes").getAsInt());
            currentVote = jsonComment.get("currentVote").isJsonNull() ? 0 : jsonComment.get("currentVote").getAsInt();

            if (jsonComment.has("artifacts") && jsonComment.get("artifacts").isJsonArray()) {
                JsonArray artifactsArray = jsonComment.get("artifacts").getAsJsonArray();
                int len = artifactsArray.size();
                if (len > 0) {
                    artifacts = new ArrayList<Artifact>(len);
                    for (int i = 0; i < len; i++) {
                        Artifact a = Artifact.fromJson(artifactsArray.get(i).getAsJsonObject());
                        artifacts.add(a);

                        if (a instanceof VideoArtifact) {
                            addVideoArtifact(a);

                        } else {
                            addImageArtifact(a);
                        }
                    }
                }
            }

            if (jsonComment.has("opinion") && jsonComment.get("opinion").isJsonObject()) {
                this.opinion = new Opinion(jsonComment.get("opinion").getAsJsonObject());
            }
        }
    }

    private void addImageArtifact(Artifact a) {
        if (imageArtifacts == null) {
            imageArtifacts = new LinkedList<Artifact>();
        }
        imageArtifacts.add(a);
    }

    private void addVideoArtifact(Artifact a) {
        if (videoArtifacts == null) {
            videoArtifacts = new LinkedList<Artifact>();
        }
        videoArtifacts.add(a);
    }

    /**
     * localId comes from the offline action id and postId stays null. The author is the signed-in
     * user, named by the UserInfo nickname when one exists and by the display name otherwise.
     */
    public static Comment fromLocal(Service service, PostCommentAction action) {
        Comment c = new Comment();
        c.localId = action.getActionId();
        c.rawText = action.getText();
        c.parentPostId = action.getParentCommentId();
        String userName = null;
        UserInfo userInfo = service.getUserInfo();
        if (userInfo == null) {
            userName = service.getDisplayName();
        } else {
            userName = userInfo.getNickname();
        }
        c.userProfile = new UserSummary(userName, service.getExtraInfo());
        c.userAccountNumber = service.getUserId();
        // -1 means there is no server timestamp, and it keeps findRecentComment from matching this
        // comment.
        c.postTimestamp = -1;
        return c;
    }

    /**
     * parent is recorded, but the draft is not added to its replies and depth stays 0 until
     * ArticleComments.addComment calls addReply on the target. The artifacts list is stored as
     * passed.
     */
    public static Comment createDraft(Service service, String avatarUrl, Comment parent, String text, Opinion opinion, ArrayList<Artifact> artifacts) {
        Comment c = new Comment();
        c.parent = parent;
        c.rawText = text;
        c.opinion = opinion;
        c.artifacts = artifacts;
        String userName = null;
        UserInfo userInfo = service.getUserInfo();
        if (userInfo == null) {
            userName = service.getDisplayName();
        } else {
            userName = userInfo.getNickname();
        }
        c.userProfile = new UserSummary(userName, avatarUrl);
        c.userAccountNumber = service.getUserId();
        c.postTimestamp = -1;
        return c;
    }

    public List<Artifact> getVideoArtifacts() {
        return videoArtifacts;
    }

    public boolean hasImageArtifacts() {
        return imageArtifacts != null && imageArtifacts.size() > 0;
    }

    public boolean hasVideoArtifacts() {
        return videoArtifacts != null && videoArtifacts.size() > 0;
    }

    /**
     * Checks every attachment by object id, including inline images created by fromUrl.
     */
    public boolean hasArtifact(String objectId) {
        if (artifacts != null) {
            for (Artifact a : artifacts) {
                if (a.getObjectId().equals(objectId)) {
                    return true;
                }
            }

        }
        return false;
    }

    public boolean hasArtifacts() {
        return artifacts != null && artifacts.size() > 0;
    }

    public boolean hasReplies() {
        return replies != null && replies.size() > 0;
    }

    /**
     * Returns whether the author is followed by the current user, per
     * UserSummary.followedByCurrentUser.
     */
    public boolean isVerifiedUser() {
        return userProfile != null && userProfile.followedByCurrentUser;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDefaultVoteState(int state) {
        this.defaultVoteState = state;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setParent(Comment parent) {
        this.parent = parent;
    }
    
    public void setVotes(int likeItVotes, int hateItVotes, int currentVote) {
        this.likeItVotes = likeItVotes;
        this.hateItVotes = hateItVotes;
        this.currentVote = currentVote;
    }
    
    public void setVotes(int [] votes) {
        this.setVotes(votes[0], votes[1], votes[2]);
    }

    /**
     * Depth is the parent's depth plus one at the moment the link is made; replies already under
     * the added comment keep their old depth. During parsing parents link first, so A, then B
     * replying to A, then C replying to B get depths 0, 1 and 2.
     */
    public void addReply(Comment reply) {
        if (replies == null) {
            replies = new ArrayList<Comment>();

        }
        reply.setDepth(depth+1);
        reply.setParent(this);
        replies.add(reply);
    }

    /**
     * Replaces the whole attachment list but leaves imageArtifacts and videoArtifacts as they
     * were.
     */
    public void update(String text, Opinion opinion, ArrayList<Artifact> artifacts) {
        this.rawText = text;
        this.opinion = opinion;
        this.artifacts = artifacts;
    }

    public int getArtifactCount() {
        return artifacts != null ? artifacts.size() : 0;
    }

    public List<Artifact> getArtifacts() {
        return artifacts;
    }

    public String getAuthorName() {
        return userProfile != null? userProfile.nickname : "";
    }

    /**
     * Returns the profile id from the user summary. getAuthorUrl returns the photo URL, which
     * ArticleComments uses as the avatar.
     */
    public String getAuthorAvatarUrl() {
        return userProfile != null? userProfile.profileId : "";
    }

    public String getAuthorUrl() {
        return userProfile != null? userProfile.photoUrl : "";
    }

    public List<Comment> getReplies() {
        return replies;
    }

    /**
     * Deleted comments always report DELETED. Otherwise the larger count wins: 5 likes and 3 hates
     * give LIKE_IT, and a tie such as 2 and 2 falls back to defaultVoteState.
     */
    public int getVoteState() {
        if (deleted) {
            return ColorIds.DELETED;
        }

        if (likeItVotes == hateItVotes) {
            return defaultVoteState;

        } else if (likeItVotes > hateItVotes) {
            return ColorIds.LIKE_IT;

        } else {
            return ColorIds.HATE_IT;
        }
    }

    public String getCommentKey() {
        return commentKey;
    }

    public String getRawText() {
        return rawText;
    }

    public int getCurrentVote() {
        return currentVote;
    }

    public int getHateItVotes() {
        return hateItVotes;
    }

    public List<Artifact> getImageArtifacts() {
        return imageArtifacts;
    }

    public int getLikeItVotes() {
        return likeItVotes;
    }

    public Long getLocalId() {
        return localId;
    }

    public Opinion getOpinion() {
        return opinion;
    }

    public Comment getParent() {
        return parent;
    }

    public String getParentPostId() {
        return parentPostId;
    }

    public String getPostId() {
        return postId;
    }

    public long getPostTimestamp() {
        return postTimestamp;
    }

    public long getUserAccountNumber() {
        return userAccountNumber;
    }

    private Comment() {}

    public Comment(JsonObject jsonComment) {
        // When neither key set is found, deleted stays false and rawText stays null, so the inline
        // image check below throws. ArticleComments.parseComments catches this and skips the post.
        parseFields(jsonComment);

        // Inline <img> tags become image artifacts and are stripped from the text
        if (deleted == false && rawText.contains("<img")) {
            Matcher m = IMG_SRC_PATTERN.matcher(rawText);           
            if (artifacts == null) {
                artifacts = new ArrayList<Artifact>();
            }
            // Each src value goes through Artifact.fromUrl during construction, so building the
            // comment waits on every image fetch and decode.
            while (m.find()) {
                Artifact a = Artifact.fromUrl(m.group());
                artifacts.add(a);
                addImageArtifact(a);
            }
            // The pattern is non-greedy, so each tag is cut only up to its first closing bracket.
            rawText = rawText.replaceAll("<img.+?>", "");
        }
    }
}
