/*
 * Shows a comment thread inline: a count header, up to ten top-level comments with a load-more
 * item, and a slide-up compose flow for comments and opinions. Handler messages reach
 * handleMessage2, which lets the base class act first and forwards most of the rest to the host's
 * ThreadActionListener. reloadComments creates view holders on a computation thread and binds and
 * adds them on the main thread, keeping the subscription in disposables9 so each reload cancels
 * the one before. createAddCommentFlow fills the inherited compose fields (flipper,
 * addCommentView, addOpinionView, actionButton, titleView) that back navigation and the action
 * button later use.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.util.GlideRequestCleaner;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.CommentThreadAdapter;
import com.evsanor.pressreader.android.view.AvatarView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RawCommentsThreadView extends BaseCommentsThreadView {
    private TextView titleView2;
    private LinearLayout commentsContainer;
    private AvatarView avatarView;
    private View divider;
    private ThreadActionListener listener;
    /**
     * Holds only the subscription of the latest reloadComments; cleared before each reload and on
     * dispose.
     */
    private CompositeDisposable disposables9 = new CompositeDisposable();
    /**
     * Service passed to the access check on write_comment and to every bound comment holder.
     */
    private final Service service2;

    public RawCommentsThreadView(Context context, AttributeSet attrs, ThreadActionListener listener, Service service) {
        super(context, attrs);
        this.listener = listener;
        titleView2 = findViewById(ViewIds.comments_count);
        commentsContainer = findViewById(ViewIds.comments_container);
        avatarView = findViewById(ViewIds.avatar);
        divider = findViewById(ViewIds.comments_divider);
        this.service2 = service;

        if (service != null) {
            // The avatar label is the service title when it is non-empty, otherwise the fallback
            // name; with a null service the avatar is left unset.
            avatarView.setAvatar(!TextUtils.isEmpty(service.getTitle()) ? service.getTitle() : service.getFallbackName(), service.getExtraInfo());
        }

        findViewById(ViewIds.write_comment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Users who cannot access articles are sent to login instead; otherwise the host
                // is asked to compose with no comment and action 0, which createAddCommentFlow
                // treats as neither edit nor reset.
                if (!ArticleUtils.canAccessArticles(service2)) {
                    listener.onLoginRequired();
                    return;
                }

                listener.onCommentSubmitted(null, 0);
            }
        });
    }

    @Override
    protected void onCommentRemoved(CommentThreadAdapter.VoteRequest voteUpdate) {
        // A removal changes the list, so the whole container is rebuilt before the host is told.
        reloadComments();
        listener.onRefreshed();
    }

    @Override
    protected boolean handleMessage2(Message msg) {

        // Once the base class reports the message handled, none of the cases below run; every path
        // below returns false, even when a case acted.
        if (super.handleMessage2(msg)) {
            return true;
        }
        switch (msg.what) {

            // Both compose codes are passed on as the action, matching the modes
            // createAddCommentFlow understands: 100003 resets the composer to the comment, 100004
            // edits it.
            case 100003:
                listener.onCommentSubmitted((Comment) msg.obj, 100003);
                break;

            case 100004:
                listener.onCommentSubmitted((Comment) msg.obj, 100004);
                break;

            case 200001:
                showThread();
                // showThread rebuilds the list, then the issue's count is synced from the thread
                // before the host retries.
                issue.setCommentCount(thread.getCommentCount());
                listener.onRetry();
                break;

            case 200002:
                // Enabling and disabling follow 200002 and 200003; createAddCommentFlow starts the
                // button disabled.
                actionButton.setEnabled(true);
                break;

            case 200003:
                actionButton.setEnabled(false);
                break;

            case 200006:
                listener.onLikeChanged(((Comment) msg.obj).getAuthorAvatarUrl());
                break;

            case 200007:
                listener.onOpinionPosted((Opinion) msg.obj);
                break;

            case 200008:
                // Reaches the base class's showAddView directly, since this class's own override
                // is empty.
                super.showAddView();
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Builds a new compose view on each call and overwrites the inherited compose fields, so later
     * messages, back presses and clicks act on the newest one; the view is returned without being
     * added to a parent.
     */
    public AddCommentViewFlow createAddCommentFlow(Comment comment, int mode) {

        AddCommentViewFlow addCommentView = new AddCommentViewFlow(getContext(), this);

        flipper = addCommentView.findViewById(ViewIds.flipper);

        addOpinionView = (AddOpinionView) addCommentView.findViewById(ViewIds.add_opinion);
        addOpinionView.setHandler(handler);

        this.addCommentView = (AddCommentView) addCommentView.findViewById(ViewIds.add_comment);
        this.addCommentView.setHandler(handler);
        this.addCommentView.setCommentsThread(thread);

        addCommentView.findViewById(ViewIds.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When guardUnsavedComment returns true the click stops here; otherwise
                // reloadRunnable steps the flipper back or asks the host to retry.
                if (guardUnsavedComment(reloadRunnable)) return;

                reloadRunnable.run();
            }
        });

        actionButton = (TextView) addCommentView.findViewById(ViewIds.action_button);
        actionButton.setText(getResources().getString(StringIds.action_button_text).toUpperCase());
        actionButton.setEnabled(false);

        titleView = (TextView) addCommentView.findViewById(ViewIds.title);
        titleView.setText(getResources().getString(StringIds.add_comment_title));

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Adding a comment takes priority; the opinion branch posts against the thread's
                // article id, and with neither mode the click has no effect.
                if (isAddingComment()) {
                    RawCommentsThreadView.this.addCommentView.submitComment();
                } else if (isAddingOpinion()) {
                    addOpinionView.postOpinion(thread.getArticleId());
                }
            }
        });

        // A null comment or any other mode, such as 0 from write_comment, leaves the composer
        // empty.
        if (comment != null) {
            if (mode == 100004) {
                this.addCommentView.editComment(comment);
            } else if (mode == 100003) {
                this.addCommentView.resetComment(comment);
            }
        }

        // Starts one display height below its place and slides up to translationY 0 over 350 ms
        // with acceleration; on a display 1920 px tall it moves from 1920 to 0.
        float y = DisplayUtils.getDisplaySize(getContext()).y;
        addCommentView.setTranslationY(y);
        ObjectAnimator animation = ObjectAnimator.ofFloat(addCommentView, "translationY", y, 0);
        animation.setDuration(350).setInterpolator(new AccelerateInterpolator());
        animation.start();

        return addCommentView;
    }

    @Override
    protected int getContentView() {
        return ResIdsMain.raw_comments_thread_view;
    }

    @Override
    public boolean onBackPressed() {
        // Unsaved-comment guard first, then a step back inside the flipper; false only when
        // neither applies, leaving the back press to the caller.
        if (guardUnsavedComment(reloadRunnable)) return true;

        if (flipper.getDisplayedChild() > 0) {
            showPreviousView();
            return true;
        }
        return false;
    }

    /**
     * Used by both the close button and back press: step back if the flipper is past its first
     * child, otherwise ask the host to retry.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            if (flipper.getDisplayedChild() > 0) {
                showPreviousView();
            } else {
                listener.onRetry();
            }
        }
    };

    @Override
    protected void showAddView() {
        //nu face nimic
    }

    /**
     * The compose views get the handler when createAddCommentFlow builds them.
     */
    @Override
    protected void attachHandler() {
    }

    @Override
    protected void showThread() {
        ((LinearLayout) findViewById(ViewIds.comments_layout)).setVisibility(VISIBLE);
        // Making the layout visible is paired with a full rebuild of the rows.
        reloadComments();
    }

    @Override
    public void dispose() {
        // Base teardown first, then the reload subscription is cancelled and the avatar's Glide
        // request released.
        super.dispose();
        disposables9.clear();

        GlideRequestCleaner.clearView(getContext(), avatarView);
    }

    private void reloadComments() {
        // The header is updated first, and the previous subscription is cancelled before the views
        // are cleared, so an unfinished reload cannot add rows to the new list.
        updateCountHeader();

        disposables9.clear();
        commentsContainer.removeAllViews();

        disposables9.add(Observable.create(new ObservableOnSubscribe<Pair<Integer, CommentThreadAdapter.ThreadViewHolder>>() {
            @Override
            public void subscribe(ObservableEmitter<Pair<Integer, CommentThreadAdapter.ThreadViewHolder>> emitter) {
                // at most 10 comments are shown, followed by a "load more" item
                int limit = thread.getTopLevelCount() > 10 ? 10 : thread.getTopLevelCount();

                // With no top-level comments a single holder of view type 3 is emitted at index 0;
                // bindCommentAt binds it only if getComment(0) returns a comment.
                if (limit == 0) {
                    CommentThreadAdapter.ThreadViewHolder holder = (CommentThreadAdapter.ThreadViewHolder) adapter.onCreateViewHolder(commentsContainer, 3);
                    emitter.onNext(new Pair<>(0, holder));
                    return;
                }
                // Example: 14 top-level comments give holders for indexes 0 to 9 plus a load-more
                // item at index 10, 11 rows in all; 7 give 7 rows and no load-more.
                for (int i = 0; i < limit; ++i) {
                    emitter.onNext(new Pair<>(i, newCommentHolder()));
                    // Stops creating holders once the subscription is disposed, for example by a
                    // newer reload.
                    if (emitter.isDisposed()) break;
                }
                if (thread.getTopLevelCount() > 10) {
                    CommentThreadAdapter.ThreadViewHolder loadMore = newLoadMoreHolder();
                    // Load more hands off to the host rather than extending this list.
                    loadMore.getItemView().findViewById(ViewIds.load_more).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onLoadMore();
                        }
                    });
                    emitter.onNext(new Pair<>(10, loadMore));
                }
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Pair<Integer, CommentThreadAdapter.ThreadViewHolder>>() {
                    @Override
                    public void accept(Pair<Integer, CommentThreadAdapter.ThreadViewHolder> it) {
                        // Holders were created on the computation thread; binding and adding to
                        // the container happen here on the main thread.
                        bindCommentAt(it.first, it.second);
                        commentsContainer.addView(it.second.getItemView());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors only print their stack trace; rows already added stay in place.
                        throwable.printStackTrace();
                    }
                })
        );
    }

    private CommentThreadAdapter.ThreadViewHolder createCommentAt(int pos) {

        CommentThreadAdapter.ThreadViewHolder holder = newCommentHolder();
        bindCommentAt(pos, holder);
        return holder;
    }

    private void bindCommentAt(int pos, CommentThreadAdapter.ThreadViewHolder holder) {
        Comment comment = thread.getComment(pos);
        // Positions without a comment leave the holder unbound.
        if (comment == null) return;

        // The vote color is reset to the default before each bind.
        comment.setDefaultVoteState(ColorIds.comment_vote_default);
        holder.bind(pos, comment, handler, service2);
    }

    private CommentThreadAdapter.ThreadViewHolder newCommentHolder() {
        // View type 0 gives a comment row; newLoadMoreHolder uses type 2 and the empty-thread case
        // type 3.
        return (CommentThreadAdapter.CommentViewHolder) adapter.onCreateViewHolder(commentsContainer, 0);
    }

    private CommentThreadAdapter.ThreadViewHolder newLoadMoreHolder() {
        return (CommentThreadAdapter.ThreadViewHolder) adapter.onCreateViewHolder(commentsContainer, 2);
    }

    private void updateCountHeader() {
        final int count = thread.getCommentCount();
        // A count of 0 hides both header and divider, though the text is still set; a count of 5
        // shows both with 5 in the formatted text.
        final int visibility = count > 0 ? View.VISIBLE : View.GONE;

        titleView2.setVisibility(visibility);
        divider.setVisibility(visibility);

        titleView2.setText(getResources().getString(StringIds.comments_count_format, count));
    }

    @Override
    protected void scrollToPosition(CommentThreadAdapter.VoteRequest voteUpdate) {
        // The request's position is one past the container index: position 3 rebuilds the comment
        // at index 2 and swaps it into child 2, leaving the other rows untouched.
        int index = voteUpdate.position - 1;
        CommentThreadAdapter.ThreadViewHolder holder = createCommentAt(index);
        commentsContainer.removeViewAt(index);
        commentsContainer.addView(holder.getItemView(), index);
    }

    /**
     * Callbacks through which this view hands navigation, retries and posted content to the host.
     */
    public interface ThreadActionListener {
        void onRetry();

        void onRefreshed();


        void onLoadMore();

        /**
         * action is 0 for a new comment from write_comment, or 100003 or 100004 forwarded from
         * handler messages.
         */
        void onCommentSubmitted(Comment comment, int action);

        void onOpinionPosted(Opinion opinion);

        void onLikeChanged(String url);

        void onLoginRequired();
    }
}
