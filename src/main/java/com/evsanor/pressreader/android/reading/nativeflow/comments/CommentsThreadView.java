/*
 * Concrete comment-thread screen: it places a header, a RecyclerView list and the comment and
 * opinion editors inside the base flipper, and reports outcomes to a CommentsListener. The action
 * button posts from whichever editor is showing or opens a new comment. The back control steps the
 * flipper back or asks the listener to dismiss, first asking whether to discard an unsaved
 * comment. loadThread fetches the thread and then opens the editor on a given comment, and
 * handleMessage2 adds list-specific codes on top of the base ones. setListener must come before
 * user interaction since the listener is called directly, and detaching drops it and disposes
 * every subscription.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.net.VoteApi;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArticleComments;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.CommentThreadAdapter;
import com.evsanor.pressreader.android.view.RecyclerViewEx;
import com.evsanor.pressreader.android.view.SafeRecyclerAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class CommentsThreadView extends BaseCommentsThreadView {
    private final View headerView;
    private final RecyclerViewEx recyclerView;
    private View noCommentsView;
    /**
     * Set through setListener and cleared in onDetachedFromWindow.
     */
    private CommentsListener listener;
    /**
     * Shared by the back control and onBackPressed: off the list it steps back one child and hides
     * the keyboard if that lands on the list; on the list it asks the listener to dismiss the
     * screen.
     */
    private Runnable backAction = new Runnable() {
        @Override
        public void run() {
            if (flipper.getDisplayedChild() > 0) {
                showPreviousView();
                if (isListShowing()) {
                    InputMethodManager mgr = (InputMethodManager) AppContainer
                            .peekInstance()
                            .getAppContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
            } else {
                listener.dismiss();
            }
        }
    };

    public CommentsThreadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The base constructor has already inflated the layout, so these lookups find its
        // children.
        headerView = findViewById(ViewIds.header);
        recyclerView = findViewById(ViewIds.comments_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Fills the base class's view fields; updateHeader at the end of this constructor relies
        // on them.
        titleView = (TextView) findViewById(ViewIds.title);
        addCommentView = (AddCommentView) findViewById(ViewIds.add_comment_view);
        addOpinionView = (AddOpinionView) findViewById(ViewIds.add_opinion_view);

        actionButton = (TextView) findViewById(ViewIds.action_button);
        // Routes by the flipper's current child: post a comment, post an opinion for the thread's
        // article, or open a new comment from the list.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAddingComment()) {
                    addCommentView.submitComment();
                } else if (isAddingOpinion()) {
                    addOpinionView.postOpinion(thread.getArticleId());
                } else {
                    openAddComment();
                }
            }
        });

        // The view with the back button id serves as the back control and checks for unsaved text
        // before running backAction.
        noCommentsView = findViewById(ViewIds.back_button);
        noCommentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When guardUnsavedComment returns true, backAction runs only from its Yes button.
                if (!guardUnsavedComment(backAction)) {
                    backAction.run();
                }
            }
        });
        // No thread is loaded yet, so on the list the count title stays unset until one arrives.
        updateHeader();
    }

    private boolean isListShowing() {
        return flipper.getDisplayedChild() == 0;
    }

    /**
     * Same steps as the base success path, then gives commentToEdit to the editor and moves the
     * flipper forward.
     */
    private void onThreadReady(Comment commentToEdit, ArticleComments thread) {
        loadingView.setVisibility(GONE);
        this.thread = thread;
        adapter = new CommentThreadAdapter(this.thread, handler, service);
        showThread();
        editComment(commentToEdit);
    }

    private void onThreadError(Throwable e) {
        loadingView.setVisibility(GONE);
        Toast.makeText(this.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Without article access the listener handles login and the flipper stays where it is;
     * otherwise the editor is cleared and shown.
     */
    private void openAddComment() {
        if (!ArticleUtils.canAccessArticles(service)) {
            listener.onLoginRequired();
        } else {
            addCommentView.clearComment();
            showAddView();
        }
    }

    private void editComment(Comment commentToEdit) {
        addCommentView.resetComment(commentToEdit);
        showAddView();
    }

    private void replyToComment(Comment commentToReplyOn) {
        addCommentView.editComment(commentToReplyOn);
        showAddView();
    }

    /**
     * Votes on the thread itself with the tapped id using the account's current service rather
     * than the stored one; the counts are stored on the thread and only list item 0 is redrawn.
     */
    private void refreshLikes(int likeId) {
        showProgressDialog();
        disposables.add(VoteApi.vote(AppContainer.peekInstance().getAccount().getCurrentService(), thread.getArticleId(), likeId)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<int[]>() {
                    @Override
                    public void accept(int[] likes) {
                        dismissDialog();
                        thread.setVotes(likes);
                        SafeRecyclerAdapter.notifyItemSafely(recyclerView.getAdapter(), 0);
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        e.printStackTrace();
                        dismissDialog();
                    }
                }));
    }

    @Override
    protected void scrollToPosition(CommentThreadAdapter.VoteRequest vote) {
        // Redraws only the item at vote.position; the list is not scrolled.
        SafeRecyclerAdapter.notifyItemSafely(recyclerView.getAdapter(), vote.position);
    }

    @Override
    protected void attachHandler() {
        addCommentView.setHandler(handler);
        addOpinionView.setHandler(handler);
    }

    /**
     * Refreshes the whole list, reports the issue whose count the base class has just set, then
     * refreshes the title.
     */
    @Override
    protected void onCommentRemoved(CommentThreadAdapter.VoteRequest vote) {
        recyclerView.getAdapter().notifyDataSetChanged();
        listener.onCommentsCountChanged(issue);
        updateHeader();
    }

    /**
     * With no top-level comments the editor opens at once and the back control is hidden. The list
     * scrolls to targetId's index plus one; for example, index 2 scrolls to position 3.
     */
    @Override
    protected void showThread() {
        addCommentView.setCommentsThread(this.thread);
        if (this.thread.getTopLevelCount() == 0) {
            openAddComment();
            noCommentsView.setVisibility(GONE);
        }
        updateHeader();
        recyclerView.setVisibility(VISIBLE);
        recyclerView.setAdapter(this.adapter);
        recyclerView.scrollToPosition(this.thread.indexOfComment(targetId) + 1);
    }

    @Override
    protected int getContentView() {
        return ResIdsMain.comments_thread_view;
    }

    /**
     * Returns true when the press was consumed. Off the list it steps back and keeps the press
     * unless it landed on the list of a missing or empty thread; for example, stepping back to the
     * list of a thread with zero comments returns false, so the caller handles back as well.
     */
    @Override
    public boolean onBackPressed() {
        if (guardUnsavedComment(backAction)) {
            return true;
        }

        if (flipper.getDisplayedChild() > 0) {
            showPreviousView();
            return flipper.getDisplayedChild() != 0 || (this.thread != null && this.thread.getCommentCount() != 0);
        }
        return false;
    }

    /**
     * Runs the base handling first and only checks codes the base did not fully handle; this
     * override always returns false.
     */
    @Override
    protected boolean handleMessage2(Message msg) {
        if (super.handleMessage2(msg))
            return true;

        switch (msg.what) {
            case 100000:
                refreshLikes(msg.arg1);
                break;
            case 100003:
                editComment((Comment) msg.obj);
                break;
            case 100004:
                replyToComment((Comment) msg.obj);
                break;
            // Restores the back control, returns to the list, refreshes it, and copies the
            // thread's count to the issue before notifying the listener.
            case 200001:
                noCommentsView.setVisibility(View.VISIBLE);
                showPreviousView();
                recyclerView.getAdapter().notifyDataSetChanged();
                issue.setCommentCount(thread.getCommentCount());
                listener.onCommentsCountChanged(issue);
                break;
            // These two codes enable and disable the action button from child-view messages.
            case 200002:
                actionButton.setEnabled(true);
                break;
            case 200003:
                actionButton.setEnabled(false);
                break;
            case 200008:
                showAddView();
                break;
            case 200006:
                listener.onLocationSelected((String) msg.obj);
                break;
            case 200007:
                listener.onOpinionSelected((Opinion) msg.obj);
                break;
        }
        return false;
    }

    /**
     * Like load, but leaves targetId unchanged, and success goes to onThreadReady so the editor
     * opens on commentToEdit.
     */
    public void loadThread(Service service, Article issue, final Comment commentToEdit) {
        this.service = service;
        this.issue = issue;
        attachHandler();
        disposables.add(commentsApi.fetchComment(service, issue)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArticleComments>() {
                               @Override
                               public void accept(ArticleComments comments) {
                                   onThreadReady(commentToEdit, comments);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) {
                                onThreadError(e);
                            }
                        }));
    }

    /**
     * Drops the listener and disposes every subscription, the base class's bus subscriptions
     * included, before the normal detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        listener = null;
        dispose();
        super.onDetachedFromWindow();
    }

    public void attachImage(Uri uri) {
        addCommentView.loadImage(uri);
    }

    public void setListener(CommentsListener listener) {
        this.listener = listener;
    }

    public interface CommentsListener {
        void dismiss();

        void onLoginRequired();

        void onOpinionSelected(Opinion opinion);

        void onLocationSelected(String jsonLocation);

        void onCommentsCountChanged(Article article);
    }

    /**
     * The adapter must exist, just as the thread must for the base call, so this works only after
     * a thread has loaded.
     */
    @Override
    protected void setService(Service newService) {
        super.setService(newService);
        adapter.setService(newService);
    }
}
