/*
 * Stores user actions made offline as typed rows through OfflineActionDbAdapter and replays them
 * to the server when connectivity returns. The static helpers register each action's endpoint with
 * the permissions adapter before inserting or updating a row, and they rebuild rows into action
 * objects by type code. An instance subscribes to the network monitor when it is constructed. Each
 * debounced online signal starts one pass that reads pending rows per type, issues the matching
 * API calls and removes the rows, then may upload or publish a saved post draft. Request
 * subscriptions build up in one CompositeDisposable shared by the pass and the connection
 * listener.
 */
package com.evsanor.pressreader.android.reading.nativeflow.sync;

import io.reactivex.schedulers.Schedulers;

import android.database.Cursor;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.CollectionApi;
import com.evsanor.pressreader.android.core.net.CommentApi;
import com.evsanor.pressreader.android.core.net.VoteApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.article.model.ArticleDraft;
import com.evsanor.pressreader.android.reading.nativeflow.cache.PostDraftStore;
import com.evsanor.pressreader.android.reading.nativeflow.markers.SyncFinishedEvent;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArticleComments;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.offline.OfflineActionDbAdapter;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.AddArticleToCollectionAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.CommentReportAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.CreateCollectionAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.DeleteCollectionAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.DeleteCommentAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.EditCollectionAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.OfflineAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.PostCommentAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.VoteArticleAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.VoteCommentAction;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Track connection state and perform synchronization of local items with the server
 */
public class SyncManager {

    /**
     * Holds the connection listener and every request subscription started by sync passes and
     * draft syncs.
     */
    private CompositeDisposable subscriptions;
    /**
     * True while the synchronous part of a pass runs, so a signal that arrives meanwhile returns
     * at the guard; volatile so the flag is seen across threads.
     */
    private volatile boolean syncing;

    private final PostDraftStore repository;

    public SyncManager(PostDraftStore repository) {
        this.repository = repository;
        this.subscriptions = new CompositeDisposable();
        // Signals move to the computation scheduler, so the pass and its blocking calls run off
        // the emitting thread. Debounce delivers a state only after five quiet seconds: online at
        // 0 s, offline at 2 s and online at 4 s yield a single call with true at 9 s.
        this.subscriptions.add(NetworkMonitor.getConnectionSubject()
            .observeOn(Schedulers.computation())
            .debounce(5L, TimeUnit.SECONDS)
            .subscribe(this::onConnectionChanged));
    }

    /**
     * Registers the action's endpoint with the given service in the permissions adapter, then
     * inserts the row and returns the adapter's result.
     */
    public static long enqueueAction(Service service, OfflineAction action) {
        AppContainer.peekInstance().getPermissionsAdapter().trackService(action.getEndpoint(), service);
        return OfflineActionDbAdapter.insertAction(service, action);
    }

    private void performSync(boolean hasChanges, Service service, ArticleDraft draft) {
        // With hasChanges the draft goes to the repository's uploadDraft, otherwise to
        // publishDraft, and the subscription is kept in subscriptions.
        subscriptions.add((hasChanges ? repository.uploadDraft(service, draft) : repository.publishDraft(service, draft)).subscribe());
    }

    /**
     * Runs only when online, with a service, and with no pass already in progress. The step order
     * matters: collections are created before add-to-collection so that offline collection ids can
     * be mapped to server ids. Each type's rows are deleted from the store once its loop ends,
     * except pending comments, whose rows are deleted once their requests succeed.
     */
    private void onConnectionChanged(Boolean online) {
        // The service is read once here and reused by the API calls and deletes below; getPending
        // reads the current service again for each query.
        final Service service = AppContainer.peekInstance().getAccount().getCurrentService();
        if (!online || service == null || syncing) {
            return;
        }

        syncing = true;

        // vote articles
        for (OfflineAction item : getPending(0)) {
            // Article votes (type 0) use each row's own service, not the one read above, and their
            // errors are only printed.
            subscriptions.add(VoteApi.vote(item.getService(), item.getItemId(), ((VoteArticleAction) item).getVote()).toObservable().subscribe(v -> {}, Throwable::printStackTrace));
        }
        OfflineActionDbAdapter.deleteActionsByType(service, 0);

        // post comments
        List<OfflineAction> postActions = getPending(4);
        if (postActions.size() > 0) {

            List unsentRequests = new ArrayList<>();
            final List<PostCommentAction> unsentComments = new ArrayList<>();
            final List<PostCommentAction> offlineComments = new ArrayList<>();

            for (OfflineAction action : postActions) {
                PostCommentAction item = (PostCommentAction) action;
                // Replies flagged as offline comments wait for their parent's server id. Every
                // other comment is sent now, with its request and its action added at matching
                // positions so that results can be paired by index.
                if (!item.isOfflineComment()) {
                    unsentRequests.add(CommentApi.postComment(service,
                            item.getMethod(),
                            item.getIssueId(),
                            item.getParentCommentId(),
                            item.getArticleId(),
                            item.getSubject(),
                            item.getText(),
                            item.getOpinionText(),
                            item.getOpinionId(),
                            item.getAttachments()));
                    unsentComments.add(item);
                } else {
                    offlineComments.add(item);
                }
            }

            // zip waits for all requests and passes their results in request order. If any request
            // fails, the error consumer only prints, and the type 4 rows stay stored for a later
            // pass.
            subscriptions.add(Single.zip(unsentRequests, new Function<Object[], Map<Long, String>>() {
                @Override
                public Map<Long, String> apply(Object[] args) {
                    Map<Long, String> commentsMap = new HashMap<>();
                    // Each sent comment is looked up in the result of its own request and matched
                    // by its text, so two comments with identical text resolve to the same post.
                    for (int i = 0; i < unsentComments.size(); i++) {
                        PostCommentAction comment = unsentComments.get(i);
                        ArticleComments articleComments = (ArticleComments) args[i];
                        Comment c = articleComments.findRecentComment(comment.getText());
                        if (c != null) {
                            commentsMap.put(comment.getActionId(), c.getPostId());
                        }
                    }
                    // With no waiting replies the pass is reported finished here; otherwise an
                    // event is posted after each reply succeeds, so two replies give two events.
                    if (offlineComments.size() == 0) {
                        RxBus.getInstance().post(new SyncFinishedEvent());
                    }
                    return commentsMap;
                }
            }).subscribe(new Consumer<Map<Long, String>>() {
                @Override
                public void accept(Map<Long, String> v) {
                    OfflineActionDbAdapter.deleteActionsByType(service, 4);
                    // replies to comments written offline are posted once their parent has a server id
                    for (PostCommentAction comment : offlineComments) {
                        // The map is keyed by the action id of each sent comment, so a reply
                        // matches when its offline parent id equals that action id, and the
                        // looked-up post id becomes its parent.
                        if (v.containsKey(comment.getOfflineParentCommentId())) {
                            subscriptions.add(CommentApi.postComment(service,
                                    comment.getMethod(),
                                    comment.getIssueId(),
                                    v.get(comment.getOfflineParentCommentId()),
                                    comment.getArticleId(),
                                    comment.getSubject(),
                                    comment.getText(),
                                    comment.getOpinionText(),
                                    comment.getOpinionId(),
                                    comment.getAttachments())
                                    .subscribe(new Consumer<ArticleComments>() {
                                        @Override
                                        public void accept(ArticleComments articleComments) {
                                            RxBus.getInstance().post(new SyncFinishedEvent());
                                        }
                                    }));
                        }
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                }
            }));
        }

        // create collections
        List<OfflineAction> createActions = getPending(8);
        // Maps a create action's id, as text, to the id field of the server's response, because
        // add-to-collection rows refer to new collections by that action id. For example, action
        // 12 answered with id c9 gives "12" -> "c9".
        Map<String, String> collectionsMap = new HashMap<>();
        final List<String> offlineCollectionIds = new ArrayList<>();
        for (OfflineAction action : createActions) {
            CreateCollectionAction item = (CreateCollectionAction) action;
            try {
                // blockingGet holds the computation thread until the server answers, so every
                // create has finished, or failed and been printed, before the map is read below; a
                // failed create adds no entry.
                JsonElement createResponse = CollectionApi.createCollection(service, item.getTitle(), item.isPublic()).blockingGet();
                collectionsMap.put(String.valueOf(item.getActionId()), JsonHelper.getString(createResponse.getAsJsonObject(), "id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        OfflineActionDbAdapter.deleteActionsByType(service, 8);

        // edit collections
        List<OfflineAction> editActions = getPending(7);
        for (OfflineAction action : editActions) {
            EditCollectionAction item = (EditCollectionAction) action;
            subscriptions.add(CollectionApi.updateCollection(service, item.getItemId(), item.getTitle(), item.isPublic()).subscribe());
        }
        OfflineActionDbAdapter.deleteActionsByType(service, 7);

        // add to collections
        List<OfflineAction> addActions = getPending(5);
        for (OfflineAction action : addActions) {
            AddArticleToCollectionAction item = (AddArticleToCollectionAction) action;
            // Starts from the row's server collection ids, and each offline id found in
            // collectionsMap adds its server id, while offline ids with no entry are left out.
            // With offline list ["12"] and the map above, "c9" joins the set.
            Set<String> collections = new HashSet<>(item.getCollections());
            for (String id : item.getOfflineCollections()) {
                if (collectionsMap.containsKey(id)) {
                    collections.add(collectionsMap.get(id));
                }
            }
            // The whole set is sent for the article, with duplicate ids already merged by the set.
            subscriptions.add(CollectionApi.setArticleCollections(service, item.getItemId(), collections).subscribe());
        }
        OfflineActionDbAdapter.deleteActionsByType(service, 5);

        // delete collections
        List<OfflineAction> deleteActions = getPending(6);
        for (OfflineAction action : deleteActions) {
            DeleteCollectionAction item = (DeleteCollectionAction) action;
            subscriptions.add(CollectionApi.deleteCollection(service, item.getItemId()).subscribe());
        }
        OfflineActionDbAdapter.deleteActionsByType(service, 6);

        // vote comments
        for (OfflineAction action : getPending(1)) {
            VoteCommentAction item = (VoteCommentAction) action;
            subscriptions.add(CommentApi.voteForPost(service, item.getIssueId(), item.getItemId(), item.getVote()).subscribe());
        }
        OfflineActionDbAdapter.deleteActionsByType(service, 1);

        // report comments
        for (OfflineAction action : getPending(2)) {
            CommentReportAction item = (CommentReportAction) action;
            subscriptions.add(CommentApi.reportAbuse(service, item.getArticleId(), item.getItemId(), item.getReport()).subscribe());
        }
        OfflineActionDbAdapter.deleteActionsByType(service, 2);

        // delete comments
        for (OfflineAction action : getPending(3)) {
            DeleteCommentAction item = (DeleteCommentAction) action;
            subscriptions.add(CommentApi.deleteComment(service, item.getIssueId(), item.getArticleId(), item.getItemId()).subscribe());
        }
        OfflineActionDbAdapter.deleteActionsByType(service, 3);

        // Both flags come from the user provider, and either one being set causes the stored draft
        // to be read and synced.
        boolean uploadDraft = AppContainer.peekInstance().getUserProvider().isSaveOfflinePostDraft();
        boolean hasChanges = AppContainer.peekInstance().getUserProvider().isPostOfflinePost();
        if (uploadDraft || hasChanges) {
            // hasChanges is captured before the flag is cleared on the next line, so clearing it
            // does not change which repository call runs when the draft arrives.
            subscriptions.add(repository.readDraft().subscribe(draft -> performSync(hasChanges, service, draft)));
            AppContainer.peekInstance().getUserProvider().setPostOfflinePost(false);
        }

        // Cleared once the loops return, while requests they subscribed may still be in flight;
        // only the blocking collection creates are complete at this point.
        syncing = false;
    }

    private List<OfflineAction> getPending(int type) {
        // Queries with the account's current service at the time of each call.
        return loadPending(AppContainer.peekInstance().getAccount().getCurrentService(), type);
    }

    /**
     * Builds one action per row with fromCursor for the given type and closes the cursor after
     * reading; a null cursor yields an empty list.
     */
    public static List<OfflineAction> loadPending(Service service, int type) {
        Cursor cursor = OfflineActionDbAdapter.queryActionsByType(service, type);
        List<OfflineAction> pending = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                pending.add(fromCursor(type, cursor));
            }
            cursor.close();
        }
        return pending;
    }

    /**
     * Looks up the stored row for the given action and rebuilds it using the action's own type. It
     * returns null when the cursor is null or has no rows, and it reads only the first row.
     */
    public static OfflineAction loadItem(OfflineAction o, Service service) {
        Cursor cursor = OfflineActionDbAdapter.queryAction(service, o);
        OfflineAction item = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = fromCursor(o.getType(), cursor);
            }
            cursor.close();
        }
        return item;
    }

    // type codes: 1 vote comment, 2 report comment, 3 delete comment, 4 post comment,
    // 5 add to collection, 6 delete collection, 7 edit collection, 8 create collection, otherwise vote article
    public static OfflineAction fromCursor(int type, Cursor cursor) {
        switch (type) {
            case 1:
                return new VoteCommentAction(cursor);
            case 2:
                return new CommentReportAction(cursor);
            case 3:
                return new DeleteCommentAction(cursor);
            case 4:
                return new PostCommentAction(cursor);
            case 5:
                return new AddArticleToCollectionAction(cursor);
            case 6:
                return new DeleteCollectionAction(cursor);
            case 7:
                return new EditCollectionAction(cursor);
            case 8:
                return new CreateCollectionAction(cursor);
            // Type 0, which the pass uses for article votes, reaches this branch, as does any code
            // outside 1 to 8.
            default:
                return new VoteArticleAction(cursor);
        }
    }

    /**
     * Registers the endpoint with the service as enqueueAction does, then updates the row with the
     * given id and returns the adapter's result.
     */
    public static long updateAction(Service service, OfflineAction o, long rowId) {
        AppContainer.peekInstance().getPermissionsAdapter().trackService(o.getEndpoint(), service);
        return OfflineActionDbAdapter.updateAction(service, o, rowId);
    }

    /**
     * Registers the endpoint, then passes the action and row id to updateActionData and returns
     * its result.
     */
    public static long deleteAction(Service service, OfflineAction o, long rowId) {
        AppContainer.peekInstance().getPermissionsAdapter().trackService(o.getEndpoint(), service);
        return OfflineActionDbAdapter.updateActionData(service, o, rowId);
    }
}
