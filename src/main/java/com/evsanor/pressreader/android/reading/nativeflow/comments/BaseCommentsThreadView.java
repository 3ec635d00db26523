/*
 * Hosts an article's comment thread inside a view flipper that moves between the comment list and
 * the add-comment or add-opinion panes; subclasses supply the layout and the list behaviour. load
 * asks the comment repository for the thread, and on the main thread the result builds a
 * CommentThreadAdapter wired to a shared Handler. Actions from the adapter and child views arrive
 * as Messages on that Handler, and handleMessage2 routes them to likes, deletion, reactions,
 * sharing and copying. Each network call joins one CompositeDisposable that dispose clears, and a
 * progress dialog held in a single field is shown before most calls and dismissed in their
 * callbacks. Bus events for a finished sync or a changed service swap the Service, and a finished
 * sync also reloads the thread.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments;

import io.reactivex.Completable;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.functions.Action;

import io.reactivex.functions.Consumer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.AnimationIds;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.events.ServicePair;
import com.evsanor.pressreader.android.core.share.ArticleActions;
import com.evsanor.pressreader.android.core.utils.ClipboardUtilsKt;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CommentRepository;
import com.evsanor.pressreader.android.reading.nativeflow.markers.SyncFinishedEvent;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArticleComments;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.CommentThreadAdapter;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

/**
 * This class only looks up loadingView and flipper, so subclasses must set titleView,
 * actionButton, addCommentView and addOpinionView before updateHeader or any handler message uses
 * them.
 */
public abstract class BaseCommentsThreadView extends FrameLayout {

    /**
     * Account service passed to every repository call; load, setService and the bus events replace
     * it.
     */
    protected Service service;
    protected Article issue;
    protected String targetId;
    /**
     * Null until the first fetch succeeds; methods that read the article id from it need a loaded
     * thread.
     */
    protected ArticleComments thread;
    protected CommentThreadAdapter adapter;
    /**
     * Holds every subscription, including the two bus subscriptions made in the constructor, so
     * clearing it also stops bus events.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by the app component injection in the constructor, before any load can use it.
     */
    @Inject
    CommentRepository commentsApi;
    protected View loadingView;
    protected Handler handler;
    protected ViewFlipper flipper;
    protected Animation slideInPrevious, slideOutPrevious, slideInNext, slideOutNext;
    /**
     * At most one progress dialog is tracked here; null means none has been created since the last
     * dismiss or cancel.
     */
    protected Dialog progressDialog;
    protected TextView titleView;
    protected TextView actionButton;
    protected AddCommentView addCommentView;
    protected AddOpinionView addOpinionView;

    public BaseCommentsThreadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection comes first so commentsApi is ready. getContentView runs here, before the
        // subclass constructor body, so overrides must not read subclass fields, and the layout
        // must contain the loading and flipper ids.
        AppContainer.peekInstance().getAppComponent().inject(this);
        LayoutInflater.from(context).inflate(getContentView(), this);
        loadingView = findViewById(ViewIds.loading);
        flipper = findViewById(ViewIds.flipper);
        // Bound to the constructing thread's looper; every adapter and child-view event passes
        // through handleMessage2, whose boolean result is ignored here.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                handleMessage2(msg);
                super.handleMessage(msg);
            }
        };

        slideInPrevious = AnimationUtils.loadAnimation(context, AnimationIds.slide_in_previous);
        slideOutPrevious = AnimationUtils.loadAnimation(context, AnimationIds.slide_out_previous);
        slideInNext = AnimationUtils.loadAnimation(context, AnimationIds.slide_in_next);
        slideOutNext = AnimationUtils.loadAnimation(context, AnimationIds.slide_out_next);
        // Both bus streams are observed on the main thread because their handlers touch views and
        // the thread model.
        disposables.add(RxBus.getInstance().ofType(SyncFinishedEvent.class).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSessionReady));
        disposables.add(RxBus.getInstance().ofType(ServicePair.class).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onServiceUpdate));
    }

    /**
     * Passes the fetched text to ArticleActions for sharing with an empty subject, then records a
     * comment-share event for the root article; issue must already be set by load.
     */
    private void onCommentPosted(String message) {
        ArticleActions
                .shareTextWithSubject(ScreenNavigator.findActivity(this.getContext()), "", message);
        AppContainer
                .peekInstance()
                .getPermissionsAdapter()
                .trackContentShare(AnalyticsTracker.ContentType.Comment, issue.getRootArticleId());
    }

    /**
     * Second step of the requestAction flow: closes the progress dialog, then fetches a string by
     * the comment's post id that onCommentPosted shares; a failure shows its message in a long
     * toast.
     */
    private void submitComment(Comment comment, JsonElement element){
        dismissDialog();
        disposables.add(
                commentsApi.fetchCommentId(service, thread.getArticleId(), comment.getPostId()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onCommentPosted, e -> Toast
                                .makeText(
                                        (AppContainer.peekInstance().getAppContext()).getApplicationContext(),
                                        e.getMessage(), Toast.LENGTH_LONG)
                                .show()));
    }

    /**
     * Turns the server code BookmarkLimitPerIssueExceeded into a localized message; any other
     * message is shown as it is.
     */
    private void showErrorToast(Throwable e){
        dismissDialog();
        String msg = e.getMessage();
        if (msg.equals("BookmarkLimitPerIssueExceeded"))
            msg = AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.bookmark_limit_exceeded);
        Toast.makeText(AppContainer.peekInstance().getAppContext().getApplicationContext(), msg ,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Main-thread success path of load: stores the thread, builds a new adapter on the shared
     * handler and the current service, then lets the subclass display it.
     */
    private void onThreadLoaded(ArticleComments comments) {
        loadingView.setVisibility(GONE);
        thread = comments;
        adapter = new CommentThreadAdapter(thread, handler, service);
        showThread();
    }

    /**
     * Only hides the spinner and toasts; thread and adapter keep their earlier values, which may
     * still be null.
     */
    private void onThreadLoadError(Throwable e){
        loadingView.setVisibility(GONE);
        Toast.makeText(this.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the fetched counts onto the comment carried by the request, then asks the subclass to
     * redraw it.
     */
    private void onLikesLoaded(CommentThreadAdapter.VoteRequest vote, int[] likes) {
        dismissDialog();
        vote.comment.setVotes(likes);
        scrollToPosition(vote);
    }

    /**
     * Called after a comment's vote counts change so the subclass can redraw the item for this
     * request.
     */
    protected abstract void scrollToPosition(CommentThreadAdapter.VoteRequest vote);

    private void onLikesError(Throwable e) {
        e.printStackTrace();
        dismissDialog();
    }

    /**
     * index is the position the user tapped in the five-option reaction list built in
     * handleMessage2, sent unchanged.
     */
    private Completable requestReaction(String commentID, int index) {
        return commentsApi.submitLike(service,
                thread.getArticleId(), commentID, index);
    }

    /**
     * Shows the progress dialog and loads the item for the comment's post and author account;
     * success continues in submitComment and failure in showErrorToast, and both close the dialog.
     */
    private void requestAction(Comment comment){
        showProgressDialog();
        disposables.add(commentsApi.loadItem(service,
                thread.getArticleId(), comment.getPostId(), comment
                        .getUserAccountNumber()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(n -> submitComment(comment, n),
                        e -> showErrorToast(e)));
    }

    /**
     * Shows a message dialog titled with the error string and the exception's message as its body.
     */
    private void showAlert(Exception e) {
        (AppContainer.peekInstance().getCacheProvider())
                .createMessageDialog(this.getContext(), this.getContext().getString(StringIds.error),
                        e.getMessage()).show();
    }

    /**
     * Fetches new vote counts for the request; onLikesLoaded or onLikesError closes the progress
     * dialog.
     */
    private void loadLikes(CommentThreadAdapter.VoteRequest vote) {
        showProgressDialog();
        disposables.add(requestLikes(vote).observeOn(AndroidSchedulers.mainThread())
                .subscribe(likes -> onLikesLoaded(vote, likes),
                        e -> onLikesError(e)));
    }

    /**
     * Asks the user to confirm deleting the comment; only Yes continues to onConfirmed, and No
     * just closes the dialog.
     */
    private void showConfirmDialog(CommentThreadAdapter.VoteRequest
                                           vote) {
        new AlertDialog.Builder(this.getContext(),
                StyleIds.alert_dialog).setTitle
                (StringIds.confirmation).setMessage(
                        StringIds.delete_comment_question)
                .setNegativeButton(StringIds.btn_no,
                        (dialog, which) -> dialog.dismiss()
                ).setPositiveButton(StringIds
                .btn_yes, (dialog, which) -> onConfirmed(vote, dialog,
                        which)).show();
    }

    /**
     * Copies the comment's raw text to the clipboard with an empty label and shows a copied
     * confirmation.
     */
    private void shareComment(Comment comment) {
        Context context = AppContainer.peekInstance().getAppContext();
        ClipboardUtilsKt
                .copyToClipboardWithToast(context, "", comment.getRawText(),
                        context.getString(StringIds.copied_to_clipboard));
    }

    /**
     * Reached only from onConfirmed after the delete confirmation; the reply goes to onVoteResult,
     * which removes the comment on success.
     */
    private void submitVote(CommentThreadAdapter.VoteRequest vote) {
        showProgressDialog();
        disposables.add(requestVote(vote).observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> onVoteResult(vote, o),
                        e -> onVoteError(e)));
    }

    /**
     * Sends the comment with the thread's issue and article ids; onVoteResult reads the JSON
     * reply.
     */
    private Single<JsonElement>
    requestVote
            (CommentThreadAdapter.VoteRequest vote) {
        return commentsApi.sendLike(service,
                thread.getIssueId(), thread.getArticleId(), vote.comment);
    }

    /**
     * Passes the whole request to updateVotes; onLikesLoaded stores the returned int array on the
     * comment.
     */
    private Single<int[]>
    requestLikes(CommentThreadAdapter.VoteRequest vote) {
        return commentsApi.updateVotes(service,
                thread.getArticleId(), vote);
}

    /**
     * Reads from the application's resources rather than from this view's context.
     */
    private String getLocalizedString(int id) {
        return AppContainer
                .peekInstance()
                .getAppContext()
                .getResources()
                .getString(id);
    }

    /**
     * Closes the confirmation dialog, then starts the delete request with its own progress dialog.
     */
    private void onConfirmed(CommentThreadAdapter.VoteRequest vote,
                             DialogInterface dialog, int which) {
        dialog.dismiss();
        submitVote(vote);
    }

    /**
     * Runs after the comment has left the thread and the article's count is updated, so overrides
     * see the new count.
     */
    protected abstract void onCommentRemoved(CommentThreadAdapter.VoteRequest vote);


    /**
     * Success needs a non-null reply whose object holds a boolean ok set to true; then the comment
     * leaves the thread, the article's count is copied from the thread, and the subclass
     * refreshes. For example, a reply of {"ok":false} only closes the dialog and changes nothing.
     */
    private void
    onVoteResult(CommentThreadAdapter.VoteRequest
                         vote, JsonElement result) {
        dismissDialog();
        if (result != null && result
                .getAsJsonObject()
                .get("ok")
                .getAsBoolean()) {
            thread.removeComment(vote.comment);
            issue.setCommentCount(thread.getCommentCount());
            onCommentRemoved(vote);
        }
    }

    /**
     * Logs and closes the dialog; no message reaches the user.
     */
    private void onVoteError(Throwable e) {
        e.printStackTrace();
        dismissDialog();
    }

    /**
     * After a sync, switches to the account's current service and reloads with the stored issue
     * and targetId. The existing thread gets the new service first because load replaces it only
     * once the fetch succeeds.
     */
    private void onSessionReady(
            SyncFinishedEvent
                    syncFinishedEvent) {
        service = AppContainer
                .peekInstance()
                .getAccount()
                .getCurrentService();
        if (thread != null) {
            thread.setService(service);
        }
        load(service, issue, targetId);
    }

    /**
     * If the pair's second service has the same name as the one in use, the first replaces it; in
     * every other case, a null second included, the account's current service is used. For
     * example, the pair (B, A) while A is active switches to B.
     */
    private void
    onServiceUpdate(ServicePair servicePair) {
        if (servicePair.getSecond() != null &&
                servicePair.getSecond()
                        .name.equals(service
                        .name)) {
            setService(servicePair.getFirst());
        } else {
            setService(AppContainer
                    .peekInstance()
                    .getAccount()
                    .getCurrentService());
        }
    }

    /**
     * Needs a loaded thread, since the new service is forwarded to it.
     */
    protected void setService(Service newService){
        service = newService;
        thread.setService(service);
    }

    /**
     * Stores the arguments so onSessionReady can reload with them, lets the subclass give child
     * views the handler, then fetches the thread; results arrive on the main thread in
     * onThreadLoaded or onThreadLoadError.
     */
    public void load(Service service, Article issue, String targetId) {
        this.service = service;
        this.issue = issue;
        this.targetId = targetId;
        attachHandler();
        disposables.add(commentsApi.fetchComment(service, issue)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onThreadLoaded, this::onThreadLoadError));
    }

    /**
     * Moves the flipper one child forward with the forward animations, then relabels the header
     * from the new child; opinions load only when that child is the opinion pane.
     */
    protected void showAddView() {
        flipper.setInAnimation(slideInNext);
        flipper.setOutAnimation(slideOutNext);
        flipper.showNext();
        updateHeader();
        if (isAddingOpinion()) {
            addOpinionView.loadOpinions();
        }
    }

    /**
     * Mirror of showAddView with the backward animations and no loading.
     */
    protected void showPreviousView() {
        flipper.setInAnimation(slideInPrevious);
        flipper.setOutAnimation(slideOutPrevious);
        flipper.showPrevious();
        updateHeader();
    }

    /**
     * Picks labels from the flipper's current child. In an editor, the post button is enabled only
     * while that editor has text; on the list it reads add comment and is always enabled. The
     * count title is skipped until a thread is loaded.
     */
    protected void updateHeader() {
        Resources r = AppContainer.peekInstance().getAppContext().getResources();
        if (isAddingComment()) {
            titleView.setText(StringIds.add_comment);
            actionButton.setText(r.getString(StringIds.post).toUpperCase());
            actionButton.setEnabled(addCommentView.hasText());
        } else if (isAddingOpinion()) {
            titleView.setText(StringIds.add_opinion);
            actionButton.setText(r.getString(StringIds.post_opinion).toUpperCase());
            actionButton.setEnabled(addOpinionView.hasText());
        } else {
            if (thread != null) {
                titleView.setText(r.getString(StringIds.comments_count,
                        thread.getCommentCount()));
            }
            actionButton.setText(r.getString(StringIds.add_comment).toUpperCase());
            actionButton.setEnabled(true);
        }
    }

    /**
     * Returns true when a discard dialog was shown, in which case action runs later and only on
     * Yes; false means nothing was pending and the caller should act itself.
     */
    public boolean guardUnsavedComment(final Runnable action) {
        if (flipper.getCurrentView() instanceof AddCommentView
                && ((AddCommentView) flipper.getCurrentView()).hasUnsavedChanges()) {
            new AlertDialog.Builder(getContext(), StyleIds.alert_dialog)
                    .setTitle(StringIds.confirmation)
                    .setMessage(StringIds.discard_comment_question)
                    .setNegativeButton(StringIds.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(StringIds.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            action.run();
                        }
                    }).show();
            return true;
        }
        return false;
    }

    /**
     * clear disposes the subscriptions but keeps the container usable, so a later load can add new
     * ones; the bus subscriptions are not restored.
     */
    public void dispose() {
        if (adapter != null)
            adapter.detachHandler();
        disposables.clear();
    }

    public abstract boolean onBackPressed();

    protected abstract void attachHandler();

    protected abstract void showThread();

    /**
     * Always drops the reference, even when the dialog is already hidden, so the next
     * showProgressDialog creates a new one.
     */
    protected void dismissDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    protected abstract int getContentView();

    // Returns true when the message was fully handled here
    protected boolean handleMessage2(Message msg) {
        // Codes that return true stop the subclass's own switch; 500001, 100009 and 100006 act
        // here yet return false, so a subclass also sees them.
        switch (msg.what) {
            case 200004:
                showProgressDialog();
                return true;
            case 200005:
                dismissDialog();
                return true;
            case 500001:
                Exception e = (Exception) msg.obj;
                showAlert(e);
                break;
            case 100001:
                loadLikes((CommentThreadAdapter.VoteRequest) msg.obj);
                return true;
            case 100002:
                showConfirmDialog((CommentThreadAdapter.VoteRequest) msg.obj);
                return true;
            case 100008:
                shareComment((Comment) msg.obj);
                return true;
            case 100009:
                // Shows a five-option reaction list; the tapped index goes straight to
                // requestReaction, success does nothing and a failure toasts its message.
                Comment voteComment = (Comment) msg.obj;
                AlertDialog.Builder builder = new AlertDialog.Builder(this
                        .getContext());
                builder.setTitle(StringIds
                        .reaction_title)
                        .setItems(new CharSequence[]{
                                        this.getLocalizedString
                                                (StringIds
                                                        .reaction_option_one),
                                        this.getLocalizedString
                                                (StringIds
                                                        .reaction_option_two),
                                        this.getLocalizedString
                                                (StringIds
                                                        .reaction_option_three),
                                        this.getLocalizedString
                                                (StringIds
                                                        .reaction_option_four),
                                        this.getLocalizedString
                                                (StringIds
                                                        .reaction_option_five)},
                                new DialogInterface
                                        .OnClickListener() {
                                    public void onClick(
                                            DialogInterface
                                                    dialog,
                                            int which) {
                                        dialog.dismiss();
                                        disposables
                                                .add(requestReaction
                                                        (voteComment
                                                                .getPostId(),
                                                                which)
                                                        .observeOn
                                                                (AndroidSchedulers
                                                                .mainThread())
                                                        .subscribe(new Action() {
                                                            // Nothing to update once the reaction is accepted.
                                                            public void run() {
                                                            }
                                                        }, new Consumer<Throwable>() {
                                                            public void accept(Throwable e) {
                                                                Toast.makeText(BaseCommentsThreadView.this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                                            }
                                                        }));
                                    }
                                }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case 100005:
                this.requestAction((Comment) msg.obj);
                return true;
            case 100006:
                // Puts the chosen opinion into the comment editor and steps the flipper back to
                // it.
                addCommentView.setOpinion((Opinion) msg.obj);
                showPreviousView();
                break;
        }
        return false;
    }

    /**
     * Posted to the handler, so the dialog is created on its looper whatever thread calls this. A
     * dialog that is still showing is reused, so repeated calls do not stack dialogs, and
     * cancelling clears the field so the next call creates a new one.
     */
    protected void showProgressDialog() {
        handler.post(new Runnable() {
            public void run() {
                if ((progressDialog == null || !progressDialog.isShowing())) {
                    progressDialog = (AppContainer.peekInstance().getCacheProvider())
                            .createProgressDialog(BaseCommentsThreadView.this.getContext(), "",
                                    AppContainer
                                            .peekInstance()
                                            .getAppContext()
                                            .getResources()
                                            .getString(StringIds.loading),
                                    true, true, null);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            progressDialog = null;
                        }
                    });

                }
            }
        });
    }

    protected boolean isAddingComment() {
        return flipper.getCurrentView() instanceof AddCommentView;
    }

    protected boolean isAddingOpinion() {
        return flipper.getCurrentView() instanceof AddOpinionView;
    }
}
