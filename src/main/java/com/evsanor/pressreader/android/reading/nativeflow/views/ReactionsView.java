/*
 * Binds like and dislike controls inside a supplied view to an Article's vote data. The
 * constructor wires button clicks to sendReaction, draws the current counts, and subscribes to
 * ArticleVotes events on the RxBus so the counts redraw when a matching article's votes change.
 * Vote requests and the bus subscription all go into one CompositeDisposable, which dispose()
 * clears. presenter must be non-null before any button is tapped.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.AttrIds;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.reading.nativeflow.cache.ItemVoteRepository;
import com.evsanor.pressreader.android.reading.nativeflow.markers.ArticleVotes;

import io.reactivex.disposables.CompositeDisposable;

public class ReactionsView {
    private final Article article;
    private final View view;
    private final boolean allowNeutral;
    private final CompositeDisposable disposables;

    /**
     * Package-private so ReactionsViewInjector can assign it; sendReaction calls voteOnItem on it.
     */
    ItemVoteRepository presenter;

    public ReactionsView(Article article, View view, boolean allowNeutral) {
        this(article, view, new CompositeDisposable(), allowNeutral);
    }

    /**
     * Reads a colour from a theme attribute, falling back to 0 when the theme does not define it;
     * the TypedArray is recycled in finally so it is released even if getColor throws.
     */
    private int resolveColor(Context context, int colorAttr) {
        TypedArray colorAttrs = context.getTheme().obtainStyledAttributes(new int[]{colorAttr});
        try {
            return colorAttrs.getColor(0, 0);
        } finally {
            colorAttrs.recycle();
        }
    }

    private void onLikeClick(Article article, CompositeDisposable disposables, View v) {
        sendReaction(article, 1, disposables);
    }

    private void onDislikeClick(Article article, CompositeDisposable disposables, View v) {
        sendReaction(article, -1, disposables);
    }

    private void applyReactionEvent(Article article, ArticleVotes vote) {
        // Events for other articles are ignored. getRootArticleId() must not be null, because equals is
        // called on it.
        if (article.getRootArticleId().equals(vote.getArticleId())) {
            // Stores the event's vote result on the article first, because updateCounts reads the
            // span values back from it.
            article.setSpanArray(vote.getVoteResult());
            updateCounts();
        }
    }

    /**
     * The request's subscription joins the shared composite so dispose() can cancel a vote in
     * flight; the account's current service is read at click time, not at construction.
     */
    private void sendReaction(Article article, int votes, CompositeDisposable disposables) {
        disposables.add(
                presenter.voteOnItem(article, votes, AppContainer.peekInstance().getAccount().getCurrentService())
                        .subscribe()
        );
    }

    /**
     * clear() disposes every tracked subscription, the bus listener included, so counts stop
     * following events; since the composite may be passed in and shared, subscriptions other
     * owners added are disposed too.
     */
    public void dispose() {
        disposables.clear();
    }

    public ReactionsView(Article article, View view, CompositeDisposable disposables, boolean allowNeutral) {
        this.article = article;
        this.view = view;
        this.allowNeutral = allowNeutral;
        this.disposables = disposables;
        AppContainer.peekInstance().getAppComponent().inject(this);
        view.findViewById(ViewIds.like_button).setOnClickListener(v -> onLikeClick(article, disposables, v));
        view.findViewById(ViewIds.dislike_button).setOnClickListener(v -> onDislikeClick(article, disposables, v));

        updateCounts();

        // Refresh the counts when votes for this article change elsewhere
        disposables.add(RxBus.getInstance().ofType(ArticleVotes.class).observeOn(AndroidSchedulers.mainThread()).subscribe((vote) -> {
            applyReactionEvent(article, vote);
        }));
    }

    /**
     * getSpanY feeds the like count and like bar, getSpanZ the dislike side, and the sign of
     * getSpanX picks which icon is tinted active.
     */
    public void updateCounts() {
        Context context = view.getContext();

        ImageView likeIcon = view.findViewById(ViewIds.like_icon);
        ImageView dislikeIcon = view.findViewById(ViewIds.dislike_icon);

        TextView likeCount = view.findViewById(ViewIds.like_count);
        TextView dislikeCount = view.findViewById(ViewIds.dislike_count);

        View likeBar = view.findViewById(ViewIds.like_bar);
        View dislikeBar = view.findViewById(ViewIds.dislike_bar);

        // A zero or negative count shows the 'none' string and hides the bar with INVISIBLE, which
        // keeps its layout slot.
        if (article.getSpanY() > 0) {
            likeCount.setText(
                    context.getString(StringIds.like_count_format, article.getSpanY()));
            likeBar.setVisibility(View.VISIBLE);
        } else {
            likeCount.setText(view.getContext().getString(StringIds.like_count_none));
            likeBar.setVisibility(View.INVISIBLE);
        }

        if (article.getSpanZ() > 0) {
            dislikeCount.setText(context.getString(StringIds.dislike_count_format, article.getSpanZ()));
            dislikeBar.setVisibility(View.VISIBLE);
        } else {
            dislikeCount.setText(view.getContext().getString(StringIds.dislike_count_none));
            dislikeBar.setVisibility(View.INVISIBLE);
        }
        Resources resources = context.getResources();

        int contentColor = resolveColor(context, AttrIds.reactionContentColor);

        likeIcon.setColorFilter(article.getSpanX() > 0 ? resources.getColor(ColorIds.like_active) : contentColor);
        dislikeIcon.setColorFilter(article.getSpanX() < 0 ? resources.getColor(ColorIds.dislike_active) : contentColor);

        // Example: getSpanX() == 2 gives like 255 and dislike 128; getSpanX() == 0 gives both 255
        // when allowNeutral is true, else both 128.
        int likeAlpha = (article.getSpanX() > 0 || (allowNeutral && article.getSpanX() == 0)) ? 255 : 128;
        int dislikeAlpha = (article.getSpanX() < 0 || (allowNeutral && article.getSpanX() == 0)) ? 255 : 128;

        likeIcon.setAlpha(likeAlpha);
        dislikeIcon.setAlpha(dislikeAlpha);

        likeCount.setTextColor(contentColor);
        dislikeCount.setTextColor(contentColor);

        // The bars' parent must be a LinearLayout or this cast throws. Counts become weights, so 3
        // likes and 1 dislike give the like bar three times the dislike bar's share.
        LinearLayout.LayoutParams likeParams = (LinearLayout.LayoutParams) likeBar.getLayoutParams();
        likeParams.weight = article.getSpanY();
        likeBar.setLayoutParams(likeParams);

        LinearLayout.LayoutParams dislikeParams = (LinearLayout.LayoutParams) dislikeBar.getLayoutParams();
        dislikeParams.weight = article.getSpanZ();
        dislikeBar.setLayoutParams(dislikeParams);
    }
}
