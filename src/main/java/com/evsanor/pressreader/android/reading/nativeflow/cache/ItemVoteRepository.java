/*
 * Records a user's vote on an article. Online, and when the app is not in offline mode, the vote
 * goes through VoteApi. Otherwise a VoteArticleAction is stored with SyncManager, the article's
 * span values are updated locally, and an ArticleVotes event is posted on RxBus. The code compares
 * getSpanX with the vote and passes getSpanY and getSpanZ through as the like and hate counts.
 */
package com.evsanor.pressreader.android.reading.nativeflow.cache;

import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.net.VoteApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.markers.ArticleVotes;
import com.evsanor.pressreader.android.reading.nativeflow.sync.SyncManager;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.VoteArticleAction;

import io.reactivex.Completable;

public class ItemVoteRepository {

    public Completable voteOnItem(Article article, int vote, Service service) {
        // Both a network connection and app mode are checked; the online call uses the account's
        // current service, not the service argument.
        if (NetworkMonitor.isNetworkConnected() && !AppContainer.peekInstance().getCoreServices().getAppMode().isOfflineMode()) {
            return VoteApi.voteAndNotify(article, vote, AppContainer.peekInstance().getAccount().getCurrentService());
        } else if (article.getSpanX() != vote) {
            return Completable.fromAction(() -> {
                //check if vote action for current article exists in storage
                VoteArticleAction tempAction = new VoteArticleAction(article.getRootArticleId(), vote);
                // At most one stored vote action is kept for each match: an existing one is
                // updated, otherwise a new one is queued.
                VoteArticleAction action = (VoteArticleAction) SyncManager.loadItem(tempAction, service);

                if (action == null) {
                    SyncManager.enqueueAction(service, tempAction);
                } else {
                    SyncManager.updateAction(service, tempAction, action.getActionId());
                }

                //undo the previous vote, then count the new one
                int likes = article.getSpanY();
                int hates = article.getSpanZ();

                // Example: spanX 1, 5 likes, 2 hates, no pending action, new vote -1 gives 4 likes
                // and 3 hates. A pending action's vote, if present, is undone instead of spanX,
                // and any value other than 1 counts against hates.
                if (action != null) {
                    if (action.getVote() == 1) {
                        likes--;
                    } else {
                        hates--;
                    }
                } else if (article.getSpanX() != 0) {
                    if (article.getSpanX() == 1) {
                        likes--;
                    } else {
                        hates--;
                    }
                }

                if (vote == 1) {
                    likes++;
                } else {
                    hates++;
                }

                // The article is updated before the event is posted, so listeners receive {vote,
                // likes, hates} matching its new state.
                article.setSpan(vote, likes, hates);
                int[] iv = new int[3];
                iv[0] = article.getSpanX();
                iv[1] = article.getSpanY();
                iv[2] = article.getSpanZ();
                RxBus.getInstance().post(new ArticleVotes(article.getRootArticleId(), iv));
            });
        } else {
            // Repeating the current vote offline completes without any change.
            return Completable.fromAction(() -> {
            });
        }
    }
}
