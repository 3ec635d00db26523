/*
 * Shows the home feed as a list backed by a PageFlowView adapter over a HomeFeedProvider, and
 * keeps that list's scroll place across saved state. loadFeed builds and attaches the adapter, and
 * its load callback, restoreScrollPosition, uses the pending position, offset or article name that
 * onRestoreInstanceState stored earlier. So restore must run before the feed loads for the saved
 * place to be used. A swipe refresh builds a new adapter but attaches it only when that adapter
 * reports it has finished loading. Two bus subscriptions share the view's lifetime:
 * personalization events for as long as the view exists, and service updates renewed on each
 * loadFeed. Both are disposed in destroy.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows;

import io.reactivex.disposables.Disposable;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.MainIds;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.events.PersonalizationEvent;
import com.evsanor.pressreader.android.core.events.ServicePair;
import com.evsanor.pressreader.android.core.net.HomeFeedApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.personalization.PersonalizationNavigator;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.events.FlowEvents;
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider;
import com.evsanor.pressreader.android.reading.nativeflow.feed.HomeFeedProvider;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.PageFlowView;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.popup.PopupItem;

import pdf.odyssey.PdfDocumentController;

import java.util.ArrayList;

public class HomeFeedView extends FlowBlockListView {

    /**
     * The bundle keys carry the class's simple name as a prefix, so they stay apart from keys
     * other views put in the same saved state.
     */
    private static final String superStateKey = HomeFeedView.class.getSimpleName() + ".Super_state";
    private static final String scrollPositionKey = HomeFeedView.class.getSimpleName() + ".Home_feed_scroll_position";
    private static final String scrollArticleIdKey = HomeFeedView.class.getSimpleName() + ".Home_feed_scroll_article_id";
    private static final String scrollOffsetKey = HomeFeedView.class.getSimpleName() + ".Home_feed_scroll_offset";

    /**
     * Holds the ServicePair subscription made by loadFeed. It is disposed and replaced on every
     * load, so no more than one is live at a time.
     */
    private Disposable subscription = null;
    /**
     * Holds subscriptions that last for the whole life of the view. At present that is the
     * personalization listener added in the constructor.
     */
    private CompositeDisposable busDisposables = new CompositeDisposable();
    
    /**
     * A value of -1 equals RecyclerView.NO_POSITION and means no position is waiting. An empty
     * article name means the same for pendingArticleId.
     */
    private int pendingScrollPosition = -1;
    private String pendingArticleId = "";
    private int pendingScrollOffset = 0; 

    public HomeFeedView(NativeSmartFlow host,
                        FlowCallbacks flowCallback,
                        PdfDocumentController pdfDocumentController,
                        PageSizer pageSizer) {
        super(host,
                ArticleHtmlController.ViewMode.TopNews,
                flowCallback,
                pdfDocumentController,
                pageSizer);

        // Pulling the list down calls reloadFeed, which keeps the spinner showing until the new
        // adapter calls back.
        SwipeRefreshLayout refreshLayout = findViewById(ViewIds.swipeRefresh);
        refreshLayout.setOnRefreshListener(() -> reloadFeed(refreshLayout));

        searchView.setIconifiedByDefault(false);
        navIcon.setVisibility(View.GONE);
        searchView.setIconifiedByDefault(false);

        // When smart search is off, the search field cannot take focus. Touching it opens the
        // search screen through onSearchTouch, so the field never takes typed text.
        if (!AppContainer.peekInstance().getCoreServices().getFeatureFlags().isSmartSearchEnabled()) {
            searchView.getTextView().setFocusable(false);
            searchView.getTextView().setFocusableInTouchMode(false);
            searchView.getTextView().setOnTouchListener(this::onSearchTouch);
        }

        // Events are observed on the main thread because the handler opens screens and rebuilds
        // the adapter.
        busDisposables.add(
            RxBus.getInstance()
                .ofType(PersonalizationEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPersonalizationCompleted)
        );
    }

    /**
     * Runs as the new adapter's load callback. The adapter is swapped in only at this point, so
     * the old list stays on screen for the whole time the refresh takes.
     */
    private void finishRefresh(SwipeRefreshLayout refreshLayout){
        recyclerView.setAdapter(adapter);
        refreshLayout.setRefreshing(false);
    }

    /**
     * The new provider gets a null token. The adapter field is replaced at once, but the
     * RecyclerView keeps showing the previous adapter until finishRefresh attaches the new one.
     */
    private void reloadFeed(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setRefreshing(true);
        adapter = createAdapter(
                new HomeFeedProvider(null),
                wrapHost(flowCallback),
                pdfController,
                pageSizer,
                mode,
                true,
                () -> finishRefresh(refreshLayout)
        );
    }

    private void onPersonalizationCompleted(PersonalizationEvent event) {
        this.showPersonalizedHome();
    }

    /**
     * Besides the base cleanup, this ends the service subscription and the personalization
     * listener, so neither handler runs after the view is destroyed.
     */
    @Override
    public void destroy() {
        super.destroy();
        disposeSubscription();
        busDisposables.dispose();
    }

    /**
     * Setting the field to null after disposing lets loadFeed and destroy both call this in any
     * order, any number of times.
     */
    private void disposeSubscription() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * Both loadFeed and reloadFeed build their adapter here, so the feed list uses the same
     * PageFlowView type whichever path created it. The callback runs when the adapter signals that
     * its content has loaded.
     */
    public @NonNull PageFlowView createAdapter(@NonNull DataProvider provider,
                                               @NonNull FlowCallbacks flowCallback,
                                               @NonNull PdfDocumentController pdfController,
                                               @NonNull PageSizer pageSizer,
                                               @NonNull ArticleHtmlController.ViewMode mode,
                                               Boolean refreshable,
                                               @Nullable Runnable refreshFinished) {
        return new PageFlowView(
                provider,
                flowCallback,
                pdfController,
                pageSizer,
                mode,
                refreshable,
                refreshFinished
        );
    }

    /**
     * Returns an anonymous ForwardingFlowListener that overrides nothing, so it acts just as that
     * class does. A subclass can override this method to wrap the callbacks differently.
     */
    protected @NonNull
    FlowCallbacks wrapHost(@NonNull FlowCallbacks host) {
        return new ForwardingFlowListener(host) {
        };
    }

    @Override
    protected int getFlowViewId() {
        return MainIds.homeFeedLayout;
    }

    /**
     * The home entry is added only while FlowEvents reports active. Choosing it closes the popup
     * and asks the flow callback to retry.
     */
    @Override
    protected ArrayList<PopupItem> getMenuNavItems() {
        ArrayList<PopupItem> items = super.getMenuNavItems();
        FlowEvents events = FlowEvents.getInstance();
        if (events.isActive()) {
            items.add(new PopupItem(
                    0,
                DrawableIds.homeMenuIcon,
                getResources().getString(StringIds.homeMenuItem),
                    null,this::onMenuItemClick));
        }
        return items;
    }

    private void onMenuItemClick(View view, PopupItem popupItem, int position) {
        menuPopup.dismiss();
        flowCallback.onRetry();
    }

    /**
     * Only a Bundle written by onSaveInstanceState is unpacked. The base state nested inside it is
     * handed to super, and any other Parcelable goes to super as it is. Bundle.getInt returns 0
     * for a missing key, so a state saved without a visible top view restores with offset 0.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            pendingScrollPosition = bundle.getInt(scrollPositionKey);
            pendingArticleId = bundle.getString(scrollArticleIdKey);
            pendingScrollOffset = bundle.getInt(scrollOffsetKey);
            state = bundle.getParcelable(superStateKey);
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * The saved article name wins over the saved position. A probe Article that carries only the
     * display name is looked up in the adapter, and the list scrolls to that index with offset 0
     * unless the index found is 0. The name is cleared either way. Otherwise the saved position is
     * used with its pixel offset. For example, a first visible item of 5 whose top sat at -40
     * scrolls back to item 5, shifted up by 40. If that position is not yet below the item count,
     * it stays pending for a later call.
     */
    private void restoreScrollPosition(){
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (!pendingArticleId.equals("")){
            Article article = new Article();
            article.setDisplayName(pendingArticleId);
            int pos = adapter.indexOfArticle(article);
            if (pos != 0 && layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(pos, 0);
            }
            pendingArticleId = "";
        }else if (pendingScrollPosition != RecyclerView.NO_POSITION && pendingScrollPosition < adapter.getItemCount()) {
            if(layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(pendingScrollPosition, pendingScrollOffset);
            }
            pendingScrollPosition =  RecyclerView.NO_POSITION;
            pendingScrollOffset = 0;
        }
    }

    /**
     * Records the first visible item's position, the display name of its article (empty when there
     * is none), and that item's top edge as an offset. These let restoreScrollPosition go back to
     * the same article, or else to the same pixel place.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        Bundle bundle = new Bundle();
        bundle.putParcelable(superStateKey, super.onSaveInstanceState());
        if(layoutManager != null) {
            int scrollPosition = layoutManager.findFirstVisibleItemPosition();
            bundle.putInt(scrollPositionKey, scrollPosition);

            Article selectedArticle = scrollPosition != RecyclerView.NO_POSITION ? adapter.getArticleAt(scrollPosition) : null;
            String articleId = selectedArticle != null ? selectedArticle.displayName : "";
            bundle.putString(scrollArticleIdKey, articleId);

            View topView = scrollPosition != RecyclerView.NO_POSITION ? layoutManager.findViewByPosition(scrollPosition) : null;
            if (topView != null) {
                int scrollOffset = topView.getTop();
                bundle.putInt(scrollOffsetKey, scrollOffset);
            }
        }
        return bundle;
    }

    /**
     * Opens search only when the finger lifts. Returning true for every event consumes the whole
     * gesture, so the text field never reacts to it.
     */
    private boolean onSearchTouch(View v, MotionEvent event){
        //perform tap
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Router router = ScreenNavigator.findNestedRouter(this.getContext());
            AppContainer.peekInstance().getThemeHolder().openSearch(router, false);
        }
        return true;
    }


    /**
     * The service update is pushed into the current provider. The provider reloads, the list moves
     * its focus to the first page, and the adapter redraws. The cast assumes the adapter's source
     * is a HomeFeedProvider, which holds for adapters built by loadFeed and reloadFeed.
     */
    private void onFeedUpdated(ServicePair pair) {
        HomeFeedProvider provider = (HomeFeedProvider) adapter.getSource();
        provider.setService(pair.getFirst());
        provider.refresh();
        refreshAdapterContent();
        adapter.refresh();
    }

    /**
     * A linear search finds the first item whose token matches. The list scrolls only when that
     * item lies below the last visible row, so a target already on screen or above it leaves the
     * list where it is. A null adapter or an empty token does nothing.
     */
    private void scrollToArticle(String token) {
        if (adapter == null || TextUtils.isEmpty(token)) {
            return;
        }

        int targetPosition = RecyclerView.NO_POSITION;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null
                    && adapter.getItem(i).getItem() != null
                    && token.equals(adapter.getItem(i).getItem().getToken())) {
                targetPosition = i;
                break;
            }
        }

        if (targetPosition >= 0 && targetPosition > layoutManager.findLastVisibleItemPosition()) {
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            if (manager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) manager).scrollToPositionWithOffset(targetPosition, 0);
            } else {
                manager.scrollToPosition(targetPosition);
			}
        }
    }

    /**
     * The token goes into the new provider, and restoreScrollPosition becomes the load callback.
     * The service subscription is renewed after the new adapter exists, because onFeedUpdated
     * reads that adapter's source. Only trial-eligible services get through the filter.
     */
    public void loadFeed(String token) {
        adapter = createAdapter(
                new HomeFeedProvider(token),
                wrapHost(flowCallback),
                pdfController,
                pageSizer,
                mode,
                true,
                this::restoreScrollPosition
        );
        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(OVER_SCROLL_ALWAYS);
        disposeSubscription();
        subscription = RxBus.getInstance()
                .ofType(ServicePair.class)
                .filter(pair -> pair.getFirst().isTrialEligible())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFeedUpdated);
        menuButton.setVisibility(View.VISIBLE);
    }

    /**
     * Each token the API emits scrolls the list to the matching article. Errors are dropped with
     * no effect, and the subscription is kept in the base view's disposables.
     */
    public void observeScrollTarget() {
        disposables.add(
                HomeFeedApi.getHomeFeedToken()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::scrollToArticle,
                                error -> {
                                }
                        )
        );
    }

    /**
     * The type check lets this method leave any adapter that is not a PageFlowView alone.
     */
    protected void refreshAdapterContent() {
        if (adapter instanceof PageFlowView) {
            ((PageFlowView) adapter).focusFirstPage();
        }
    }

    /**
     * Acts only when PersonalizationNavigator reports the home destination screen as shown. It
     * then opens that screen on the top router, logs the completed-personalization prompt for the
     * For You tab, and reloads the feed with no token.
     */
    protected void showPersonalizedHome() {
        if (PersonalizationNavigator.isScreenShown("DESTINATION_SCREEN_HOME")) {
            Router router = ScreenNavigator.findRouter(getContext());
            new PersonalizationNavigator(getContext()).openScreen(router, "DESTINATION_SCREEN_HOME");
            AppContainer.peekInstance().getPermissionsAdapter().trackFeatureAction(
                    AnalyticsTracker.Feature.PersonalizationCompleted,
                    AnalyticsTracker.PromptAction.Presented,
                    AnalyticsTracker.Tab.ForYou
            );
            loadFeed(null);
        }
    }
}
