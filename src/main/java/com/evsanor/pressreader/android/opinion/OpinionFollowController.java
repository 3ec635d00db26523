/*
 * Toggles whether the signed-in user follows an opinion, through two separate paths.
 * onFollowClicked sends signed-out or device-account users to sign-in and otherwise calls
 * toggleFollow. toggleFollow records in-flight requests by opinion id in pendingIds and posts a
 * FollowEvent on the RxBus when a request starts and again when it ends, so views can call
 * isPending and redraw. The static bindFollowButton wires one view holder's row and follow button
 * straight to the API call, showing a spinner and rebinding the holder on success, without
 * touching pendingIds or the bus.
 */
package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.view.View;

import com.evsanor.pressreader.android.core.net.OpinionApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

import androidx.core.view.ViewCompat;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.HashSet;

public class OpinionFollowController {
    /**
     * Ids of opinions with a follow request in flight; an id is added before the request and
     * removed on success or error.
     */
    private final HashSet<Long> pendingIds = new HashSet<>();

    public static class FollowEvent {
        public final Opinion opinion;

        public FollowEvent(Opinion opinion) {
            this.opinion = opinion;
        }
    }

    public interface FollowListener {
        void onOpinionClicked(Opinion opinion);
        void onFollowUpdated();
    }

    /**
     * Subclasses can return true to have toggleFollow adjust visibleFollowerCount locally after
     * each successful request.
     */
    protected boolean isVisibleFollowerCountEnabled() {
        return false;
    }

    private Single<Opinion> toggleFollow(final Opinion opinion) {
        // A second tap while a request runs returns the opinion unchanged and sends no request.
        if (isPending(opinion)) {
            return Single.just(opinion);
        }

        pendingIds.add(opinion.opinionId);

        // Posted after the id is added, so listeners calling isPending on this event see true.
        RxBus.getInstance().post(new FollowEvent(opinion));

        // The request asks for the opposite of the current followed flag.
        return OpinionApi
                .setFollowed(opinion, !opinion.followedByCurrentUser)
                .map(new Function<Opinion, Opinion>() {
                    @Override
                    public Opinion apply(Opinion opinion) {
                        if (isVisibleFollowerCountEnabled()) {
                            // One up when the returned opinion is now followed, one down
                            // otherwise; 4 becomes 5 after a follow.
                            opinion.visibleFollowerCount += opinion.followedByCurrentUser ? 1 : -1;
                        }
                        return opinion;
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        // The id is cleared before the event is posted so listeners see the
                        // request as finished; the event carries the opinion passed in, not a
                        // server result.
                        pendingIds.remove(opinion.opinionId);
                        RxBus.getInstance().post(new FollowEvent(opinion));
                    }
                })
                .doOnSuccess(new Consumer<Opinion>() {
                    @Override
                    public void accept(Opinion result) {
                        // Same order on success: clear the id, then post.
                        pendingIds.remove(opinion.opinionId);
                        RxBus.getInstance().post(new FollowEvent(opinion));
                    }
                });
    }

    /**
     * Works without a controller instance; if the holder also has a followListener, its bind call
     * replaces this follow-button listener with one that goes through onFollowClicked.
     */
    public static void bindFollowButton(final OpinionViewHolder holder, final FollowListener listener) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOpinionClicked(holder.opinion);
                }
            }
        });

        holder.followButton.setOnClickListener(new View.OnClickListener() {

            // Clears the transient-state flag and the spinner; both the success and error paths
            // call it so the row does not stay loading.
            private void resetFollowState() {
                ViewCompat.setHasTransientState(holder.itemView, false);
                holder.followButton.setLoading(false);
            }

            private void onFollowSuccess(Opinion opinion) {
                resetFollowState();
                // The holder may have been rebound to another opinion while the request ran, so it
                // is only rebound if it still shows the same id.
                if (holder.getOpinion().opinionId == opinion.opinionId) {
                    holder.bind(opinion);
                    if (listener != null) {
                        listener.onFollowUpdated();
                    }
                }
            }

            @Override
            public void onClick(View v) {
                holder.followButton.setLoading(true);
                // The row is marked as having transient state while the request runs.
                ViewCompat.setHasTransientState(holder.itemView, true);

                final Opinion opinion = holder.opinion;

                OpinionApi
                        .setFollowed(opinion, !opinion.followedByCurrentUser)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Opinion>() {
                            @Override
                            public void accept(Opinion opinion) {
                                resetFollowState();
                                onFollowSuccess(opinion);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                throwable.printStackTrace();
                                resetFollowState();
                            }
                        });
            }
        });
    }

    public void onFollowClicked(Context context, final Opinion opinion) {
        // No current service, or a device account, means no signed-in user, so sign-in is shown
        // and no request is made.
        if (AppContainer.peekInstance().getAccount().getCurrentService() == null || AppContainer.peekInstance().getAccount().getCurrentService().isDeviceAccount()) {
            AppContainer.peekInstance().getThemeHolder().showSignIn(ScreenNavigator.findRouter(context));
        } else {
            // The result is discarded and errors are swallowed; UI updates come only from the
            // FollowEvents posted inside toggleFollow.
            toggleFollow(opinion)
                    .observeOn(AndroidSchedulers.mainThread())
                    .ignoreElement()
                    .onErrorComplete()
                    .subscribe();
        }
    }

    public boolean isPending(Opinion opinion) {
        return pendingIds.contains(opinion.opinionId);
    }
}
