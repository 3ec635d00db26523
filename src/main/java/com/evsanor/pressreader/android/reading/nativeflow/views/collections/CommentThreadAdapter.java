/*
 * Adapts an ArticleComments thread to a RecyclerView. Row 0 is a vote summary for the article, and
 * every later row shows the comment at index position minus one, so the item count is the
 * top-level count plus one. View holders render author, time, body, media, votes and opinion
 * cards. They report user actions by posting messages on the shared Handler: 100000 for article
 * votes, 100001 for comment votes, 100003 for replies and 200007 for opinion taps, plus the menu
 * codes sent through CommentMenuClickListener. The adapter holds the Handler and Service and hands
 * them to comment rows at bind time.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.util.GlideRequestCleaner;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.common.text.LinkMethodBase;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.opinion.OpinionFollowController;
import com.evsanor.pressreader.android.opinion.OpinionViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArticleComments;
import com.evsanor.pressreader.android.reading.nativeflow.model.Artifact;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArtifactImageRequest;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.VideoArtifact;
import com.evsanor.pressreader.android.reading.nativeflow.views.TextStyles;
import com.evsanor.pressreader.android.reading.simple.ArticleGallery;
import com.evsanor.pressreader.android.reading.simple.ArticleImages;
import com.evsanor.pressreader.android.reading.simple.CommentsImages;
import com.evsanor.pressreader.android.view.AvatarView;
import com.evsanor.pressreader.android.view.SafeRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class CommentThreadAdapter extends SafeRecyclerAdapter {
    /**
     * View type ids. onCreateViewHolder maps each one to a layout, and getItemViewType picks
     * SUMMARY for row 0 and NORMAL for every other row.
     */
    private static final int ITEM_TYPE_NORMAL = 0;
    private static final int ITEM_TYPE_SUMMARY = 1;
    private static final int ITEM_TYPE_EMPTY_SPACE = 2;
    private static final int ITEM_TYPE_SCROLL_INTO_VIEW = 3;

    /**
     * Both formats are built once, when the class loads, from the app context's locale and
     * 12/24-hour setting at that moment, so later changes to those settings are not reflected.
     */
    private final static java.text.DateFormat DATE_FORMAT = DateFormat.getMediumDateFormat(
            AppContainer.peekInstance().getAppContext());
    private final static java.text.DateFormat TIME_FORMAT = DateFormat.getTimeFormat(
            AppContainer.peekInstance().getAppContext());

    private ArticleComments comments;
    private Handler handler;
    private Service service;

    public CommentThreadAdapter(ArticleComments comments, Handler handler, Service service) {
        super();
        this.comments = comments;
        this.handler = handler;
        this.service = service;
    }

    /**
     * Picks a form from the whole hours since timeStamp (in milliseconds), truncated toward zero.
     * 24 hours or more gives a bullet, then the medium date and the time joined by a no-break
     * space. 1 to 23 hours gives the hoursAgo string, and under one hour gives minutesAgo.
     * Example: a comment posted 90 minutes ago gives hours 1, so hoursAgo with 1; one posted 59
     * minutes ago gives hours 0 and minutesAgo with 59.
     */
    public static String formatTimestamp(long timeStamp) {
        int hours = hoursBetween(System.currentTimeMillis(), timeStamp);
        if (hours > 23)
            return String.format("• %s\u00a0%s", DATE_FORMAT.format(timeStamp), TIME_FORMAT.format(timeStamp));
        else if(hours > 0)
            return AppContainer.peekInstance().getAppContext().getResources().getString(
                    StringIds.hoursAgo, hours);
        // A timestamp ahead of the device clock gives a negative hour count and also lands here.
        return AppContainer.peekInstance().getAppContext().getResources().getString(
                StringIds.minutesAgo, minutesBetween(System.currentTimeMillis(), timeStamp));
    }

    /**
     * The millisecond difference is divided down and cast to int; the division truncates, so 119
     * minutes counts as 1 hour.
     */
    private static int hoursBetween(long date1, long date2) {
        return (int) ((date1 - date2) / (1000 * 60 * 60));
    }

    private static int minutesBetween(long date1, long date2) {
        return (int) ((date1 - date2) / (1000 * 60));
    }

    /**
     * Shared by the summary row and comment rows. It writes both counts and tints the two icons,
     * using voteUp or voteDown for the side matching currentVote (1 like, -1 hate) and colorId
     * otherwise. mutate() gives each icon its own drawable state, so tinting one row does not
     * recolour other views that load the same drawable.
     */
    private static void bindVotes(int currentVote, int likeVotes, int hateVotes, ImageView likeButton, ImageView hateButton, TextView likeCount, TextView hateCount, int colorId) {
        Context ctx = AppContainer.peekInstance().getAppContext();
        Resources res = ctx.getResources();

        likeCount.setText(res.getString(StringIds.likeCount, likeVotes));
        hateCount.setText(res.getString(StringIds.hateCount, hateVotes));

        hateButton.getDrawable().mutate().setColorFilter(
                currentVote == -1 ?
                        res.getColor(ColorIds.voteDown) :
                        res.getColor(colorId),
                PorterDuff.Mode.SRC_IN);

        likeButton.getDrawable().mutate().setColorFilter(
                currentVote == 1 ?
                        res.getColor(ColorIds.voteUp) :
                        res.getColor(colorId),
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Comment rows keep the Handler they captured at their last bind. The summary row's listeners
     * read this field when clicked, so they see the change at once.
     */
    public void detachHandler() {
        this.handler = null;
    }

    /**
     * Only later binds use the new service; rows already bound keep the Service passed to them.
     */
    public void setService(Service service){
        this.service = service;
    }

    @Override
    public int getItemCount() {
        // One extra row for the vote summary at position 0.
        return comments.getTopLevelCount() + 1;
    }

    @Override
    public String toString(){
        return " Adapter " + CommentThreadAdapter.class.getName() + " " + CommentThreadAdapter.class.getSimpleName() + " Count " + getItemCount();
    }

    /**
     * Any type other than SUMMARY is bound as a comment row. The position is shifted down by one
     * because row 0 holds the summary, so adapter position 3 shows comment index 2.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case ITEM_TYPE_SUMMARY: {
                VoteSummaryViewHolder mHolder = (VoteSummaryViewHolder) holder;
                mHolder.bind(comments);
                break;
            }
            case ITEM_TYPE_NORMAL:
            default:
                CommentViewHolder mHolder = (CommentViewHolder) holder;
                int commentPosition = position - 1;
                Comment comment = comments.getComment(commentPosition);
                mHolder.bind(commentPosition, comment, handler, service);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case ITEM_TYPE_NORMAL:
                holder = new CommentViewHolder(inflater.inflate(ResIdsMain.commentItem, parent, false));
                break;
            case ITEM_TYPE_SUMMARY:
                holder = new VoteSummaryViewHolder(inflater.inflate(ResIdsMain.commentSummary, parent, false));
                break;
            case ITEM_TYPE_EMPTY_SPACE:
                holder = new EmptyViewHolder(inflater.inflate(ResIdsMain.commentSpacer, parent, false));
                break;
            // A full-width view of zero height, wrapped in an EmptyViewHolder so it takes no
            // space.
            case ITEM_TYPE_SCROLL_INTO_VIEW:
                View view = new View(parent.getContext());
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0));
                holder = new EmptyViewHolder(view);
                break;
            // Unknown types fall back to a comment row.
            default:
                holder = new CommentViewHolder(inflater.inflate(ResIdsMain.commentItem, parent, false));
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return ITEM_TYPE_SUMMARY;
        return ITEM_TYPE_NORMAL;
    }

    /**
     * Payload for vote messages. vote is 1 for like, -1 for hate, or 0 when MenuItemClickListener
     * sends a delete. From a comment row, position is the comment index plus one, which is its
     * adapter position; the menu's delete request fills it from the popup list position instead.
     */
    public static class VoteRequest {
        public Comment comment;
        public int vote;
        public int position;

        public VoteRequest(Comment comment, int vote, int position) {
            this.comment = comment;
            this.vote = vote;
            this.position = position;
        }
    }

    /**
     * Base for rows that bind a single Comment; the position passed to bind is the comment index,
     * not the adapter position.
     */
    public static abstract class ThreadViewHolder extends com.evsanor.pressreader.android.view.BaseViewHolder {
        ThreadViewHolder(View itemView) {
            super(itemView);
        }

        public View getItemView(){return itemView;}
        public abstract void bind(int position, Comment comment, Handler handler, Service service);
    }

    /**
     * Non-static, so its click listeners can read the adapter's comments and handler fields at
     * click time.
     */
    private class VoteSummaryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView likeCount;
        private TextView hateCount;
        private ImageView likeIcon;
        private ImageView hateIcon;
        private ImageView likeBar;
        private ImageView hateBar;


        public VoteSummaryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.title);
            likeCount = itemView.findViewById(ViewIds.likeCount);
            hateCount = itemView.findViewById(ViewIds.hateCount);
            likeIcon = itemView.findViewById(ViewIds.likeIcon);
            hateIcon = itemView.findViewById(ViewIds.hateIcon);
            likeBar = itemView.findViewById(ViewIds.likeBar);
            hateBar = itemView.findViewById(ViewIds.hateBar);
        }

        public void bind(ArticleComments item) {
            titleView.setText(item.getArticleTitle());
            bindVotes(
                    item.getCurrentVote(), item.getLikeVotes(), item.getHateVotes(),
                    likeIcon, hateIcon, likeCount, hateCount, ColorIds.summaryVoteDefault
            );

            // Layout weights are set to the raw counts. With 30 likes and 10 hates, the like bar
            // gets weight 30 and the hate bar 10, a 3 to 1 share of whatever space the parent
            // divides by weight.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)likeBar.getLayoutParams();
            layoutParams.weight = comments.getLikeVotes();
            likeBar.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams)hateBar.getLayoutParams();
            layoutParams.weight = comments.getHateVotes();
            hateBar.setLayoutParams(layoutParams);

            ((ViewGroup)likeIcon.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks land on the icon's parent. A like is dropped when the article vote is
                    // already 1; otherwise message 100000 carries the vote in arg1. The hate
                    // listener below does the same with -1.
                    if(comments.getCurrentVote() != 1) {
                        handler.sendMessage(handler.obtainMessage(100000, 1, 0));
                    }
                }
            });

            ((ViewGroup)hateIcon.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(comments.getCurrentVote() != -1) {
                        handler.sendMessage(handler.obtainMessage(100000, -1, 0));
                    }
                }
            });
        }
    }

    /**
     * Renders one comment row and wires its actions. bind runs bindComment first because
     * bindComment sets opinionViewHolder, which bindClickListeners then reads. bindComment is
     * public and takes isEpaperView, which renders the row without link dialogs, truncation or
     * media click handlers.
     */
    public static class CommentViewHolder extends CommentThreadAdapter.ThreadViewHolder {
        /**
         * Read once per holder, when it is created, so a flag change reaches only holders created
         * afterwards.
         */
        private final boolean opinionsEnabled = AppContainer.peekInstance().getCoreServices().getFeatureFlags().isOpinionEnabled();

        final View menuButton;
        private View headerView;
        private final View separator;
        private TextView textView;
        private View contentView;
        private CommentsImages imagesView;
        private CommentsImages videosView;
        private AvatarView avatarView;
        private TextView authorView;
        private TextView timeView;
        private final TextView readMoreView;
        private ImageView likeButton;
        private ImageView hateButton;
        private final View votesLayout;
        private View replyButton;
        private TextView likeCountView;
        private TextView hateCountView;
        private final ViewGroup opinionContainer;
        private OpinionViewHolder opinionViewHolder;

        public CommentViewHolder(View root) {
            super(root);

            headerView = root.findViewById(ViewIds.header);
            separator = root.findViewById(ViewIds.separator);
            contentView = root.findViewById(ViewIds.content);
            imagesView = root.findViewById(ViewIds.images);
            videosView = root.findViewById(ViewIds.videos);
            avatarView  = root.findViewById(ViewIds.avatar);
            authorView = root.findViewById(ViewIds.author);
            timeView = root.findViewById(ViewIds.time);
            menuButton = root.findViewById(ViewIds.menuButton);
            textView = root.findViewById(ViewIds.text);
            readMoreView = root.findViewById(ViewIds.readMore);
            opinionContainer = root.findViewById(ViewIds.opinionContainer);

            // Vote controls are looked up only in layouts that include the votes view. The reply
            // button is the parent of the reply icon, so its whole container is the tap target.
            votesLayout = root.findViewById(ViewIds.votes);
            if(votesLayout != null) {
                replyButton = (View)root.findViewById(ViewIds.replyIcon).getParent();

                likeButton = root.findViewById(ViewIds.likeButton);
                hateButton = root.findViewById(ViewIds.hateButton);
                likeCountView = root.findViewById(ViewIds.likeCount);
                hateCountView = root.findViewById(ViewIds.hateCount);
            }
        }

        private void applyTextStyles() {
            TextStyles textStyles = TextStyles.instance;
            textStyles.setSubtitleSize(authorView);
            textStyles.setSubtitleSize(timeView);
            textStyles.setBodySize(textView);
            textStyles.setBodySize(readMoreView);
        }

        /**
         * Every listener is registered again on each bind, so the closures hold the current
         * comment and position. Comment votes post 100001 with a VoteRequest whose position is the
         * comment index plus one, and a vote matching the current one is dropped. Reply posts
         * 100003 with the comment, and the menu button gets a new CommentMenuClickListener.
         */
        private void bindClickListeners(final int position, final Comment comment, final Handler messageHandler, Service service) {
            ((View) likeButton.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment.getCurrentVote() != 1) {
                        messageHandler.sendMessage(messageHandler.obtainMessage(
                                100001, new VoteRequest(comment, 1, position + 1)));
                    }
                }
            });

            ((View) hateButton.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment.getCurrentVote() != -1) {
                        messageHandler.sendMessage(messageHandler.obtainMessage(100001, new VoteRequest(comment, -1, position + 1)));
                    }
                }
            });

            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageHandler.sendMessage(messageHandler.obtainMessage(100003, comment));
                }
            });

            menuButton.setOnClickListener(new CommentMenuClickListener(this, messageHandler, comment, service));

            // opinionViewHolder was set by bindComment just before this call. This binds its
            // follow button again, with a listener that posts 200007 with the tapped opinion.
            if (opinionViewHolder != null) {
                OpinionFollowController.bindFollowButton(opinionViewHolder, new OpinionFollowController.FollowListener() {
                    @Override
                    public void onOpinionClicked(Opinion opinion) {
                        messageHandler.sendMessage(messageHandler.obtainMessage(200007, opinion));
                    }

                    @Override
                    public void onFollowUpdated() {

                    }
                });
            }
        }

        private String formatBody(Comment comment) {
            if (comment.isDeleted()) {
                return String.format("<i>%s</i>", itemView.getResources().getString(StringIds.commentDeleted));
            } else if (comment.getParent() != null && !comment.getParent().isDeleted()) {
                return String.format("<b>@%s</b> %s", TextUtils.htmlEncode(comment.getParent().getAuthorName()), comment.getRawText());
            }
            return comment.getRawText();
        }

        /**
         * Replaces the truncated text with the full body and hides the read-more link. The row
         * stays expanded until its next bindComment truncates it again.
         */
        private void expandBody(String text, View v) {
            readMoreView.setVisibility(View.GONE);
            textView.setText(Html.fromHtml(text));
        }

        /**
         * Opens a full-screen black dialog with an ArticleGallery over all of the comment's
         * images, starting at the tapped one; a null target does nothing. Dismissing the dialog
         * calls markDetached on the gallery.
         */
        private void openImageGallery(ImageBlock article, List<ImageBlock> allArticles) {
            if (article == null) {
                return;
            }
            ArticleGallery gallery;
            Dialog dlg = new Dialog(itemView.getContext(), android.R.style.Theme_Black_NoTitleBar);
            gallery = new ArticleGallery(itemView.getContext(), null);
            dlg.setContentView(gallery);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    gallery.markDetached();
                }
            });
            gallery.showArticles(allArticles, article, null);
            dlg.show();
        }

        /**
         * Colours the counts to match the user's vote, as bindVotes does for the icons. On a
         * comment whose account number matches the service's user id, it disables both vote
         * containers so they ignore taps.
         */
        private void bindVoteState(Comment comment, Service service) {


            int currentVote = comment.getCurrentVote();
            int likeItVotes = comment.getLikeItVotes();
            int hateItVotes = comment.getHateItVotes();

            bindVotes(
                    currentVote, likeItVotes, hateItVotes,
                    likeButton, hateButton, likeCountView, hateCountView, ColorIds.commentVoteDefault
            );
            likeCountView.setTextColor(comment.getCurrentVote() == 1 ?
                    itemView.getResources().getColor(ColorIds.voteUp) :
                    itemView.getResources().getColor(ColorIds.commentVoteDefault));

            hateCountView.setTextColor(comment.getCurrentVote() == -1 ?
                    itemView.getResources().getColor(ColorIds.voteDown) :
                    itemView.getResources().getColor(ColorIds.commentVoteDefault));


            boolean isOwnComment = service.getUserId() == comment.getUserAccountNumber();

            ((View) likeButton.getParent()).setEnabled(
                    !isOwnComment
            );
            ((View) hateButton.getParent()).setEnabled(
                    !isOwnComment
            );
        }

        /**
         * Clears any Glide request or image held by the avatar view.
         */
        @Override
        public void bind() {
            GlideRequestCleaner.clearView(itemView.getContext(),avatarView);
        }

        @Override
        public void bind(int position, Comment comment, Handler messageHandler, Service service) {
            bindComment(position, comment, false);
            bindClickListeners(position, comment, messageHandler, service);
            bindVoteState(comment, service);
        }

        /**
         * Shows the given icon in the card's label, when the layout has one.
         */
        public void setLabelIcon(int iconRes) {
            ImageView labelIcon = itemView.findViewById(ViewIds.labelIcon);
            if (labelIcon != null) {
                labelIcon.setImageResource(iconRes);
            }
        }

        /**
         * Fills every view from the comment and resets what a previous comment left behind, since
         * holders are recycled: read more is hidden, media containers are emptied and the indent
         * is recomputed. position is the comment index. With isEpaperView true, no link handling,
         * truncation or media click listeners are set.
         */
        public void bindComment(int position, Comment comment, final boolean isEpaperView) {

            if (headerView != null) {
                // Only the first comment shows the header. INVISIBLE rather than GONE keeps its
                // space in the layout on every row.
                headerView.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
            }
            applyTextStyles();
            String authorName = comment.getAuthorName();
            long timeStamp = comment.getPostTimestamp();
            authorView.setText(authorName);
            // A post timestamp of -1 shows the noPostTime string instead.
            timeView.setText(timeStamp != -1 ?
                    formatTimestamp(timeStamp) :
                    timeView.getResources().getString(StringIds.noPostTime));

            // Deleted comments hide the avatar, separator and vote bar.
            avatarView.setVisibility(comment.isDeleted() ? View.GONE : View.VISIBLE);

            avatarView.setAvatar(authorName, comment.getAuthorUrl());

            separator.setVisibility(comment.isDeleted() ? View.GONE : View.VISIBLE);
            if(votesLayout != null) {
                votesLayout.setVisibility(comment.isDeleted() ? View.GONE : View.VISIBLE);
            }
            readMoreView.setVisibility(View.GONE);

            textView.setEllipsize(TextUtils.TruncateAt.END);
            if (!isEpaperView) {
                // Web URLs become links. setLinksClickable(false) keeps TextView from installing
                // its own link movement method, so the LinkMethodBase one below handles taps and
                // asks for confirmation before opening an ACTION_VIEW activity.
                textView.setAutoLinkMask(Linkify.WEB_URLS);
                textView.setLinksClickable(false);
                textView.setMovementMethod(LinkMethodBase.create(new LinkMethodBase.OnLinkClickListener() {
                    @Override
                    public void onLinkClick(final String url) {
                        new AlertDialog.Builder(getItemView().getContext(), StyleIds.alertDialog)
                                .setTitle(StringIds.openLinkTitle)
                                .setMessage(getItemView().getContext().getString(StringIds.openLinkMessage, url))
                                .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Starting the viewer can fail, for example when no app
                                        // handles the URL. The exception is only printed, and the
                                        // dialog is already dismissed.
                                        try {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(url));
                                            getItemView().getContext().startActivity(i);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .show();
                    }
                }));
            }
            final String inflatedText = formatBody(comment);
            if (!isEpaperView) {
                // Before its first layout the text view reports width 0. The width is then taken
                // from the nearest ancestor with positive width minus its horizontal padding, and
                // failing that is based on the display width minus contentView's horizontal
                // padding.
                int width = textView.getWidth();
                View parent = (View)textView.getParent();
                while (width <= 0 && parent != null) {
                    width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
                    parent = (View)parent.getParent();
                }
                if (width <= 0) {
                    width += DisplayUtils.getDisplaySize(AppContainer.peekInstance().getAppContext()).x - contentView.getPaddingLeft() - contentView.getPaddingRight();
                }
                CharSequence rendered = Html.fromHtml(inflatedText);
                // Measures the rendered body at that width with the text view's paint (spacing
                // multiplier 1, extra 1, font padding included) to count lines. Over 10 lines
                // shows read more and a cut body; 10 or fewer lines are shown whole. Example: an
                // 11-line body is cut to about eight lines plus an ellipsis.
                StaticLayout l = new StaticLayout(rendered, textView.getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
                if (l.getLineCount() > 10) {
                    readMoreView.setVisibility(View.VISIBLE);
                    // cut at the last space before the end of the eighth line, or at the line end when there is none
                    int cut = TextUtils.lastIndexOf(rendered, ' ', l.getLineEnd(7) - 1);
                    if (cut < 0) cut = l.getLineEnd(7);
                    textView.setText(TextUtils.concat(rendered.subSequence(0, cut), "…"));
                } else {
                    textView.setText(rendered);
                }

                // Expands with the untruncated HTML kept in inflatedText.
                View.OnClickListener readMoreClickListener = view -> {
                    expandBody(inflatedText, view);
                };
                readMoreView.setOnClickListener(readMoreClickListener);

            } else {
                textView.setText(Html.fromHtml(inflatedText));
            }

            // getVoteState supplies a background resource id; setContentBackground can replace it
            // until the next bind.
            contentView.setBackgroundResource(comment.getVoteState());

            // Replies are indented twice as far as top-level comments, 40dp against 20dp, so at
            // density 2 the left padding is 80px or 40px.
            int scale = comment.getParent() != null ? 2 : 1;
            contentView.setPadding(
                    (int) (DisplayUtils.density * 20 * scale),
                    contentView.getPaddingTop(),
                    contentView.getPaddingRight(),
                    contentView.getPaddingBottom());


            // Computed after the padding update so the new indent is subtracted. It is the width
            // limit for the image and video strips.
            int maxWidth = DisplayUtils.getDisplaySize(AppContainer.peekInstance().getAppContext()).x
                    - contentView.getPaddingLeft()
                    - contentView.getPaddingRight();
            // Emptied on every bind so a recycled holder does not show the previous comment's
            // media.
            imagesView.removeAllViews();
            videosView.removeAllViews();
            if (comment.hasArtifacts()) {
                if (comment.hasImageArtifacts()) {
                    // Each image artifact is wrapped as an ImageBlock. The same list feeds the
                    // strip and the gallery, so a tap opens the gallery at that image among all of
                    // them.
                    final List<ImageBlock> articles = new ArrayList<>(comment.getImageArtifacts().size());
                    for (Artifact a : comment.getImageArtifacts()) {
                        articles.add(new ArtifactImageRequest(a));
                    }
                    if (!isEpaperView) {
                        imagesView.setListener(new ArticleImages.ImageClickListener() {
                            @Override
                            public void onImageClick(ImageBlock article) {
                                openImageGallery(article, articles);
                            }
                        });
                    }
                    imagesView.populate(articles, null, null, maxWidth);
                }
                if (comment.hasVideoArtifacts()) {
                    List<ImageBlock> videoArticles = new ArrayList<>();
                    for (Artifact a : comment.getVideoArtifacts()) {
                        videoArticles.add(new ArtifactImageRequest(a));
                    }
                    if (!isEpaperView) {
                        videosView.setListener(article -> {
                            // The tapped block is cast back to reach the VideoArtifact and its
                            // URL. The activity starts from the application context, which needs
                            // FLAG_ACTIVITY_NEW_TASK, and a launch failure is only printed.
                            VideoArtifact artifact = (VideoArtifact) ((ArtifactImageRequest) article).getArtifact();
                            try {
                                AppContainer.peekInstance().getAppContext()
                                        .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(artifact.getVideoUrl()))
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                    videosView.populate(videoArticles, null, null, maxWidth);
                }
            }

            // Opinion cards appear only when the layout has a container and the feature flag was
            // on when the holder was created.
            if (opinionContainer != null && opinionsEnabled) {
                if (comment.getOpinion() != null) {
                    opinionContainer.setVisibility(View.VISIBLE);
                    // Each bind of a comment with an opinion makes a new OpinionViewHolder. Its
                    // click-through performs a click on the whole row.
                    opinionViewHolder = new OpinionViewHolder(opinionContainer);
                    opinionViewHolder.bind(comment.getOpinion());
                    OpinionFollowController.bindFollowButton(opinionViewHolder, new OpinionFollowController.FollowListener() {
                        @Override
                        public void onOpinionClicked(Opinion opinion) {
                            itemView.performClick();
                        }

                        @Override
                        public void onFollowUpdated() {

                        }
                    });
                } else {
                    // Hiding is posted rather than done at once, and the posted check skips it
                    // when a later bind has already attached an opinion, so a quickly rebound row
                    // keeps its card. Clearing opinionViewHolder here also stops
                    // bindClickListeners from binding a follow button.
                    opinionContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            if (opinionViewHolder == null) {
                                opinionContainer.setVisibility(View.GONE);
                            }
                        }
                    });
                    opinionViewHolder = null;
                }
            }
        }

        /**
         * Replaces the vote-state background set by bindComment; the next bindComment sets it
         * back.
         */
        public void setContentBackground(int selectedColor) {
            contentView.setBackgroundResource(selectedColor);
        }
    }

    /**
     * Placeholder row for the spacer layout and the zero-height view; both bind methods do
     * nothing.
     */
    public static class EmptyViewHolder extends CommentThreadAdapter.ThreadViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind() {

        }

        @Override
        public void bind(int position, Comment comment, Handler handler, Service service) {

        }
    }

}
