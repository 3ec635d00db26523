/*
 * Builds a row of article action buttons. bind decides which buttons are visible, enabled and
 * tinted, based on the article's action config, feature flags, network state and a subscription
 * flag. Clicks go to a caller-supplied ToolsCallbacks; the save and purchase paths first check
 * network or access. bind also re-spaces the visible buttons evenly. It then subscribes to a
 * collections search and to article update events, and both refresh the note icon. Those
 * subscriptions are cleared on the next bind and when the view is detached.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.articleview.ActionsConfig;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.events.CatalogHolder;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCache;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.OptionsBottomSheet;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class ArticleToolsBlock extends FrameLayout {
    /**
     * These three fields are filled by injection at the start of init, so they are set from
     * construction onward.
     */
    @Inject
    AppSettings userSettings;

    @Inject
    CollectionsCache pageSource;

    @Inject
    AppConfig subscriptionState;

    /**
     * Derived from the article and service on each bind; it is null until the first bind.
     */
    private ActionsConfig actionsConfig;
    private ViewGroup toolsContainer;
    private ImageView saveButton;
    private ImageView bookmarkButton;
    private ImageView noteButton;
    private ImageView moreButton;
    private ImageView helpButton;
    private ImageView purchaseButton;

    /**
     * Article of the latest bind, read later by the collection and refresh callbacks.
     */
    private Article article;
    /**
     * Holds the subscriptions made in bind, so they can be dropped on rebind and on detach.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public ArticleToolsBlock(Context context) {
        super(context);
        init();
    }

    public ArticleToolsBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArticleToolsBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Checks only connectivity. When offline it shows a long toast and returns true, telling the
     * caller to stop.
     */
    private boolean ensureLoggedIn() {
        if (!NetworkMonitor.isNetworkConnected()) {
            Toast.makeText(getContext(), getContext().getString(StringIds.no_network_connection), Toast.LENGTH_LONG)
                    .show();
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ArticleToolsBlock(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor calls this. Injection runs before the layout is inflated and the buttons
     * are looked up.
     */
    private void init() {
        AppContainer.peekInstance().getAppComponent().inject(this);
        LayoutInflater.from(getContext()).inflate(ResIdsMain.article_tools_block, this);
        toolsContainer = findViewById(ViewIds.article_tools_container);
        saveButton = findViewById(ViewIds.article_tools_save);
        bookmarkButton = findViewById(ViewIds.article_tools_bookmark);
        noteButton = findViewById(ViewIds.article_tools_note);
        helpButton = findViewById(ViewIds.article_tools_help);
        purchaseButton = findViewById(ViewIds.article_tools_purchase);
        moreButton = findViewById(ViewIds.article_tools_more);
    }

    /**
     * True when any one clause holds: general sharing is off, bookmarks are off, bookmarks are on
     * and the article needs no purchase, notes are off, or the device is a tablet. Example:
     * sharing on, bookmarks on, purchase needed, notes on and a phone make every clause false, so
     * the result is false.
     */
    public static boolean isBlockVisible(Article article, ActionsConfig actionsConfig, AppConfig subscriptionState) {
        return !actionsConfig.generalSharing ||
                !subscriptionState.getFeatureFlags().isBookmarksEnabled() || (subscriptionState.getFeatureFlags().isBookmarksEnabled() && !article.needsPurchase()) ||
                !(subscriptionState.getFeatureFlags().isNoteEnabled()) ||
                DisplayUtils.isTablet();
    }

    /**
     * Stops with a toast when offline. Users who can't access articles are sent to authorization,
     * and only the rest reach onSave.
     */
    private void onSaveClicked(Service service, ToolsCallbacks callbacks, View v) {
        if (ensureLoggedIn()) return;
        if (!ArticleUtils.canAccessArticles(service)) {
            getPageController().openAuthorizationOrFallback(getContext());
            return;
        }
        callbacks.onSave();
    }

    private ScreenNavigator getPageController() {
        return AppContainer.peekInstance().getThemeHolder();
    }

    private AppSettings getUserSettings() {
        return userSettings;
    }

    private void onHelpClicked(View v) {
        showHelpDialog();
    }

    /**
     * Authorization is demanded only when all three hold: the article has no source library item,
     * channel-feed access is not Free, and the service is a device account. Otherwise onPurchase
     * runs.
     */
    private void onPurchaseClicked(Article article, Service service, ToolsCallbacks callbacks, View v) {
        boolean hasSource = article.getSource() != null && article.getSource().getLibraryItem() != null;
        AppConfig subscriptionState = AppContainer.peekInstance().getCoreServices();
        boolean needsSubscription = !hasSource &&
                (subscriptionState.getReadingSettings().getChannelFeedArticleAccessMode() != AppConfig.ChannelFeedArticleAccessMode.Free) &&
                service.isDeviceAccount();
        if (needsSubscription) {
            getPageController().openAuthorizationOrFallback(getContext());
            return;
        }
        callbacks.onPurchase();
    }

    /**
     * Expects a JSON object holding a collections array. It stores those ids on the article, then
     * refreshes the note icon once the layout is stable.
     */
    private void onCollectionsLoaded(JsonElement element) {
        article.setIdsFromJson(element.getAsJsonObject().getAsJsonArray("collections"));
        refreshWhenStable();
    }

    private void onArticleUpdated(CatalogHolder event) {
        refresh();
    }

    private void refresh() {
        refreshWhenStable();
    }

    /**
     * The note icon is active whenever the article has a legacy name or ids. Otherwise it shows
     * the plain icon, tinted as enabled only when bookmarks are allowed and the device is online.
     */
    private void updateNoteIcon() {
        boolean isNetworkConnected = NetworkMonitor.isNetworkConnected();
        if (article.getLegacyName() == null && !article.hasIds()) {
            noteButton.setImageResource(DrawableIds.ic_article_note);
            tintIcon(actionsConfig.bookmarks && isNetworkConnected, noteButton);
        }
        else {
            noteButton.setImageResource(DrawableIds.ic_article_note_active);
            noteButton.setColorFilter(ContextCompat.getColor(getContext(), ColorIds.article_tool_active));
        }
    }

    // Defers the icon update until a running layout transition has finished
    private void refreshWhenStable() {
        LayoutTransition transition = toolsContainer.getLayoutTransition();
        if (transition != null && transition.isRunning()) {
            // endTransition can fire for each animated child. The listener removes itself and
            // updates the icon only once the transition has fully stopped, so the update happens
            // once, after the last child.
            transition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                    if (transition != null && !transition.isRunning()) {
                        transition.removeTransitionListener(this);
                        updateNoteIcon();
                    }
                }
            });
        }
        else {
            updateNoteIcon();
        }
    }

    /**
     * Applies the enabled or disabled tool color as a color filter to each given view.
     */
    private void tintIcon(boolean isEnabled, ImageView... imageViews) {
        for (ImageView imageView : imageViews)
            imageView.setColorFilter(isEnabled ? ContextCompat.getColor(getContext(), ColorIds.article_tool_enabled) : ContextCompat.getColor(getContext(), ColorIds.article_tool_disabled));
    }

    private void showHelpDialog() {
        OptionsBottomSheet sheet = new OptionsBottomSheet(getContext());
        sheet.show();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposes the bind subscriptions before detaching, so their callbacks no longer reach
        // this view.
        disposables.clear();
        super.onDetachedFromWindow();
    }

    public void bind(Article article,
                     boolean subscription,
                     Service service,
                     ToolsCallbacks callbacks) {
        this.article = article;
        // Must be set before the visibility rules, isBlockVisible and the note icon refresh below
        // read it.
        actionsConfig = ActionsConfig.fromArticleInfo(article, service);

        boolean isNetworkConnected = NetworkMonitor.isNetworkConnected();

        // Save is shown only when general sharing is allowed. Its enabled state and tint depend on
        // connectivity alone.
        saveButton.setVisibility(actionsConfig.generalSharing ? VISIBLE : GONE);
        saveButton.setEnabled(isNetworkConnected);
        tintIcon(isNetworkConnected, saveButton);
        saveButton.setOnClickListener(v -> onSaveClicked(service, callbacks, v));

        // With bookmarks disabled the button stays GONE. Otherwise it appears only for articles
        // that need purchase.
        if (!subscriptionState.getFeatureFlags().isBookmarksEnabled()) {
            bookmarkButton.setVisibility(GONE);
        }
        else {
            bookmarkButton.setVisibility(article.needsPurchase() ? VISIBLE : GONE);
            bookmarkButton.setEnabled(isNetworkConnected);
        }
        // Tint is applied in both cases. It uses the enabled color when the article needs purchase
        // and the device is online, or whenever local TTS is on.
        tintIcon(article.needsPurchase() && isNetworkConnected || getUserSettings().isUseLocalTts(), bookmarkButton);
        bookmarkButton.setOnClickListener(v -> callbacks.onBookmark());

        // Note needs both the feature flag and the bookmarks action. Its tint below is set whether
        // or not it is visible.
        if (subscriptionState.getFeatureFlags().isNoteEnabled() && actionsConfig.bookmarks) {
            noteButton.setEnabled(actionsConfig.bookmarks && isNetworkConnected);
            noteButton.setVisibility(VISIBLE);
        } else {
            noteButton.setVisibility(GONE);
        }
        tintIcon(actionsConfig.bookmarks && isNetworkConnected, noteButton);
        noteButton.setOnClickListener(v -> callbacks.onNote());

        helpButton.setOnClickListener(this::onHelpClicked);

        boolean isBlockVisible = isBlockVisible(article, actionsConfig, subscriptionState);
        // Purchase shows only when listening is allowed and isBlockVisible holds. When listening
        // is allowed but isBlockVisible is false, that action counts toward the more menu instead.
        purchaseButton.setVisibility(actionsConfig.listening && isBlockVisible ? VISIBLE : GONE);
        purchaseButton.setOnClickListener(v -> onPurchaseClicked(article, service, callbacks, v));

        moreButton.setOnClickListener(v -> callbacks.onMore(v));

        // The "more" button is only shown when it would hold at least two actions
        int count = 0;
        if (actionsConfig.copying) count++;
        if (actionsConfig.voteEnabled) count++;
        if (actionsConfig.translation) count++;
        if (actionsConfig.listening && !isBlockVisible)
            count++;
        // A bind without subscription adds one more entry. Example: copying and translation on,
        // the rest off and subscription true give count 2, so more is shown.
        if (!subscription) count++;
        if (count < 2) {
            moreButton.setVisibility(GONE);
        } else {
            moreButton.setVisibility(VISIBLE);
        }

        // The first child must be the LinearLayout holding the buttons; any other type makes the
        // cast throw.
        LinearLayout parent = (LinearLayout) getChildAt(0);

        // Rebuild the spacers so visible buttons are evenly distributed
        for (int i = 0; i < parent.getChildCount(); ) {
            if (parent.getChildAt(i) instanceof Space) {
                parent.removeViewAt(i);
            }
            else {
                i++;
            }
        }

        // One weighted spacer at the start, then one after each visible button, gives equal gaps
        // around the visible buttons.
        Space edgeSpace = new Space(getContext());
        edgeSpace.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        parent.addView(edgeSpace, 0);

        // i is moved past each new spacer so the loop doesn't examine it, and the child count
        // grows with each insert. Example: buttons [A, B gone, C] become [S, A, S, B, C, S].
        for (int i = 1; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).getVisibility() == VISIBLE) {
                edgeSpace = new Space(getContext());
                edgeSpace.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
                i++;
                parent.addView(edgeSpace, i);
            }
        }


        // Updates the note icon now, or after any layout transition that the visibility changes
        // above may have started.
        refreshWhenStable();

        // Drops the subscriptions from a previous bind, so callbacks for the old article stop.
        disposables.clear();

        // Collections are searched by root article id only while the article has no ids.
        if (!article.hasIds()) {
            disposables.add(pageSource.searchCollections(service, article.getRootArticleId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onCollectionsLoaded, throwable -> { }));
        }
        // Only events whose catalog is this same article instance, compared by reference, trigger
        // a refresh.
        disposables.add(RxBus.getInstance()
                .ofType(CatalogHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(event -> event.catalog == article)
                .subscribe(this::onArticleUpdated));
    }

    /**
     * Actions that the block hands back to its owner. onMore receives the clicked view.
     */
    public interface ToolsCallbacks {
        void onSave();
        void onBookmark();
        void onNote();
        void onMore(View v);
        void onPurchase();
    }
}
