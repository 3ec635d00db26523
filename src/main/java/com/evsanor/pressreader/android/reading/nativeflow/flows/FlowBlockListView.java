/*
 * Shows a reading flow of list items in a two-column grid RecyclerView under a toolbar, with a
 * search view, a popup menu, an optional bottom bar and a translation bar. The constructor
 * inflates the combined layout, wires each control and listener, and configures the grid. The
 * adapter field is read by the span lookup, the scroll tracking and the translation handlers but
 * is never assigned in this class, so it must be set before those run. Each time scrolling comes
 * to rest, the visible articles are measured and sent to a ViewTimer as an ArticleEvent. Choosing
 * a language reloads the adapter while keeping the scroll position, text-size events from RxBus
 * rebind every item, and destroy() undoes the listener, tracker and subscription set up here.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows;

import android.content.res.Resources;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.tracking.ViewTimer;
import com.evsanor.pressreader.android.core.tracking.model.ArticleEvent;
import com.evsanor.pressreader.android.core.tracking.model.ReadingBatch;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.events.ToolbarButton;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.HomeFeedApi;
import com.evsanor.pressreader.android.core.resources.LanguageCatalog;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleLanguageProvider;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.OptionsBottomSheet;
import com.evsanor.pressreader.android.reading.nativeflow.feed.HomeFeedProvider;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.TextStyles;
import com.evsanor.pressreader.android.reading.nativeflow.views.ViewportScrollListener;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.view.FixedWidthPopup;
import com.evsanor.pressreader.android.view.RecyclerViewEx;
import com.evsanor.pressreader.android.view.decoration.ColumnSpacingDecoration;
import com.evsanor.pressreader.android.view.popup.PopupItem;
import com.evsanor.pressreader.android.view.popup.PopupMenuAdapter;
import pdf.odyssey.PdfDocumentController;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class FlowBlockListView extends CoordinatorLayout implements ArticleLanguageProvider {
    /**
     * Core services are read once at construction and are used only by isMenuAvailable, for the
     * resume-reading setting.
     */
    private final AppConfig session = AppContainer.peekInstance().getCoreServices();
    public ArticleListAdapter adapter;
    protected final Toolbar toolbar;
    protected final TextView titleView;
    protected final TextView subtitleView;
    public RecyclerViewEx recyclerView;
    protected final ImageView navIcon;
    protected final ImageView menuButton;
    protected SearchView searchView;
    protected FlowCallbacks flowCallback;
    protected PageSizer pageSizer;
    protected CompositeDisposable disposables = new CompositeDisposable();
    protected GridLayoutManager layoutManager;
    protected FixedWidthPopup menuPopup;
    protected ArticleHtmlController.ViewMode mode;
    protected PdfDocumentController pdfController;
    public MyLibraryItem myLibrary;
    private final View bottomBar;
    private final ViewTimer readingTracker;
    /**
     * The range last sent to the reading tracker; an idle state that ends on the same range is
     * ignored so the same event is not started twice.
     */
    private int firstVisiblePos, lastVisiblePos;

    private View translationBar;

    /**
     * Set by setNavigationIcon; only when true does closing the search view call onScrolledToEnd.
     */
    private boolean backEnabled;

    /**
     * On each layout change, a showing menu popup is swapped for the settings dialog, and a full
     * rebind is posted so items are rebuilt for the new size; posting runs it after the current
     * layout pass instead of during it.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new RecyclerViewEx.LayoutChangeHandler() {
        @Override
        protected void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // A local copy keeps the popup reachable for dismissing and for reading its anchor
            // after the field is cleared below.
            final ListPopupWindow menuPopup = FlowBlockListView.this.menuPopup;
            if (menuPopup != null && menuPopup.isShowing()) {
                menuPopup.dismiss();
                // Clearing the field first means showSettingsDialog finds no popup and does not
                // dismiss it a second time.
                FlowBlockListView.this.menuPopup = null;
                onSettingsDialogRequested(menuPopup.getAnchorView());
            }
            post(() -> {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Inflation must come first because every findViewById below depends on it; inflateLayout
     * calls the overridable getFlowViewId and getToolbarViewId, so overrides run before any
     * subclass fields are set and must not rely on them.
     */
    FlowBlockListView(NativeSmartFlow smartFlow, ArticleHtmlController.ViewMode mode, FlowCallbacks flowCallback, PdfDocumentController pdfController, PageSizer pageSizer) {
        super(smartFlow.getContext());

        addView(inflateLayout());

        final View navButton = findViewById(ViewIds.opinion_nav_button);
        // The opinion navigation button is shown only in Opinion mode; its click asks the callback
        // to refresh.
        navButton.setVisibility(mode.equals(ArticleHtmlController.ViewMode.Opinion)?VISIBLE:GONE);
        navButton.setOnClickListener(this::onNavigationClicked);

        toolbar = findViewById(ViewIds.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setPadding(0, 0, 0, 0);
        titleView = toolbar.findViewById(ViewIds.toolbar_title);
        subtitleView = toolbar.findViewById(ViewIds.toolbar_subtitle);
        recyclerView = findViewById(ViewIds.recycler_view);
        navIcon = findViewById(ViewIds.nav_icon);
        menuButton = findViewById(ViewIds.menu_button);
        searchView = findViewById(ViewIds.search_view);
        searchView.setSmartFlowView(smartFlow);
        ((ViewGroup)findViewById(ViewIds.search_overlay_container)).addView(searchView.createOverlay());

        // The hint text depends on the alternative-search-hint feature flag, read once here;
        // changing the flag later does not update the hint.
        if (AppContainer.peekInstance().getCoreServices().getFeatureFlags().isAlternativeSearchHint()) {
            searchView.setHint(getResources().getString(StringIds.search_hint_extended));
        } else {
            searchView.setHint(getResources().getString(StringIds.search_hint));
        }

        searchView.setListener(new SearchView.CloseListener() {
            @Override
            public void onClose() {
                // Inside this anonymous class, flowCallback is the constructor argument captured
                // here, not the field, so a later change to the field does not reach this
                // listener.
                if (backEnabled && flowCallback != null) {
                    flowCallback.onScrolledToEnd();
                }
            }
        });

        bottomBar = findViewById(ViewIds.bottom_bar);
        // Only SmartFlow mode keeps the bottom bar with its four buttons; in other modes it is
        // hidden and the buttons get no listeners.
        if (mode != ArticleHtmlController.ViewMode.SmartFlow) {
            bottomBar.setVisibility(GONE);
        }
        else {
            findViewById(ViewIds.page_slider_button).setOnClickListener(this::onPageSliderClicked);
            findViewById(ViewIds.radio_button).setOnClickListener(this::onRadioClicked);
            findViewById(ViewIds.help_button).setOnClickListener(this::onHelpClicked);
            findViewById(ViewIds.page_view_button).setOnClickListener(this::onPageViewClicked);
        }

        this.flowCallback = flowCallback;

        this.pageSizer = pageSizer;



        // Two spans per row; predictive item animations are turned off for this grid.
        layoutManager = new GridLayoutManager(getContext(), 2) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        // The value getState() returns is used directly as the span count, so with 2 spans an item
        // returning 1 fills half a row and one returning 2 fills the whole row; positions outside
        // the adapter get a full row.
        GridLayoutManager.SpanSizeLookup spanLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position > -1 && position < adapter.getItemCount() ? adapter.getItem(position).getState() : 2;
            }
        };
        // Cached span indexes spare the lookup from walking from position 0 on each call; the
        // layout manager clears this cache when the adapter reports changes.
        spanLookup.setSpanIndexCacheEnabled(true);
        layoutManager.setSpanSizeLookup(spanLookup);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Work is done only once the list comes to rest, so a fling produces one report
                // instead of one per frame; any exception in the pass is logged and ends that
                // report.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    try {
                        List<Article> shownItems = new ArrayList<>();
                        // The first completely visible position, not the geometric centre, is
                        // preferred as the most visible article when it holds an article.
                        int centerPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                        int firstPosition = layoutManager.findFirstVisibleItemPosition();
                        int lastPosition = layoutManager.findLastVisibleItemPosition();
                        Article mostVisibleArticle = null;
                        String lastDisplayedToken = null;

                        // -1 from either lookup means no items are laid out, so there is nothing
                        // to report.
                        if (firstPosition == -1 || lastPosition == -1) {
                            return;
                        }

                        if (firstVisiblePos == firstPosition && lastVisiblePos == lastPosition) {
                            return;
                        }
                        firstVisiblePos = firstPosition;
                        lastVisiblePos = lastPosition;


                        ArticleEvent articleEvent = new ArticleEvent();
                        int recyclerViewHeight = FlowBlockListView.this.recyclerView.getHeight();
                        // Walks every visible position, keeping the last non-null token seen and
                        // building one event entry per article block.
                        for (int pos = firstPosition; pos <= lastPosition; pos++) {
                            ListItem item = adapter.getItem(pos);
                            if (item != null && item.getItem()!= null && item.getItem().getToken()!= null) {
                                lastDisplayedToken = item.getItem().getToken();
                            }

                            if (item != null && item.getItem() != null && item.getItem().getToken() != null) {
                                lastDisplayedToken = item.getItem().getToken();
                            }

                            if (item.getItem() instanceof ArticleBlock) {
                                View view = layoutManager.findViewByPosition(pos);
                                // Share of the RecyclerView height the item covers: with a height
                                // of 1000, an item 400 high at top -100 gives (400-100)/1000 =
                                // 0.3, one at top 800 gives (1000-800)/1000 = 0.2, and one fully
                                // inside gives 400/1000 = 0.4.
                                float viewedFraction = (float)(view.getHeight())*1.0f/recyclerViewHeight;

                                if (view.getTop() < 0) {
                                    viewedFraction = (float)(view.getHeight()+view.getTop())*1.0f/recyclerViewHeight;
                                } else if (view.getHeight() + view.getTop() > recyclerViewHeight) {
                                    viewedFraction = (float)(recyclerViewHeight - view.getTop())*1.0f/recyclerViewHeight;
                                }

                                float viewedTextFraction = 0f;
                                Article a = ((ArticleBlock) item.getItem()).getArticle();
                                shownItems.add(a);

                                if (centerPosition == pos) {
                                    mostVisibleArticle = a;
                                }

                                // The text fraction is the character offset where the body's last
                                // laid-out line ends, divided by the article's character count;
                                // for example 600 of 1500 characters gives 0.4, and the value is
                                // capped at 1 when it is added to the event.
                                TextView tv = view.findViewById(ViewIds.article_body);
                                if (tv != null && tv.getLayout() != null) {
                                    final Layout layout = tv.getLayout();
                                    int lastLine = layout.getLineCount()-1;
                                    int end = layout.getLineEnd(lastLine);
                                    viewedTextFraction = end*1f/a.getCharCount();
                                }

                                // The reported language is the translation language when one is
                                // set, otherwise the article source's own language, which may be
                                // null.
                                String sourceLanguage = a.getSource() != null ? a.getSource().getLanguage() : null;
                                String translatedLanguage = getTranslatedLanguageIso();
                                articleEvent.addItem(a.getRootArticleId(), 0, Math.min(1f, viewedTextFraction), viewedFraction, false,
                                        translatedLanguage != null ? translatedLanguage : sourceLanguage, sourceLanguage, null);
                                // Each visible article is reported as a preview every time a new
                                // range is recorded.
                                AppContainer.peekInstance().getPermissions().trackArticlePreview(a);
                            }
                        }
                        // The event for the new range is started and the start time reset, so
                        // viewing time counts from this resting point.
                        readingTracker.startEvent(articleEvent);
                        readingTracker.resetStartTime();

                        // When the first completely visible item is not an article, the middle
                        // shown article is used: with 5 shown this is index 2, and with 4 shown it
                        // is also index 2.
                        if (mostVisibleArticle == null && !shownItems.isEmpty()) {
                            mostVisibleArticle = shownItems.get((int)(shownItems.size()*1f/2));
                        }

                        // Only SmartFlow mode passes the article on; it can be null when no
                        // article was visible.
                        if (mode == ArticleHtmlController.ViewMode.SmartFlow) {
                            FlowBlockListView.this.flowCallback.setLastArticleDisplayed(FlowBlockListView.this, mostVisibleArticle);
                        }

                        // In TopNews mode the last token seen in the visible range is sent to the
                        // home feed API, with the call started but its result not handled.
                        if (mode == ArticleHtmlController.ViewMode.TopNews && lastDisplayedToken != null) {
                            HomeFeedApi.updateHomeFeedToken(lastDisplayedToken).subscribe();
                        }
                    } catch (Exception ex) {
                        Logger.error("NativeSmartFlowView", ex);
                    }
                }
            }
        });

        if (mode == ArticleHtmlController.ViewMode.TopNews) {
            // Only TopNews mode gets the viewport scroll listener.
            recyclerView.addOnScrollListener(new ViewportScrollListener());
        }
        recyclerView.addItemDecoration(new ColumnSpacingDecoration());


        this.mode = mode;
        this.pdfController = pdfController;
        // The tracker's batch is chosen by view mode; it is created after the scroll listener,
        // which only uses it once scrolling begins.
        readingTracker = new ViewTimer(ReadingBatch.ofSection(mode), AppContainer.peekInstance().getSecurityProvider());

        menuButton.setOnClickListener(this::onMenuButtonClicked);

        // The empty click listeners make the blocker views consume taps so they do not reach the
        // views beneath.
        findViewById(ViewIds.top_click_blocker).setOnClickListener(l -> {
        });
        findViewById(ViewIds.bottom_click_blocker).setOnClickListener(l -> {
        });


        // Opinion and Profile modes drop the RecyclerView padding; every other mode keeps the
        // padding set in the layout.
        switch (mode) {
            case Opinion:
            case Profile:
                recyclerView.setPadding(0, 0, 0, 0);
                break;
        }

        // The default navigation icon is a back arrow that asks the callback to finish, and it
        // sets backEnabled to true; subclasses can call setNavigationIcon again to replace it.
        setNavigationIcon(DrawableIds.ic_back, true, true, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowCallback != null) {
                    flowCallback.onScrolledToEnd();
                }
            }
        });
        translationBar = findViewById(ViewIds.translation_bar);
        new LinkedList<View>() {{
            add(bottomBar);
            add(translationBar);
        }};

        // Heights are known only after layout, so the listener runs once, removes itself, and
        // stores offsets as view tags, the translation bar's being the negative bottom-bar height.
        if (bottomBar.getVisibility() == VISIBLE) {
            bottomBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bottomBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    bottomBar.setTag(-1577058304, DisplayUtils.dpToPx(4));
                    translationBar.setTag(-1593835520, -getBottomBarHeight());
                }
            });
        }


        // "Show original" hides the translation bar, clears the source language and reloads while
        // keeping the first visible item in place.
        TextView actionButton = translationBar.findViewById(ViewIds.translation_show_original);
        actionButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                translationBar.setVisibility(GONE);
                adapter.getSource().setLanguage(null);
                runPreservingScroll(null);
            }
        });
        translationBar.findViewById(ViewIds.translation_info).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info link opens a message dialog with the translation explanation.
                AppContainer.peekInstance().getCacheProvider().createMessageDialog(getContext(), null, getContext().getString(StringIds.translation_info_message)).show();
            }
        });

        findViewById(ViewIds.open_store_button).setOnClickListener(v -> onOpenFlowClicked(smartFlow, v));
        // Both this listener and the RxBus subscription stay active until destroy() removes them.
        addOnLayoutChangeListener(layoutChangeListener);
        disposables.add(
                RxBus.getInstance()
                        .ofType(TextStyles.TextSizeChangedEvent.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onReadingStateEvent));
    }

    /**
     * The flow content is inserted at index 0 so it comes before the toolbar in child order; both
     * are inflated without attaching and then added to the container by hand.
     */
    private View inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup parent = (ViewGroup)inflater.inflate(ResIdsMain.flow_block_list_container, this, false);
        View flowLayout = inflater.inflate(getFlowViewId(), this, false);
        parent.addView(flowLayout, 0);
        View toolbarLayout = inflater.inflate(getToolbarViewId(), this, false);
        parent.addView(toolbarLayout);

        return parent;
    }

    /**
     * The resume entry reports the current article to the callback, then closes the popup.
     */
    private void onResumeItemClicked(View view, PopupItem item, int position) {
        reportCurrentArticle();
        menuPopup.dismiss();
    }

    private void onSettingsItemClicked(View view, PopupItem item, int position) {
        new OptionsBottomSheet(getContext()).show();
        menuPopup.dismiss();
    }

    /**
     * The opinion navigation button triggers a refresh through the callback.
     */
    private void onNavigationClicked(View view) {
        flowCallback.onRefreshed();
    }

    private void onPageSliderClicked(View view) {
        navigateToPage(ToolbarButton.ToolbarItemType.PageSlider);
    }

    private void onRadioClicked(View view) {
        navigateToPage(ToolbarButton.ToolbarItemType.Radio);
    }

    /**
     * The help button opens the settings dialog, passing the page slider button as the anchor.
     */
    private void onHelpClicked(View view) {
        showSettingsDialog(findViewById(ViewIds.page_slider_button));
    }

    private void onPageViewClicked(View view) {
        navigateToPage(ToolbarButton.ToolbarItemType.PageView);
    }

    private void onMenuButtonClicked(View view) {
        showMenuPopup();
    }

    private void onOpenFlowClicked(NativeSmartFlow smartFlow, View view) {
        // The flow's dialog router is preferred; when it is null, the nested router found from
        // this view's context is used instead.
        com.bluelinelabs.conductor.Router router = smartFlow.dialogRouter;

        if (router == null) {
            router = ScreenNavigator.findNestedRouter(getContext());
        }
        AppContainer.peekInstance().getThemeHolder().openLocalStore(router, false);
    }

    private void onReadingStateEvent(TextStyles.TextSizeChangedEvent evt) {
        notifyAdapterChanged();
    }

    private void runPreservingScroll(Runnable action) {
        // The cast works because GridLayoutManager extends LinearLayoutManager; the first visible
        // position is captured before the reload so the list can be returned there afterwards.
        int lastPos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        adapter.reloadThen(action, false);
        if (lastPos != -1) {
            recyclerView.getLayoutManager().scrollToPosition(lastPos);
        }
        recyclerView.getLayoutManager().scrollToPosition(lastPos);
    }

    private void navigateToPage(ToolbarButton.ToolbarItemType toolbarItemType) {
        dispatchPageEvent(toolbarItemType, null);
    }

    private int getBottomBarHeight() {
        // Subtracts the same 4 dp that the layout listener stores on the bottom bar; for example,
        // a 200 px bar at 3x density (12 px) gives 188.
        return bottomBar.getHeight() - DisplayUtils.dpToPx(4);
    }

    private void dispatchPageEvent(ToolbarButton.ToolbarItemType toolbarItemType, View settingsView) {
        // Navigation is published as a ToolbarButton event on RxBus; page navigation sends a null
        // settings view.
        RxBus.getInstance().post(new ToolbarButton(toolbarItemType, settingsView));
    }

    protected void hideSubtitle() {
        subtitleView.setVisibility(GONE);
    }

    /**
     * True when My Library holds a downloaded issue that can be read offline.
     */
    private static boolean hasOfflineContent() {
        // Scans a copy of the library items and stops at the first available one.
        for (MyLibraryItem item : AppContainer.peekInstance().getLibrary().getItemsCopy()) {
            if (item.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    protected boolean isMenuAvailable() {
        // The resume menu needs both a usable source, either network or offline content, and the
        // resume-reading setting turned on.
        return (NetworkMonitor.isNetworkConnected() || hasOfflineContent()) && session.getReadingSettings().isResumeReadingEnabled();
    }

    protected void reportCurrentArticle() {
        // -1 means nothing is laid out, and a position past the adapter end also ends the call
        // without a report.
        int adapterPos = layoutManager.findFirstVisibleItemPosition();
        if (adapterPos == -1) {
            return;
        }

        if (adapterPos >= adapter.getItemCount()) {
            return;
        }
        com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem item = adapter.getItem(adapterPos).getItem();

        // Skip forward to the first article or article group at or below the first visible position
        while (!(item instanceof ArticleBlock) && !(item instanceof ArticleGroupModel) && adapterPos < adapter.getItemCount()-1)
        {
            item = adapter.getItem(++adapterPos).getItem();
        }
        // An article is reported directly, and a group by its first block; when the scan reaches
        // the last item without finding either, or the group is empty, nothing is reported.
        if (item instanceof ArticleBlock) {
            flowCallback.onArticleOpened(((ArticleBlock)item).getArticle());
        } else if (item instanceof ArticleGroupModel) {
            List<ArticleBlock> list = ((ArticleGroupModel)(item)).getBlocks();
            if (list.size() > 0) {
                flowCallback.onArticleOpened(list.get(0).getArticle());
            }
        }
    }

    public void pauseTracking() {
        readingTracker.pause();
    }

    /**
     * Removes the layout listener, flushes pending reading time, detaches the adapter so its views
     * are released, then ends every RxBus subscription added to disposables.
     */
    public void destroy() {
        removeOnLayoutChangeListener(layoutChangeListener);
        readingTracker.flush();
        recyclerView.setAdapter(null);
        disposables.clear();
    }

    public void resumeTracking() {
        readingTracker.resume();
    }

    protected int getFlowViewId() {
        return ResIdsMain.flow_block_list_content;
    }

    protected ArrayList<PopupItem> getMenuNavItems() {
        Resources resources = AppContainer.peekInstance().getAppContext().getResources();

        ArrayList<PopupItem> items = new ArrayList<>();

        // The resume item is checked when there is no offline content and enabled under the same
        // connectivity-or-offline test that isMenuAvailable also requires.
        PopupItem item = new PopupItem(0, DrawableIds.ic_resume_reading, resources.getString(StringIds.menu_resume_reading), null, (view1, item1, position) -> onResumeItemClicked(view1, item1, position));

        item.setChecked(!hasOfflineContent());
        item.setEnabled(NetworkMonitor.isNetworkConnected() || hasOfflineContent());

        // The resume item is added only when the menu is available, while settings is always
        // added, so the list holds one or two items.
        if (isMenuAvailable()) {
            items.add(item);
        }
        items.add(new PopupItem(0, DrawableIds.ic_settings, resources.getString(StringIds.menu_settings), null, (view1, item1, position) -> onSettingsItemClicked(view1, item1, position)));

        return items;
    }

    public ArticleHtmlController.ViewMode getMode() {
        return mode;
    }

    public SearchView getSearchView() {
        return searchView;
    }

    protected int getToolbarViewId() {
        return ResIdsMain.flow_block_list_toolbar;
    }

    @Override
    public String getTranslatedLanguageIso() {
        // Null means no translation is active, which is why the scroll tracker falls back to the
        // source language.
        return adapter.getSource().getLanguage();
    }

    protected void setNavigationIcon(int drawable, boolean visible, boolean backEnabled, OnClickListener onClickListener) {
        // The stored flag decides whether closing the search view calls onScrolledToEnd.
        this.backEnabled = backEnabled;
        navIcon.setImageResource(drawable);
        navIcon.setOnClickListener(onClickListener);
    }

    protected void setTitleWithListener(String title, OnClickListener listener) {
        titleView.setText(title);
        // An empty or null title is made INVISIBLE rather than GONE, so its space in the toolbar
        // is kept.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.INVISIBLE : View.VISIBLE);
        // A null listener leaves any earlier click listener on the title in place.
        if (listener != null) {
            titleView.setOnClickListener(listener);
        }
    }

    protected void onSettingsDialogRequested(final View anchor) {
        showSettingsDialog(anchor);
    }

    public void showSettingsDialog(final View anchor) {
        // The popup is dismissed but the field is not cleared, so a later call can dismiss it
        // again harmlessly.
        if (menuPopup != null) {
            menuPopup.dismiss();
        }

        new OptionsBottomSheet(getContext()).show();
    }

    protected void showMenuPopup() {
        // Each call builds a new 240 dp popup with fresh items, so menu entries reflect the
        // current connectivity and library state.
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        }

        menuPopup = FixedWidthPopup.create(getContext());
        PopupMenuAdapter menuAdapter = new PopupMenuAdapter(getContext(), getMenuNavItems());
        menuPopup.setContentWidth(DisplayUtils.dpToPx(240));
        menuPopup.setDropDownGravity(5);
        menuPopup.setAdapter(menuAdapter);
        menuPopup.setAnchorView(menuButton);
        menuPopup.show();
    }

    @Override
    public void onLanguageSelected(final LanguageCatalog.Language language) {
        // The language is set on the source before the reload so the reloaded items come back
        // translated.
        adapter.getSource().setLanguage(language.code);

        String start = null;
        if (mode == ArticleHtmlController.ViewMode.TopNews) {
            // In TopNews mode the scan starts one item above the first visible one; when the first
            // visible item is at position 0, this gives -1 and the scan is skipped.
            int firstVisiblePos = layoutManager.findFirstVisibleItemPosition()-1;
            int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
            if (firstVisiblePos >= 0 && lastVisiblePos != -1) {
                firstVisiblePos = Math.max(0, firstVisiblePos);
                for (int i=firstVisiblePos; i<=lastVisiblePos; i++) {
                    ListItem item = adapter.getItem(i);
                    com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem block = item.getItem();
                    // The last non-null token in the range becomes the start token, so the
                    // reloaded feed begins near the visible items; this cast expects the TopNews
                    // source to be a HomeFeedProvider.
                    if (block != null && block.getToken() != null) {
                        start = block.getToken();
                    }
                }
            }

            if (start != null) {
                ((HomeFeedProvider) adapter.getSource()).withStartToken(start);
            }
        }

        // Runs after the reload: it shows the translation bar with the language name in the device
        // locale, for example "fr" shown as "French" under an English locale.
        runPreservingScroll(new Runnable() {
            @Override
            public void run() {
                translationBar.setVisibility(VISIBLE);
                ((TextView)findViewById(ViewIds.translation_label)).setText(
                        AppContainer.peekInstance().getAppContext()
                            .getString(
                                StringIds.translated_to_language,
                                new Locale(language.code).getDisplayLanguage(Locale.getDefault())));

                // With the bottom bar shown, the translation bar is lifted above it by the bar
                // height and the bottom bar is kept at its resting position.
                if (bottomBar.getVisibility() == VISIBLE) {
                    translationBar.setTranslationY(-getBottomBarHeight());
                    bottomBar.setTranslationY(0);
                }
            }
        });
    }

    public void notifyAdapterChanged() {
        // Does nothing while no adapter is attached, for example after destroy().
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    protected void setTitle(String title) {
        setTitleWithListener(title, null);
    }

    public void setTrackingEnabled(boolean isTrackingEnabled) {
        // Turns the reading tracker's recording on or off without ending the current event.
        readingTracker.setActive(isTrackingEnabled);
    }
}
