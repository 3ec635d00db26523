/*
 * Displays one newspaper issue as rendered pages and lets the reader switch to an article text
 * flow, search, media, galleries and a radio screen. onCreate resolves the issue, builds the views
 * and starts loadLayout. When the layout arrives it feeds the render view, page sliders and smart
 * flow. RenderCallbacks then report page changes, taps and link clicks, which update currentPage,
 * reading-map tracking and analytics. Toolbar buttons arrive over RxBus and are handled in
 * onPageViewEvent. onStart must create the reading-map timer before onResume and page callbacks
 * use it, and onPause, onStop and onDestroy undo what the matching start methods set up.
 */
package com.evsanor.pressreader.android;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bluelinelabs.conductor.Conductor;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.evsanor.pressreader.android.article.ArticleViewController;
import com.evsanor.pressreader.android.article.BaseController;
import com.evsanor.pressreader.android.article.EmptyController;
import com.evsanor.pressreader.android.articleview.ActionsConfig;
import com.evsanor.pressreader.android.articleview.ArticleFlowView;
import com.evsanor.pressreader.android.articleview.ArticleListener;
import com.evsanor.pressreader.android.articleview.ArticleSource;
import com.evsanor.pressreader.android.articleview.ArticleView;
import com.evsanor.pressreader.android.articleview.ArticleViewBuilder;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Optional;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.analytics.tracker.TrackerRepository;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.IssueLayout;
import com.evsanor.pressreader.android.core.article.IssueRef;
import com.evsanor.pressreader.android.core.article.Link;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.PageMediaItem;
import com.evsanor.pressreader.android.core.article.PageRef;
import com.evsanor.pressreader.android.core.article.VideoBlock;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.downloading.DownloadManager;
import com.evsanor.pressreader.android.core.errorhandling.ErrorHandler;
import com.evsanor.pressreader.android.core.events.CatalogHolder;
import com.evsanor.pressreader.android.core.events.IssueErrorEvent;
import com.evsanor.pressreader.android.core.events.PageLoadRequest;
import com.evsanor.pressreader.android.core.events.PublicationEvent;
import com.evsanor.pressreader.android.core.events.ToolbarButton;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.LocalIssueItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.net.NewspaperFavorites;
import com.evsanor.pressreader.android.core.tracking.ViewTimer;
import com.evsanor.pressreader.android.core.tracking.model.IssueEvent;
import com.evsanor.pressreader.android.core.tracking.model.ReadingBatch;
import com.evsanor.pressreader.android.core.resources.LanguageCatalog;
import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.di.NewspaperViewInjector;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.mylibrary.IssueOpenRequest;
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo;
import com.evsanor.pressreader.android.navigation.ActivityResultRouter;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.newspaperview.DoublePageNewspaperView;
import com.evsanor.pressreader.android.newspaperview.HighlightOverlay;
import com.evsanor.pressreader.android.newspaperview.NewspaperRenderView;
import com.evsanor.pressreader.android.newspaperview.NewspaperViewNavigationInDrawerPanel;
import com.evsanor.pressreader.android.newspaperview.NewspaperViewNavigationPanel;
import com.evsanor.pressreader.android.newspaperview.PageViewToolbar;
import com.evsanor.pressreader.android.newspaperview.R;
import com.evsanor.pressreader.android.newspaperview.SinglePageNewspaperView;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.pageslider.PageSliderCompact;
import com.evsanor.pressreader.android.pageslider.PageSliderView;
import com.evsanor.pressreader.android.catalogsearch.LatestIssuesRepository;
import com.evsanor.pressreader.android.radio.loader.RadioItemLoader;
import com.evsanor.pressreader.android.radio.model.IssueData;
import com.evsanor.pressreader.android.radio.model.RadioArticle;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsView;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.SimpleArticleView;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesView;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel;
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentViewFlow;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.LanguageDialog;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.OptionsBottomSheet;
import com.evsanor.pressreader.android.reading.nativeflow.drawer.DrawerCreator;
import com.evsanor.pressreader.android.reading.nativeflow.drawer.NavigationDrawerCreator;
import com.evsanor.pressreader.android.reading.nativeflow.flows.TextViewFeedView;
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;
import com.evsanor.pressreader.android.reading.nativeflow.views.toc.model.TocModel;
import com.evsanor.pressreader.android.reading.nativeflow.views.toc.view.TocPopupWindow;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.search.SearchController;
import com.evsanor.pressreader.android.search.SearchQuery;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.thumbnail.MyLibraryGroupHolder;
import com.evsanor.pressreader.android.tooltips.ToolTipDialog;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.util.KeyCodeMap;
import com.evsanor.pressreader.android.view.CalendarView;
import com.evsanor.pressreader.android.view.FixedWidthPopup;
import com.evsanor.pressreader.android.view.NavigationTarget;
import com.evsanor.pressreader.android.view.ViewUtils;
import com.evsanor.pressreader.android.view.WebViewerLayout;
import com.evsanor.pressreader.android.view.popup.PopupItem;
import com.evsanor.pressreader.android.view.popup.PopupMenuAdapter;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import pdf.odyssey.DownloadChunk;
import pdf.odyssey.PdfDocument;
import pdf.odyssey.PdfDocumentController;

import kotlin.Unit;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the activity-result router for its controllers. Both router getters return the same
 * Conductor router, which hosts article, gallery and radio controllers above an EmptyController
 * root.
 */
public class NewspaperView extends BaseActivity implements ActivityResultRouter {
    /**
     * Static so it survives recreate(). toggleArticleLayout and onActivityResult set it just
     * before recreating, and onCreate moves it into startArticleId and clears it, so only the next
     * instance sees it.
     */
    private static String pendingArticleId;
    ToolTipDialog tooltipController;
    /**
     * Article to open in the text view once the layout has loaded. loadLayout reads it only inside
     * its page-slider branch.
     */
    private String startArticleId;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Records whether the page was zoomed to fit width when the text view was last opened.
     */
    boolean wasZoomed;
    MyLibraryItem issue;
    private MyLibraryController myLibraryLoader;
    View loadingView;
    private FixedWidthPopup actionDialog;
    /**
     * Render view currently wired to callbacks and the PDF controller. attachRenderView reassigns
     * it from the switcher, so after a switch it can briefly differ from currentRenderView().
     */
    BaseRenderView renderView;
    private ViewGroup contentContainer;
    private ViewGroup mainContainer;
    /**
     * Holds two NewspaperRenderView children, at index 0 and 1. showNext flips between them, and
     * each child's getCurrent() supplies the single or double page view.
     */
    private ViewSwitcher renderSwitcher;
    private PdfDocumentController pdfDocument;
    PageSliderView pageSlider;
    /**
     * Makes sure the PDF controller is pushed to both switcher children only on the first
     * attachRenderView call.
     */
    private boolean pdfControllersAttached;
    private PageSliderCompact pageSliderCompact;
    private Publication favoriteIssue;
    private ProgressBar progressBar;
    private InputMethodManager inputMethodManager;
    private boolean smartFlowLoaded;
    private ViewTimer readingMapManager;
    /**
     * Becomes true after the first updatePageLayout. refreshUi waits for it before opening the
     * navigation panel on the cover.
     */
    private boolean pageLayoutDone;
    NewspaperViewNavigationPanel navigationInDrawer;
    private Router conductorRouter;
    NewspaperViewNavigationPanel navigationPanel;
    private Toolbar toolbar;
    private PageViewToolbar pageToolbar;
    /**
     * Side-panel target from the last layoutSidePanel setup. The panel is set up again only when
     * this changes or the panel was hidden.
     */
    private NavigationTarget lastPageLayout;
    /**
     * Null until updateNavigation first measures a position. Later calls turn the change from this
     * value into a panel movement.
     */
    private Float lastScrollX;
    private DrawerLayout drawerLayout;
    private ViewGroup sideDrawerContainer;
    /**
     * Media blocks attached over mainContainer, created lazily by handleLink. Back handling,
     * relayout and the navigation checks consult it.
     */
    private Set<PageMediaItem> pendingLinks;
    /**
     * True only while relayoutPages runs updatePageLayout. Any notifyPendingLinks call during that
     * window recycles links on the current page and keeps the set.
     */
    private boolean relayoutInProgress;
    /**
     * A 1x1 view added at the tap point on API 24+ as the popup anchor. The popup's onLoadFinish
     * removes it.
     */
    private View highlightAnchor;
    private ImageView favoriteButton;
    /**
     * Computed in loadLayout from the size of the pages 2-3 spread. In landscape it selects double
     * page mode regardless of the phone preference.
     */
    boolean tallPageLayout;
    private OrientationEventListener orientationListener;
    private int lastOrientation;
    AppConfig settings;
    RadioItemLoader layoutRepository;
    ArticlesViewModel articlesViewFactory;
    private View backButton;
    private View sideViewLeft;
    private View sideViewRight;
    private CardView articleCard;
    private ArticleView smartFlow;
    private ArticleView searchFlow;
    private boolean rightToLeft;
    private ArticleFlowView actionPopup;
    private Dialog cancelDialog;
    /**
     * Stops networkListener from running its check again while a check is still in progress.
     */
    private boolean layoutCheckRunning;
    SearchView searchView;
    String screenTitle;
    /**
     * Largest article hotspot found by the tooltip's collectItems, used to place the highlight
     * tip.
     */
    private RectF highlightRect;
    private final String tag = getClass().getSimpleName();
    private final AppSettings prefs = AppContainer.peekInstance().getUserProvider();
    private final ScreenNavigator navigator = AppContainer.peekInstance().getThemeHolder();
    /**
     * favoritesStore and userAccess are both obtained from getAccount(), so they refer to whatever
     * that accessor returns.
     */
    private final ServiceRepository favoritesStore = AppContainer.peekInstance().getAccount();
    private final TrackerRepository readingStats = AppContainer.peekInstance().getPermissions();
    private final NewspaperDao libraryRepository = AppContainer.peekInstance().getCatalogMetaProvider();
    private final AnalyticsTracker analytics = AppContainer.peekInstance().getPermissionsAdapter();
    private final MyLibraryEvents myLibrary = AppContainer.peekInstance().getLibrary();
    private final ServiceRepository userAccess = AppContainer.peekInstance().getAccount();
    private final ErrorHandler errorReporter = AppContainer.peekInstance().getConfig();
    /**
     * Article-view preference captured when the activity is built. initViews uses it to choose the
     * flow layout, and onActivityResult compares it with the current value to decide whether to
     * recreate.
     */
    private final boolean initialArticleFlag = prefs.isNewArticleView();
    /**
     * One-based page number of the page or spread on screen. In double mode, page changes from
     * links and results are snapped down to an even number.
     */
    int currentPage = 1;
    /**
     * Starts at -1 so the first onPageChanged call brings it to 0.
     */
    private int pageChangeCount = -1;
    private LatestIssuesRepository panelListener = new LatestIssuesRepository();
    private final MyLibraryGroupHolder thumbnailListener = new ThumbnailCallback(this);
    /**
     * Used only for the delayed page-read analytics. It is cleared on every page change and in
     * onStop.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Emits each favorite toggle. The LATEST strategy keeps only the newest value while the
     * debounced sync in onCreate is busy.
     */
    private final BehaviorSubject<Boolean> favoriteChanges = BehaviorSubject.create();
    private final Flowable<Boolean> favoriteChangesLatest = favoriteChanges.toFlowable(BackpressureStrategy.LATEST);
    private final Runnable hideToolbarRunnable = () -> hideToolbarIfIdle();
    /**
     * Posted two seconds after the layout loads. It hides the toolbar only if no interaction has
     * cleared autoHidePending, the current page's document is open (or there is no PDF
     * controller), and canAutoHideToolbar allows it.
     */
    private Runnable focusPageRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable can fire after the activity has begun finishing, so it returns early in
            // that case.
            if (isFinishing())
                return;

            if (autoHidePending
                    && (pdfDocument == null || pdfDocument.openDocumentForPage(currentPage, false) != null)
                    && canAutoHideToolbar()) {
                focusPage();
            }
        }
    };
    /**
     * Shared by the drawer and side-panel calendars. Picking a different date opens that issue in
     * a new screen, and picking the same date only closes the drawer on phones.
     */
    private CalendarView.SelectionListener calendarListener = new CalendarView.SelectionListener() {
        @Override
        public boolean isCollapsible() {
            // The calendar can collapse only when the navigation panel reports the issue as
            // available through panelListener.
            return navigationPanel.isIssueAvailable(panelListener);
        }

        @Override
        public void onDateSelected(Date date) {
            // Dates are compared by year and day of year, so times are ignored. For example, 10:00
            // and 18:00 on the same day count as the same issue, while 31 Dec and 1 Jan differ in
            // both fields.
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.setTime(date);
            Calendar publishYear = Calendar.getInstance();
            publishYear.setTime(issue.getIssueDate());

            // Navigate to activity for different issue
            if (favoriteIssue != null && (selectedDate.get(Calendar.YEAR) != publishYear.get(Calendar.YEAR)
                    || selectedDate.get(Calendar.DAY_OF_YEAR) != publishYear.get(Calendar.DAY_OF_YEAR))) {
                // The new request reuses the current publication's cid and service name and
                // carries only the selected date.
                NewspaperInfo newspaper = new NewspaperInfo();
                newspaper.cid = favoriteIssue.getCid();
                newspaper.date = date;
                newspaper.serviceName = issue.getServiceName();

                OpenNewspaperHelper.openWithRequest(NewspaperView.this, new IssueOpenRequest.Builder(newspaper).setInteractive(true).setFullscreen(true));
                return;
            }

            // Selecting the already-open date on a phone just closes the drawer. Tablets keep
            // their panel as it is.
            if (!DisplayUtils.isTablet()) {
                setDrawerOpen(false);
            }
        }
    };
    /**
     * Starts true and is cleared by any touch in the top 64dp, by an expanding slider, by opening
     * the text view and by opening search. Once cleared, focusPageRunnable no longer hides the
     * toolbar.
     */
    private boolean autoHidePending = true;
    /**
     * pageDisposables holds page preloads, mainDisposables lasts for the whole activity, and
     * resumeDisposables is cleared in both onPause and onResume.
     */
    private final CompositeDisposable pageDisposables = new CompositeDisposable();
    private final CompositeDisposable mainDisposables = new CompositeDisposable();
    private final CompositeDisposable resumeDisposables = new CompositeDisposable();
    /**
     * Lets loadLayout run updatePageLayout only on the first successful load, so later reloads
     * keep the page mode the user chose.
     */
    private boolean firstLoad = true;
    /**
     * Reacts to connectivity changes. When the connection is lost on an issue that is not
     * downloaded, it shows an unavailable dialog, built once and shown again after that. When the
     * connection returns and that dialog exists, it dismisses it and redraws the current page.
     */
    private final Consumer<Boolean> networkListener = new Consumer<Boolean>() {
        @Override
        public void accept(Boolean connected) {
            // Skipped while a check is already running or the activity is finishing.
            if (!layoutCheckRunning && !isFinishing()) {
                layoutCheckRunning = true;
                if (!connected && !issue.isDownloaded()) {
                    // The dialog is built and shown through runOnUiThread, so this callback does
                    // not need to be on the main thread to show it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelDialog == null) {
                                cancelDialog = new AlertDialog.Builder(NewspaperView.this).setTitle(R.string.issue_unavailable_title)
                                        .setMessage(R.string.issue_unavailable_message)
                                        .setCancelable(true)
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                // Cancelling the dialog by back or an outside tap
                                                // leaves the issue entirely, because it cannot be
                                                // read offline.
                                                if (!isFinishing()) {
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            }
                                        }).show();
                            } else {
                                cancelDialog.show();
                            }
                        }
                    });
                } else if (cancelDialog != null) {
                    cancelDialog.dismiss();
                    // Setting the same page again makes the renderer redraw what failed while
                    // offline.
                    renderView.setCurrentPage(issue.getLayout().getPage(currentPage));
                }
                layoutCheckRunning = false;
            }
        }
    };

    /**
     * Builds the newspaper tooltip dialog. canShow suppresses it while tips are disabled, the text
     * flow is visible, the page slider is showing or the dialog is outside-cancelable.
     * collectItems decides whether the article highlight hint can be shown and, if so, places it
     * next to the largest article area on screen.
     */
    private void createTooltip() {
        tooltipController = new ToolTipDialog(this, LayoutInflater.from(this).inflate(R.layout.tooltip_newspaper_view, null)) {
            @Override
            public boolean canShow() {
                // Tips are turned off globally in the reading settings.
                if (!AppContainer.peekInstance().getCoreServices().getReadingSettings().getTipsEnabled())
                    return false;

                if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE)
                    return false;

                // The slider would cover the area where the tip points.
                if (pageSlider.canShow())
                    return false;

                if (isOutsideCancelable())
                    return false;

                return super.canShow();
            }

            @Override
            protected void fillContent(View tooltipView, List<String> hintNames) {
                ((ToolTipView) getAnchorView().findViewById(R.id.tooltip_article))
                        .setVisibility(hintNames.contains("newspaper_view_highlight_invisibility") ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void collectItems(List<String> newHints) {
                // Reset first so a value from an earlier screen cannot be used to place the tip.
                highlightRect = null;
                // Registers the article hint as a candidate for newHints. The hint is removed
                // again further down if no suitable article area is found.
                prefs.addUnseenTips(newHints, new String[]{"newspaper_view_highlight_invisibility"});

                if (newHints.contains("newspaper_view_highlight_invisibility") && issue.getLayout() != null
                        && issue.getLayout().hasArticles()) {
                    BaseRenderView view = currentRenderView();
                    if (view != null) {
                        view.invalidate();

                        // Pick the largest article area on screen
                        for (HighlightOverlay box : view.getDisplayBox().getSlots()) {
                            if (box != null) {
                                for (RectF itemRect : box.getHotspots()) {
                                    // Compares areas, so for example a 100x50 hotspot (5000)
                                    // replaces a 60x60 one (3600). The first non-null hotspot is
                                    // always taken.
                                    if (highlightRect == null || highlightRect.width() * highlightRect.height() < itemRect.width() * itemRect.height()) {
                                        highlightRect = itemRect;
                                    }
                                }
                            }
                        }
                    }
                }

                // Without an article area to point at, or without articles in the layout, the
                // article hint is dropped from this round.
                if (highlightRect == null || issue == null || issue.getLayout() == null || !issue.getLayout().hasArticles()) {
                    newHints.remove("newspaper_view_highlight_invisibility");
                }

                if (newHints.contains("newspaper_view_highlight_invisibility")) {
                    // Tooltip for articles
                    ToolTipView article = getAnchorView().findViewById(R.id.tooltip_article);
                    article.getTextView().setMaxWidth(DisplayUtils.dpToPx(300));
                    article.getTextView().setText(getString(R.string.tooltip_highlight_title) + "\n" + getString(R.string.tooltip_highlight_message));
                    // The tip is kept below the toolbar: the top margin is the toolbar height
                    // minus 5dp of overlap.
                    int topMargin = (int) (getResources().getDimensionPixelOffset(R.dimen.toolbar_height) - DisplayUtils.density * 5.0F);

                    Rect availableSpace = new Rect(0, topMargin, contentContainer.getWidth(), contentContainer.getHeight());

                    // With system bars in use, the bottom is also raised by 25dp so the tip stays
                    // clear of the navigation bar.
                    if (usesSystemToolbar()) {
                        availableSpace.bottom = (int) (availableSpace.bottom - DisplayUtils.density * 25.0F);
                    }

                    ArrayList<Rect> hotSpots = new ArrayList<>();
                    if (highlightRect != null) {
                        // placeAuto receives an empty list of other hotspots and fits the tip
                        // around the rectangle of the chosen article.
                        article.placeAuto(hotSpots, new Rect((int) highlightRect.left, (int) highlightRect.top,
                                        (int) highlightRect.right, (int) highlightRect.bottom),
                                availableSpace);
                    }

                    // If placeAuto could not make the tip visible within availableSpace, the hint
                    // is dropped from newHints.
                    if (article.getVisibility() != View.VISIBLE) {
                        newHints.remove("newspaper_view_highlight_invisibility");
                    }
                }
            }
        };
    }

    /**
     * Toggles full-screen mode and recreates the activity. Window flags, system-bar handling and
     * render-view padding are all set up during creation from this preference, so a recreate is
     * needed to apply it.
     */
    private void toggleOptionAndRecreate(FixedWidthPopup dialog, View sender, PopupItem item, int index) {
        dismissActionDialog(dialog);
        prefs.setFullScreenMode(!prefs.isFullScreenMode());

        // The current page is stored on the library copy before recreate(), so the recreated
        // activity opens the same page. The item is looked up by the issue's id.
        MyLibraryItem libraryIssue = myLibrary().findByKeyIgnoreCase(issue.getIssueId());
        if (libraryIssue != null) {
            libraryIssue.setCurrentPage(issue.getCurrentPage());
        }

        // recreate() rebuilds the activity, and the new instance reads the saved current page from
        // the library copy.
        recreate();
    }

    /**
     * Handles toolbar button events received over RxBus while the activity is resumed. Any
     * exception is reported together with the issue title and date. The finally block always
     * refreshes the UI and navigation, because most actions change what is visible.
     */
    private void onPageViewEvent(ToolbarButton event) {
        ToolbarButton.ToolbarItemType action = event.type;
        try {
            if (ToolbarButton.ToolbarItemType.Title.equals(action)) {
                showToolbar();
                // The title button opens the drawer only while the page view is showing. The
                // drawer edge follows the reading direction.
                if (smartFlow.getVisibility() != View.VISIBLE) {
                    drawerLayout.openDrawer(rightToLeft ? Gravity.RIGHT : Gravity.LEFT);
                }
            } else if (ToolbarButton.ToolbarItemType.PageSlider.equals(action)) {
                showPageSelector(event.view);
            } else if (ToolbarButton.ToolbarItemType.SetCurrentPage.equals(action)) {
                // Moves the page view to the page of the article currently shown in the smart
                // flow.
                Article article = smartFlow.getArticle();
                if (article != null) {
                    renderView.setCurrentPage(article.getPage());
                }
            } else if (ToolbarButton.ToolbarItemType.PageMode.equals(action)) {
                // Toggles between single and double page. Each switch method returns at once if
                // the requested mode is already active.
                if (isSinglePageMode()) {
                    switchToDoublePage();
                } else {
                    switchToSinglePage();
                }
            } else if (ToolbarButton.ToolbarItemType.PageView.equals(action)) {
                hideSmartFlow();
                if (!DisplayUtils.isTablet()) {
                    setDrawerOpen(false);
                }
            } else if (ToolbarButton.ToolbarItemType.TextView.equals(action)) {
                openTextView(null);
                if (!DisplayUtils.isTablet()) {
                    setDrawerOpen(false);
                }
            } else if (ToolbarButton.ToolbarItemType.Radio.equals(action)) {
                openRadio();
            } else if (ToolbarButton.ToolbarItemType.Favorites.equals(action)) {
                toggleFavorite();
            } else if (ToolbarButton.ToolbarItemType.Font.equals(action)) {
                // Only the web-view flow has an article settings panel. The native flow is served
                // by the FontIncrease and FontDecrease buttons instead.
                if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE && smartFlow instanceof ArticleHtmlWebViewRoot) {
                    ((ArticleHtmlWebViewRoot) smartFlow).openArticleSettings();
                }
            } else if (ToolbarButton.ToolbarItemType.FontIncrease.equals(action)) {
                if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE && smartFlow instanceof NativeSmartFlow) {
                    ((NativeSmartFlow) smartFlow).increaseTextScale();
                }
            } else if (ToolbarButton.ToolbarItemType.FontDecrease.equals(action)) {
                if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE && smartFlow instanceof NativeSmartFlow) {
                    ((NativeSmartFlow) smartFlow).decreaseTextScale();
                }
            } else if (ToolbarButton.ToolbarItemType.More.equals(action)) {
                openMore(event.view);
            } else if (ToolbarButton.ToolbarItemType.Share.equals(action)) {
                openShare(event.view);
            } else if (ToolbarButton.ToolbarItemType.Bookmarks.equals(action)) {
                openBookmarks(event.view);
            }
        } catch (Throwable e1) {
            e1.printStackTrace();
            logger().handle(new Throwable("NewspaperView.onPageViewEvent failed with action " + event.type.toString() + " "
                    + e1.getMessage() + " newspaper=" + issue.getTitle() + " " + issue.getIssueDate()));
        } finally {
            refreshUi();
            updateNavigation();
        }
    }

    /**
     * Accepts null. Besides dismissing the popup, it closes the drawer on phones, because the
     * popup menus are opened from there.
     */
    private void dismissActionDialog(ListPopupWindow dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }

        if (!DisplayUtils.isTablet()) {
            setDrawerOpen(false);
        }
    }

    /**
     * Keeps navigation chrome in step with the render view. It updates the drawer lock, then
     * either lays out the side panel (boundary-pages mode) or moves the navigation panel by the
     * horizontal distance the pages scrolled.
     */
    private void updateNavigation() {
        updateDrawerLock();
        if (hasSideLayout()) {
            layoutSidePanel();
            return;
        }
        if (navigationPanel == null)
            return;

        if (!canNavigatePages())
            return;

        BaseRenderView view = currentRenderView();
        if (view == null)
            return;

        // Auto-scroll is off only for the double-page cover: double mode, not fit-width, page 1.
        boolean autoScroll = view.isFitWidth() || view.isSinglePageMode() || currentPage != 1;
        navigationPanel.setAutoScrollEnabled(autoScroll);

        float newScrollX = view.getX();
        // On the cover and page 2 of an unzoomed double spread, the panel position is set as an
        // absolute fraction instead of a relative move. For example, for left-to-right on page 2,
        // a previous sibling at x=340 with PAGE_SIDE_OFFSET 40 and panel max width 600 gives a
        // slide fraction of 300/600 = 0.5.
        if ((currentPage == 1 || currentPage == 2) && !view.isSinglePageMode() && !view.isFitWidth()) {
            BaseRenderView doublePageView = (DoublePageNewspaperView) view;
            if (currentPage == 2) {
                if (rightToLeft) {
                    newScrollX = doublePageView.getSiblingNextX() + doublePageView.getSiblingNextWidth();
                } else {
                    newScrollX = doublePageView.getSiblingPrevX();
                }
            } else if (currentPage == 1 && rightToLeft) {
                newScrollX = doublePageView.getDisplayBoxXRight();
            }

            if (rightToLeft) {
                // For right-to-left, the fraction is measured from the view's right edge: (width -
                // x) / maxWidth.
                navigationPanel.setSlideFraction((view.getWidth() - newScrollX) / navigationPanel.getMaxWidth());
            } else {
                newScrollX -= (float) DoublePageNewspaperView.PAGE_SIDE_OFFSET;
                navigationPanel.setSlideFraction(newScrollX / navigationPanel.getMaxWidth());
            }
            // Stored so the next relative move starts from this absolute position.
            lastScrollX = newScrollX;
            return;
        }

        // Save scroll position for initial state
        if (lastScrollX == null) {
            // On the first relative update, lastScrollX is seeded as offset + x. For
            // left-to-right, the first delta is therefore -PAGE_SIDE_OFFSET.
            lastScrollX = DoublePageNewspaperView.PAGE_SIDE_OFFSET + newScrollX;
        }

        // The sign is flipped for right-to-left. With auto-scroll the panel always moves by
        // -|delta|. For example, x going from 100 to 160 moves the panel by 60 without auto-scroll
        // and by -60 with it.
        float delta = (rightToLeft ? -1 : 1) * (newScrollX - lastScrollX);
        navigationPanel.moveBy(autoScroll ? -Math.abs(delta) : delta);
        lastScrollX = newScrollX;
    }

    /**
     * Loads the issue layout asynchronously and applies it on the main thread. On success it sizes
     * the spread, applies page or article extras, sets the page mode on first load, starts the
     * smart flow and sliders, and schedules tooltips and toolbar hiding. An issue with no pages
     * ends the activity through finishWithError. Errors are reported and logged only.
     */
    private void loadLayout(boolean reload) {
        mainDisposables.add(issue.loadContentsAsync(reload).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<IssueLayout>() {
            private Boolean prepareArticles() {
                // Runs on the io scheduler. Its result tells onArticlesPrepared whether the
                // article stats are ready.
                return issue.loadArticleStats();
            }

            private void onArticlesPrepared(IssueLayout layout, Boolean ready) {
                // Redraws article areas and preloads smart-flow pages only when stats are ready
                // and the issue and render view still exist.
                if (ready && issue != null && renderView != null) {
                    renderView.getDisplayBox().invalidateArticles();
                    renderView.postInvalidate();
                    if (smartFlowLoaded) {
                        pageDisposables.add(smartFlow.preloadPages(layout.getPages()).subscribe());
                    }
                }
            }

            @Override
            public void accept(IssueLayout layout) {
                if (isFinishing())
                    return;

                // Requires more than two pages because pages 2 and 3 are read. spreadWidth scales
                // the pages 2-3 spread to the short side of the view: with a 1000x1600 view, page
                // 2 height 1400 and both widths 1000, it is 1000/1400*2000 ≈ 1428. That exceeds
                // 0.7*1600 = 1120, so tallPageLayout becomes true.
                if (issue.getPageCount() > 2) {
                    int maxSize = renderView.getHeight() > renderView.getWidth() ? renderView.getHeight() : renderView.getWidth();
                    int spreadWidth = (int) ((renderView.getHeight() < renderView.getWidth() ? renderView.getHeight() : renderView.getWidth()) * 1.0F
                            / issue.getLayout().getPage(2).bounds.height
                            * (issue.getLayout().getPage(2).bounds.width + issue.getLayout().getPage(3).bounds.width));
                    tallPageLayout = spreadWidth > maxSize * 0.7;
                }

                if (issue != null && issue.getPageCount() > 0) {
                    updatePageData();

                    // Captured before clearing, so only the first successful load runs
                    // updatePageLayout below.
                    boolean wasFirstLoad = firstLoad;
                    firstLoad = false;
                    loadingView.setVisibility(View.GONE);

                    // The page_number extra sets the start page. The article_id extra sets the
                    // page from the article only if no page_number was given, and in either case
                    // it schedules a scroll to that article.
                    Bundle params = getIntent().getExtras();
                    if (params != null) {
                        boolean hasPage = params.containsKey("page_number");
                        if (hasPage)
                            currentPage = params.getInt("page_number");

                        if (params.containsKey("article_id")) {
                            Article article = issue.getLayout().findArticle(params.getString("article_id"));
                            if (article != null) {
                                if (!hasPage)
                                    currentPage = article.getPage().getNumber();

                                scheduleArticleScroll(article, false);
                            }
                        }
                    }

                    // Only the first successful load lays out pages. Reloads keep the current
                    // single or double mode.
                    if (wasFirstLoad)
                        updatePageLayout();

                    if (issue.getLayout() != null && issue.getLayout().hasArticles()) {
                        // Restricted instant-app users get article stats on a background thread.
                        // onArticlesPrepared redraws once they are ready.
                        if (settings().getAppMode().isInstantApp() && !userAccess().isAuthorized()) {
                            mainDisposables.add(Single.fromCallable(() -> prepareArticles())
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(ready -> onArticlesPrepared(layout, ready)));
                        }

                        if (issue.isRadioSupported() && settings().getSettingsOptions().isRadioSupport()) {
                            // Fetches the radio layout to mark matching articles. Errors are
                            // swallowed, and the value is discarded after the doOnSuccess marking.
                            mainDisposables.add(loadIssueLayout().ignoreElement().onErrorComplete().subscribe());
                        }

                        // The library's own copy of this issue is given the same layout object, so
                        // both share it.
                        MyLibraryItem localIssue = myLibrary().findByKeyIgnoreCase(issue.getIssueId());
                        if (localIssue != null) {
                            localIssue.setLayout(issue.getLayout());
                        }

                        initSmartFlow(reload);
                        // textViewing tracks whether the layout has articles. The action popup is
                        // reset so the flag takes effect.
                        actionPopup.getActionsConfig().textViewing = true;
                        actionPopup.reset();
                    } else {
                        actionPopup.getActionsConfig().textViewing = false;
                        actionPopup.reset();
                        initSmartFlow(reload);
                    }

                    if (pageSlider != null) {
                        if (pageSliderCompact != null) {
                            pageSliderCompact.setDocument(issue);
                            pageSliderCompact.setSliderVisible(true);
                        }
                        pageSlider.setDocument(issue);
                        PageSliderView.PageSliderListener sliderListener = new PageSliderView.PageSliderListener() {
                            @Override
                            public void onVisibilityChanged(boolean expanded) {
                                if (expanded) {
                                    autoHidePending = false;
                                } else {
                                    showToolbar();
                                }
                                refreshUi();
                            }

                            @Override
                            public void onPageSelected(int page) {
                                goToPage(page);
                            }
                        };
                        // Opens the article carried over from a recreate, only if it still exists
                        // in the new layout.
                        if (!TextUtils.isEmpty(startArticleId)) {
                            Article article = issue.getLayout().findArticle(startArticleId);
                            if (article != null) {
                                openTextView(article);
                            }
                        }

                        // The same listener serves both sliders. Expanding a slider stops
                        // auto-hide, collapsing it shows the toolbar, and picking a page goes to
                        // it.
                        pageSlider.listener = sliderListener;
                        if (pageSliderCompact != null) {
                            pageSliderCompact.listener = sliderListener;
                        }
                    }

                    // Checked again because the calls above can finish the activity.
                    if (isFinishing())
                        return;

                    // Tooltips are checked now and again after 4 seconds. A pending idle-hide is
                    // removed and focusPageRunnable is posted for 2 seconds later.
                    tooltipController.refresh(0L);
                    MainThreadHandler.getMainHandler().removeCallbacks(hideToolbarRunnable);
                    MainThreadHandler.getMainHandler().postDelayed(focusPageRunnable, 2000L);
                    tooltipController.refresh(4000L);

                    if (reload)
                        renderView.postInvalidate();

                    refreshUi();
                    return;
                }
                finishWithError();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) {
                logger().handle(error);
                Logger.error("LoadLayout", error);
            }
        }));
    }

    /**
     * Toggles whether article highlights stay visible in full screen, then redraws the current
     * page.
     */
    private void toggleHighlightAndInvalidate(FixedWidthPopup dialog, View sender, PopupItem item, int index) {
        dismissActionDialog(dialog);
        prefs.setShowHighlightFullScreen(!prefs.isShowHighlightFullScreen());
        View view = currentRenderView();

        if (view != null)
            view.invalidate();
    }

    /**
     * Saves single-page mode for this publication. On phones it also clears the forced double
     * flag, so updatePageLayout keeps single mode later.
     */
    private void switchToSinglePage() {
        if (isSinglePageMode())
            return;

        if (issue != null) {
            prefs.setSinglePageMode(issue.getCid(), true);
            if (!DisplayUtils.isTablet()) {
                prefs.setForceDoublePageMode(issue.getCid(), false);
            }
        }

        showSinglePage();
    }

    /**
     * Lays out the pages again after a configuration or orientation change. Feed listeners are
     * reattached only when forceSync is false. An open action dialog is dismissed and reopened
     * 250ms later, and visible drawers are closed after 250ms.
     */
    private void relayoutPages(boolean forceSync) {
        updateArticleToolbar(!forceSync);
        FixedWidthPopup dialog = actionDialog;
        if (dialog != null && dialog.isShowing()) {
            actionDialog.dismiss();
            actionDialog = null;
            MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showActionPopup(null, true, true, true);
                }
            }, 250L);
        }

        // The flag marks this pass so that notifyPendingLinks recycles media on the current page
        // instead of reattaching it.
        relayoutInProgress = true;
        updatePageLayout();
        relayoutInProgress = false;

        tooltipController.refresh(1000L);
        if (drawerLayout.isShown()) {
            MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.closeDrawers();
                }
            }, 250L);
        }

        updateNavigation();
    }

    /**
     * Pushes an image gallery controller onto the Conductor router. It receives the resource ids
     * plus the issue date, display name and current page as strings.
     */
    private void openImageGallery(ArrayList<String> photoList) {
        Bundle args = new Bundle();
        args.putStringArrayList("resource_ids", photoList);
        args.putString("NEWSPAPER_DATE", issue.getIssueInfo().getDateString());
        args.putString("NEWSPAPER_SLUG", issue.getIssueInfo().getDisplayName());
        args.putString("NEWSPAPER_PAGE", String.valueOf(currentPage));
        ImageGalleryController galleryController = new ImageGalleryController(args);
        getFirstRouter().pushController(RouterTransaction.with(galleryController)
                .pushChangeHandler(AppContainer.peekInstance().getThemeHolder().createChangeHandler(true)));
    }

    /**
     * Result code 1 makes a caller that handles this the way onActivityResult case 1 does close as
     * well.
     */
    private void finishWithError() {
        Toast.makeText(this, getString(R.string.error_opening_issue), Toast.LENGTH_SHORT).show();
        setResult(1);
        finish();
    }

    private void hideNavigationPanel() {
        navigationPanel.setOpen(false);
    }

    /**
     * Opens the radio screen for this issue with request code 3, which onActivityResult case 3
     * handles. The start article is the first article of the current page when that page is past
     * 1. Otherwise, in double mode and before the last page, it is the first article of the next
     * page. For example, on cover page 1 in double mode, page 2's first article is used.
     */
    private void openRadio() {
        Bundle bundle = navigator().createRadioArgs(issue.getTitle(), issue.getCid(), issue.getIssueDateString(), issue.getServiceName(), true);

        if (issue.getLayout() != null) {
            List<Article> articles = issue.getLayout().getPage(issue.getCurrentPage()).getArticles();
            if (articles != null && articles.size() > 0 && issue.getCurrentPage() > 1) {
                bundle.putString("issue_article_id", articles.get(0).getPrimarySlug());
            } else if (issue.getCurrentPage() < issue.getPageCount() && !isSinglePageMode()) {
                List<Article> nextArticles = issue.getLayout().getPage(issue.getCurrentPage() + 1).getArticles();
                if (nextArticles != null && nextArticles.size() > 0) {
                    bundle.putString("issue_article_id", nextArticles.get(0).getPrimarySlug());
                }
            }
        }
        analytics().openCatalog(this, Publication.fromLibraryItem(issue));
        navigator().openRadio(getFirstRouter(), bundle, 3);
    }

    /**
     * Forces the current page to render again. A fit-width zoom state is captured first and
     * restored afterwards, so the reader keeps position.
     */
    private void reloadCurrentPage() {
        BaseRenderView.RenderViewState renderState;
        if (renderView.isFitWidth()) {
            renderState = renderView.getRenderViewState();
        } else {
            renderState = null;
        }
        renderView.setCurrentPage(issue.getLayout().getPage(issue.getCurrentPage()), true);
        if (renderState != null) {
            renderView.restoreRenderViewState(renderState);
        }
        tooltipController.refresh(4000L);
    }

    /**
     * The native flow receives a clone of the issue, not the shared instance. Callers reach this
     * only when smartFlow is a NativeSmartFlow.
     */
    private void showIssueInSmartFlow() {
        ((NativeSmartFlow) smartFlow).openTextView((MyLibraryItem) issue.clone());
    }

    private void refreshPageSliders() {
        if (issue.getLayout() != null && pageSlider != null) {
            pageSlider.setDocument(issue);
        }
    }

    /**
     * Chosen from the PDF error dialog. It closes the viewer and posts an IssueErrorEvent for the
     * issue.
     */
    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
        RxBus.getInstance().post(new IssueErrorEvent(issue));
    }

    /**
     * When the top controller is an article view over the native flow, it pops that controller and
     * reopens its current article with its translation in the flow.
     */
    private void openArticleFromController() {
        BaseController controller = currentSmartFlowPage();
        if (controller instanceof ArticleViewController && smartFlow instanceof NativeSmartFlow) {
            getFirstRouter().popCurrentController();
            ArticlesView view = ((ArticleViewController) controller).getArticlesView();
            ((NativeSmartFlow) smartFlow)
                    .openTranslatedArticle(view.getCurrentArticle(), view.getPostTranslation());
        }
    }

    private AnalyticsTracker analytics() {
        return analytics;
    }

    /**
     * Releases the render view's resources and detaches its touch and render listeners. A null
     * view is ignored.
     */
    private void releaseRenderView(BaseRenderView renderView) {
        if (renderView == null)
            return;

        renderView.releaseResources();
        renderView.setOnTouchListener(null);
        renderView.setListener(null);
    }

    private AppConfig settings() {
        return settings;
    }

    /**
     * Attaches tracked media blocks again after the page layout changes. During relayout, links on
     * the current page are recycled and the set is kept. Otherwise every link is attached and the
     * set is cleared. For example, mid-relayout on page 4, a page-4 video is recycled while a
     * page-6 video is attached.
     */
    private void notifyPendingLinks() {
        if (pendingLinks != null && pendingLinks.size() > 0) {
            for (PageMediaItem link : pendingLinks) {
                if (relayoutInProgress && link.getPageNumber() == currentPage) {
                    link.recycle();
                    continue;
                }
                link.attachView(mainContainer);
            }

            if (!relayoutInProgress)
                pendingLinks.clear();
        }
    }

    private ErrorHandler logger() {
        return errorReporter;
    }

    private void onBackButtonClick(View view) {
        smartFlow.release();
    }

    /**
     * Balances the counter increment from markIssueOpened on the library copy.
     */
    private void resetMyLibraryIssue() {
        MyLibraryItem myLibraryItem = myLibrary().findByKeyIgnoreCase(issue.getIssueId());
        if (myLibraryItem != null) {
            myLibraryItem.decrementCounter();
        }
    }

    /**
     * Asks the switcher's visible child for its current view. Without a switcher it falls back to
     * the renderView field.
     */
    private BaseRenderView currentRenderView() {
        if (renderSwitcher != null) {
            NewspaperRenderView switcherView = (NewspaperRenderView) renderSwitcher.getCurrentView();
            return switcherView != null ? switcherView.getCurrent() : null;
        }

        return renderView;
    }

    private void clearSearch() {
        if (searchView != null) {
            searchView.restoreQuery();
        }
    }

    private TrackerRepository readingStats() {
        return readingStats;
    }

    private void onLayoutContentLoaded() {
        updateToolbarState();
    }

    /**
     * Passes the new configuration to every BaseController in the backstack, including those not
     * on top.
     */
    private void dispatchConfiguration(Router container, Configuration config) {
        for (RouterTransaction transaction : container.getBackstack()) {
            Controller controller = transaction.controller();
            if (controller instanceof BaseController) {
                ((BaseController) controller).onConfigChanged(config);
            }
        }
    }

    /**
     * Converts the issue's one-based current page into a zero-based index into the page list, so
     * page 3 is element 2. It reads issue.getCurrentPage(), not the currentPage field. It returns
     * null when there is no issue or no page list.
     */
    final Page currentPageSpec() {
        MyLibraryItem item = issue;
        if (item == null)
            return null;

        IssueLayout layout = item.getLayout();
        if (layout != null && layout.getPages() != null) {
            return (Page) layout.getPages().get(issue.getCurrentPage() - 1);
        }
        return null;
    }

    /**
     * Adds a listener to the action popup for the article (or page) being acted on. It resumes
     * reading-map tracking, clears the highlight and hides chrome when loading finishes. It also
     * routes bookmarks, comments, opinions, search and radio navigation back here.
     */
    private void setupActionCallbacks(Article article, int page) {
        if (!isFinishing()) {
            ArticleFlowView popup = actionPopup;
            if (popup != null) {
                popup.addListener(new ArticleListener() {
                    @Override
                    public void onUrlChanged(String articleId, String bookmarkId) {
                        updateArticleBookmark(articleId, bookmarkId, true);
                    }

                    @Override
                    public void onLoadFinish() {
                        // Tracking was paused when the popup opened, in showArticleActions or
                        // showArticlePopup.
                        readingMapManager.resume();
                        renderView.setHighlightCurrentArticle(false, article);
                        if (prefs.isFullScreenMode()) {
                            setToolbarVisible(false);
                        }
                        // Removes the temporary anchor view that showArticlePopup added on API
                        // 24+.
                        if (highlightAnchor != null) {
                            contentContainer.removeView(highlightAnchor);
                            highlightAnchor = null;
                        }
                    }

                    @Override
                    public void onBack() {
                        Bundle bundle = navigator().createRadioArgs(issue.getTitle(), issue.getCid(),
                                issue.getIssueDateString(), issue.getServiceName(), true);
                        // Radio starts at the tapped article when there is one, and otherwise at
                        // the page number given to this method.
                        if (article != null) {
                            bundle.putString("issue_article_id", article.getPrimarySlug());
                        } else {
                            bundle.putInt("issue_page", page);
                        }
                        setSystemToolbarVisible(true);
                        analytics().openCatalog(NewspaperView.this, Publication.fromLibraryItem(issue));
                        navigator().openRadio(getFirstRouter(), bundle, 3);
                    }

                    @Override
                    public void onArticleDeleted(Article selected) {
                        openTextView(selected);
                    }

                    @Override
                    public void onCommentsCountChanged(String articleId, int count) {
                        updateCommentCount(articleId, count, false);
                    }

                    @Override
                    public void onArticleSelected(Article selected) {
                        showArticleActions(selected);
                    }

                    @Override
                    public void onOpinion(Opinion opinion) {
                        if (smartFlow != null) {
                            smartFlow.setOpinion(opinion);
                        }
                    }

                    @Override
                    public void onArticleClick(Article selected, View view) {
                        previewArticle(selected, view);
                    }

                    @Override
                    public void onSearchOpen(SearchQuery result) {
                        smartFlow.setSearch(result);
                        // An open search must keep the toolbar in view, so auto-hide is disabled.
                        autoHidePending = false;
                        setToolbarVisible(true);
                    }

                    @Override
                    public void onLoadStart() {
                        updatePageData();
                    }
                });
            }
        }
    }

    private void postLayoutContentLoaded() {
        MainThreadHandler.getMainHandler().post(() -> onLayoutContentLoaded());
    }

    private MyLibraryEvents myLibrary() {
        return myLibrary;
    }

    /**
     * Opens the page-level action popup anchored at sender, or at the drawer's More view. Pending
     * auto-hide runnables are cancelled so the toolbar stays visible. The popup is placed at the
     * anchor's screen x and at its top minus half its height: an anchor at (500, 200) with height
     * 40 gives (500, 180).
     */
    private void showActionPopup(View sender, boolean searchEnabled, boolean shareEnabled, boolean bookmarksEnabled) {
        try {
            MainThreadHandler.getMainHandler().removeCallbacks(hideToolbarRunnable);
            MainThreadHandler.getMainHandler().removeCallbacks(focusPageRunnable);
            View anchor = sender != null ? sender : navigationInDrawer.getMoreView();
            // The image server path is passed only when the smart flow exposes one, and null
            // otherwise.
            String serverUrl = smartFlow != null && smartFlow.getImageServer() != null ? smartFlow.getImageServer().getPath() : null;
            int[] pos = new int[2];
            anchor.getLocationOnScreen(pos);
            actionPopup.addListener(new ArticleListener() {
                @Override
                public void onBack() {
                    openRadio();
                }

                @Override
                public void onMenu() {
                    showActionDialog(sender);
                }
            });
            actionPopup.attachView(null);
            // Article-specific actions are hidden because this popup acts on the page, not on one
            // article.
            actionPopup.getActionsConfig().articleActionsVisible = false;
            actionPopup.loadPage(pos[0], pos[1] - anchor.getHeight() / 2, serverUrl, currentPage, searchEnabled, shareEnabled, bookmarksEnabled);
        } catch (Throwable e1) {
            e1.printStackTrace();
            logger().handle(new Throwable("NewspaperView.showActionDialog failed. " + e1.getMessage()));
        }
    }

    private NewspaperDao libraryRepository() {
        return libraryRepository;
    }

    /**
     * Takes the ids of every cell in the radio layout map and marks the layout's articles whose
     * names match. Rows run from 0 through getLastSectionIndex() and columns from 0 through
     * getLastPageIndex(row), both inclusive. Each cell contributes four id forms.
     */
    private void markBookmarkedArticles(IssueData layoutMap) {
        IssueLayout layout = issue.getLayout();
        Set<String> bookmarkedAreas = new HashSet<>();

        for (int row = 0; row < layoutMap.getLastSectionIndex() + 1; row++) {
            for (int column = 0; column < layoutMap.getLastPageIndex(row) + 1; column++) {
                RadioArticle cell = layoutMap.getArticle(row, column);
                if (cell != null) {
                    bookmarkedAreas.add(cell.getArticleId());
                    bookmarkedAreas.add(cell.getArticleIdLong());
                    bookmarkedAreas.add(cell.getArticleKey());
                    bookmarkedAreas.add(cell.getRegionId());
                }
            }
        }

        // Search articles matching the map cells
        for (Article article : layout.getArticles()) {
            // When any member of an article's chain matches, that member is marked matched and
            // every member of the chain is marked group-matched.
            List<Article> subAreas = article.getChain(true);
            for (Article subArea : subAreas) {
                if (bookmarkedAreas.contains(subArea.getName())) {
                    subArea.setMatched(true);
                    for (Article updateArea : subAreas) {
                        updateArea.setGroupMatched(true);
                    }
                }
            }
        }
    }

    private ScreenNavigator navigator() {
        return navigator;
    }

    /**
     * Width reserved for the side navigation panel: its dimension when the panel is enabled, and 0
     * otherwise. onCreate uses it to size the panel stub.
     */
    public static int getNavigationBarOffset() {
        return isSidePanelEnabled()
                ? AppContainer.peekInstance().getAppContext().getResources().getDimensionPixelOffset(R.dimen.navigation_panel_width)
                : 0;
    }

    /**
     * Runs after the toolbar's idle delay. It hides the toolbar only if the action bar is still
     * showing and auto-hide is allowed.
     */
    private void hideToolbarIfIdle() {
        if (!isFinishing() && getSupportActionBar().isShowing() && canAutoHideToolbar()) {
            focusPage();
        }
    }

    private void openBookmarks(View sender) {
        showActionPopup(sender, false, false, true);
    }

    private NewspaperRenderView currentRenderSwitcherView() {
        return (NewspaperRenderView) renderSwitcher.getCurrentView();
    }

    /**
     * Returns Unit so it can be used with Single.fromCallable on the io scheduler in onCreate.
     */
    private Unit markIssueRead() {
        issue.setRead(true);
        return Unit.INSTANCE;
    }

    /**
     * Handles a tapped media item. Video, YouTube and audio items are attached as players over
     * mainContainer, tagged with the current page and tracked in pendingLinks. A gallery opens
     * only when it has photos. A web link is opened after formatting it with the issue's cid and
     * date.
     */
    private void handleLink(PageMediaItem link) {
        switch (link.getMediaType()) {
            case video:
            case youtube:
            case audio: {
                // The panel is hidden after 500ms and the toolbar is hidden so the player has the
                // screen.
                hideNavigationPanelDelayed();
                focusPage();
                if (pendingLinks == null) {
                    pendingLinks = new HashSet<>();
                }
                // These media types are handled as VideoBlock. The player is tagged with the page
                // so relayout and the back handling can find it.
                VideoBlock mediaLink = (VideoBlock) link;
                mediaLink.setPageNumber(currentPage);
                mediaLink.setListener(new MediaInfo(issue.getIssueInfo().getDateString(), issue.getIssueInfo().getDisplayName(),
                        String.valueOf(currentPage)));
                mediaLink.attach(this, mainContainer);
                pendingLinks.add(link);
                break;
            }
            case imageGallery: {
                ArrayList<String> photoList = link.getGalleryLinks();
                if (photoList != null && !photoList.isEmpty()) {
                    hideNavigationPanelDelayed();
                    openImageGallery(photoList);
                }
                break;
            }
            case webView:
                navigator().openUrl(this, AppContainer.peekInstance().getDispatcher().format(link.getWebViewUrl(), issue.getCid(), issue.getIssueDate()));
                break;
            default:
                break;
        }
    }

    private ServiceRepository favoritesRepository() {
        return favoritesStore;
    }

    private void openMore(View sender) {
        showActionPopup(sender, true, true, true);
    }

    private ServiceRepository userAccess() {
        return userAccess;
    }

    private void logError(Throwable error) {
        Logger.error(tag, error);
    }

    /**
     * On tablets this opens or closes the navigation panel. On phones it opens the drawer on the
     * side that matches the reading direction, or closes every drawer.
     */
    private void setDrawerOpen(boolean open) {
        if (DisplayUtils.isTablet()) {
            if (navigationPanel != null)
                navigationPanel.setOpen(open);
        } else if (open) {
            if (!drawerLayout.isDrawerOpen(rightToLeft ? Gravity.RIGHT : Gravity.LEFT))
                drawerLayout.openDrawer(rightToLeft ? Gravity.RIGHT : Gravity.LEFT);
        } else {
            drawerLayout.closeDrawers();
        }
    }

    private int statusBarHeight() {
        return DisplayUtils.getStatusBarHeight(this);
    }

    /**
     * Rebuilds the overflow menu each time, dismissing any previous one. A font settings entry
     * appears only while the text flow is visible. The display options come from
     * addSettingsMenuItem. Failures are reported rather than thrown.
     */
    private void showActionDialog(View anchor) {
        try {
            if (anchor == null) {
                anchor = navigationInDrawer.getMoreView();
            }
            if (actionDialog != null) {
                actionDialog.dismiss();
            }
            actionDialog = FixedWidthPopup.create(this);
            List<PopupItem> actions = new ArrayList<>();
            if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE) {
                actions.add(new PopupItem(0, R.drawable.ic_font, getString(R.string.font_settings), null,
                        (view, item, index) -> onWebViewAction(view, item, index)));
            }

            addSettingsMenuItem(actionDialog, actions);

            actionDialog.setAdapter(new PopupMenuAdapter(this, actions));
            actionDialog.setAnchorView(anchor);
            actionDialog.show();
        } catch (Throwable e1) {
            e1.printStackTrace();
            logger().handle(new Throwable("NewspaperView.showActionDialog failed. " + e1.getMessage()));
        }
    }

    /**
     * Checks only the last child of the group. For example, with three children only index 2 is
     * tested, and null is returned otherwise.
     */
    private ArticlesView findArticlesView(ViewGroup group) {
        int childCount = group.getChildCount();
        if (childCount > 0) {
            childCount--;
            if (group.getChildAt(childCount) instanceof ArticlesView) {
                return (ArticlesView) group.getChildAt(childCount);
            }
        }
        return null;
    }

    /**
     * Syncs the favorite state for this publication with the service named by the issue, on the io
     * scheduler.
     */
    private Completable createFavoriteSync(Boolean isFavorite) {
        return new NewspaperFavorites().setFavorite2(favoritesRepository().findByName(issue.getServiceName()), favoriteIssue, isFavorite)
                .subscribeOn(Schedulers.io());
    }

    private void openShare(View sender) {
        showActionPopup(sender, false, true, false);
    }

    private BaseController currentSmartFlowPage() {
        // Returns the controller of the last backstack entry, or null when there are no entries.
        if (conductorRouter.getBackstackSize() > 0)
            return (BaseController) conductorRouter.getBackstack().get(conductorRouter.getBackstackSize() - 1).controller();

        return null;
    }

    /**
     * Only in system-toolbar mode, that is API 19+ and full screen. Showing keeps only the layout
     * flags, so content stays laid out behind the bars. Hiding also hides the navigation and
     * status bars in sticky immersive mode.
     */
    @TargetApi(19)
    private void setSystemToolbarVisible(boolean show) {
        System.out.println(">>> showSystemToolbar:  " + show);
        if (usesSystemToolbar()) {
            if (show) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

    /**
     * Runs the default back action. An IllegalStateException from it is ignored so back handling
     * does not crash.
     */
    void superOnBackPressed() {
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            // Ignored
        }
    }

    /**
     * Shows the table of contents as a drop-down under the anchor. A selected page goes through
     * onPageSelected. The popup is bound to the issue only after it is shown.
     */
    private void showPageSelector(View anchor) {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(anchor.getContext(), R.style.page_selector_theme);
        TocPopupWindow popup = new TocPopupWindow(themedContext, page -> onPageSelected(page));

        if (DisplayUtils.isTablet()) {
            popup.setAnimationStyle(R.style.popup_animation);
        }

        popup.showAsDropDown(anchor);
        popup.bind(new TocModel(issue));
    }

    private boolean hasSideLayout() {
        return AppContainer.peekInstance().getCoreServices().getReadingSettings().getHasBoundaryPages();
    }

    private void onArticleEvent(CatalogHolder event) {
        updatePageData();
    }

    private void showToolbar() {
        setToolbarVisible(true);
    }

    /**
     * The panel closes 500ms later, not at once.
     */
    private void hideNavigationPanelDelayed() {
        if (navigationPanel != null) {
            navigationPanel.postDelayed(() -> hideNavigationPanel(), 500L);
        }
    }

    /**
     * The native flow opens the article inline in text mode. Any other flow first asks for a
     * language and then shows the article in a separate dialog.
     */
    private void previewArticle(Article article, View view) {
        dismissActionDialog(actionDialog);
        if (smartFlow instanceof NativeSmartFlow) {
            smartFlow.openArticleInMode(article, ArticleHtmlController.ViewMode.TextView);
            smartFlow.showArticleView(article, view);
            setSystemToolbarVisible(true);
        } else {
            new LanguageDialog(mainContainer.getContext(), null).setArticle(article)
                    .setFlowType(ArticleHtmlController.ViewMode.SmartFlow).setCollection(issue)
                    .setListener(language -> showSimpleArticle(article, language)).show();
        }
    }

    /**
     * Has no effect outside full-screen mode. In full screen it hides the toolbar and moves focus
     * to the page view.
     */
    private void focusPage() {
        if (prefs.isFullScreenMode()) {
            setToolbarVisible(false);
            View view = renderView;
            if (view != null) {
                view.requestFocus(View.FOCUS_DOWN);
            }
        }
    }

    /**
     * Clears both sliders while a render view exists. The compact slider is cleared only when the
     * main slider is present.
     */
    private void refreshPageSliders2() {
        if (!isFinishing() && renderView != null) {
            if (pageSlider != null) {
                pageSlider.clearSlider();
                if (pageSliderCompact != null) {
                    pageSliderCompact.clearSlider();
                }
            }
        }
    }

    /**
     * Switches the article toolbar between card mode, with a close icon, and full mode, with a
     * white back arrow; this needs a tablet card layout. When attachFeedListeners is set, every
     * TextViewFeedView child gets a listener that opens the article from the top controller.
     */
    private void updateArticleToolbar(boolean attachFeedListeners) {
        ViewGroup flowView = (ViewGroup) smartFlow;
        if (hasCardLayout()) {
            Toolbar topToolbar = null;
            ArticlesView view = findArticlesView(flowView);
            if (view != null) {
                topToolbar = view.getTopToolbar();
            }
            if (isCardLayoutEnabled() && view != null) {
                setCardMode(true);
                if (topToolbar != null) {
                    topToolbar.setNavigationIcon(R.drawable.ic_close);
                }
            } else {
                setCardMode(false);
                if (topToolbar != null) {
                    Drawable drawable = getResources().getDrawable(com.evsanor.pressreader.android.R.drawable.ic_arrow_back);
                    drawable.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
                    topToolbar.setNavigationIcon(drawable);
                }
            }
        }
        if (attachFeedListeners) {
            for (int i = 0; i < flowView.getChildCount(); i++) {
                View child = flowView.getChildAt(i);
                if (child instanceof TextViewFeedView) {
                    ((TextViewFeedView) child).setOnArticleOpenListener(() -> onFeedOpen(child));
                }
            }
        }
    }

    /**
     * On tablets, either adds the side drawer (when the side panel is enabled) or enables the
     * navigation button on the page toolbar. Phones are left unchanged.
     */
    private void setupNavigationPanel() {
        if (DisplayUtils.isTablet()) {
            if (isSidePanelEnabled()) {
                addSideDrawer(new NavigationDrawerCreator(navigationInDrawer, issue.isRightToLeft()));
            } else {
                pageToolbar.enableNavigationButton();
            }
        }
    }

    /**
     * Watches sensor orientation while started. Pages are laid out again only when the display
     * rotation has changed while the text flow is visible.
     */
    private void startOrientationListener() {
        lastOrientation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
                if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE && rotation != lastOrientation) {
                    lastOrientation = rotation;
                    relayoutPages(true);
                }
            }
        };
        orientationListener.enable();
    }

    /**
     * Opens a new reading event for the issue, adds the pages now visible and restarts its timer.
     */
    private void updateReadingMap() {
        readingMapManager.startEvent(new IssueEvent(issue.getIssueId()));
        refreshReadingMap();
        readingMapManager.resetStartTime();
    }

    /**
     * The web flow opens its own settings panel, and the native flow shows the options bottom
     * sheet.
     */
    private void onWebViewAction(View sender, PopupItem action, int index) {
        dismissActionDialog(actionDialog);
        if (smartFlow instanceof ArticleHtmlWebViewRoot) {
            ((ArticleHtmlWebViewRoot) smartFlow).openArticleSettings();
        } else if (smartFlow instanceof NativeSmartFlow) {
            new OptionsBottomSheet(this).show();
        }
    }

    private void stopOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    /**
     * Configures the render view currently in use. The PDF controller is given to both switcher
     * children only on the first call. In portrait a double view is swapped for the single one.
     * The view then receives background, direction, controller, reading-map and render callbacks.
     */
    private void attachRenderView() {
        if (!pdfControllersAttached) {
            ((NewspaperRenderView) renderSwitcher.getChildAt(0)).setPdfDocumentController(pdfDocument);
            ((NewspaperRenderView) renderSwitcher.getChildAt(1)).setPdfDocumentController(pdfDocument);
        }

        renderView = currentRenderView();
        pdfControllersAttached = true;
        // In portrait a visible double view is replaced by the other child, which shows one page.
        Configuration config = getResources().getConfiguration();

        // Portrait orientation always shows a single page
        if (renderSwitcher != null && renderView instanceof DoublePageNewspaperView && config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            renderSwitcher.showNext();
            renderView = currentRenderView();
        }

        renderView.setPdf(pdfDocument != null);
        renderView.updateView();
        renderView.setBackgroundColor(issue.getBackgroundColor());
        renderView.setRightToLeftOrientation(rightToLeft);
        renderView.setController(pdfDocument);
        renderView.setReadingMapListener(new BaseRenderView.ReadingMapListener() {
            @Override
            public void onReadingPositionChanged() {
                updateReadingMap();
            }
        });
        renderView.setListener(createRenderCallbacks());

        // Top padding for the header applies only outside full screen, where the toolbar does not
        // overlay the page.
        if (!prefs.isFullScreenMode()) {
            renderView.setPaddingTop(ViewUtils.getHeaderOffset(), ViewUtils.getHeaderHeight());
        }

        renderView.setVisibility(View.VISIBLE);
    }

    private void hideSmartFlow() {
        if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE) {
            smartFlow.setFlags(false, true);
        }
    }

    private ReadingBatch readingMapStore() {
        return ReadingBatch.createPages();
    }

    /**
     * Stores the chosen page on the issue before goToPage, which reads the page from the issue.
     */
    private void onPageSelected(Page page) {
        issue.setCurrentPage(page.getNumber());
        goToPage(page.getNumber());
    }

    /**
     * Switches to the double view. A fit-width zoom state is kept, and the single view's resources
     * are released before flipping. The page is snapped to its spread through currentPageIndex, so
     * page 5 becomes 4. Math.max then makes a currentPage of 0 show page 1.
     */
    private void showDoublePage() {
        if (!isFinishing() && renderSwitcher != null) {
            pageToolbar.setDoublePage(true);
            BaseRenderView.RenderViewState renderState = null;
            BaseRenderView view = currentRenderView();
            if (view != null) {
                if (view.isFitWidth()) {
                    renderState = view.getRenderViewState();
                }

                if (view.isSinglePageMode()) {
                    // Release resources for previous view
                    if (renderView != null)
                        renderView.releaseResources();
                    renderSwitcher.showNext();
                }
            }

            attachRenderView();
            currentPage = currentPageIndex();
            if (issue.getLayout() != null) {
                renderView.setCurrentPage(issue.getLayout().getPage(Math.max(currentPage, 1)));
                if (renderState != null) {
                    renderView.restoreRenderViewState(renderState);
                }
            }

            // The new view gets the current search text so matches are highlighted again.
            updateSearchText();
        }
    }

    /**
     * Sets up search: the drawer's search view on tablets, the toolbar's on phones. Its overlay is
     * added to the content container, and each text change updates highlighting in the render
     * view. Submitted queries go to the search flow on the main thread. When no search flow
     * exists, the listener returns false.
     */
    private void setupSearch() {
        if (DisplayUtils.isTablet()) {
            searchView = navigationInDrawer.getSearchView();
            searchView.setDropDownWidth(navigationInDrawer.getMaxWidth());
        } else {
            searchView = pageToolbar.getSearchView();
        }
        if (searchView == null) {
            Logger.warn(tag, "SearchView is null");
            return;
        }
        View view = searchView.createOverlay();
        contentContainer.addView(view);
        // On phones the overlay sits below the 56dp toolbar, plus the status bar height when
        // system bars overlay the content.
        if (!DisplayUtils.isTablet()) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = DisplayUtils.dpToPx(56) + (usesSystemToolbar() ? DisplayUtils.getStatusBarHeight(this) : 0);
        }
        searchView.setHint(getResources().getString(R.string.search_hint));
        searchView.getTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                updateSearchText();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }
        });
        searchView.getController().setListener(new SearchController.SearchListener() {
            @Override
            public boolean onQuery(SearchQuery result) {
                if (searchFlow != null) {
                    MainThreadHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            searchFlow.setSearch(result);
                            setToolbarVisible(true);
                        }
                    });
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Switches to the single view when the current one is not single. A fit-width state is kept.
     * If there is no saved state, or it has no page, it shows page max(currentPage, 1), and
     * currentPage is then taken from the page actually shown.
     */
    private void showSinglePage() {
        if (isFinishing()) {
            return;
        }

        pageToolbar.setDoublePage(false);
        BaseRenderView.RenderViewState renderState = null;
        if (renderSwitcher != null) {
            BaseRenderView view = currentRenderView();
            if (view != null && view.isFitWidth())
                renderState = view.getRenderViewState();
            if (!(view instanceof SinglePageNewspaperView)) {
                // Release resources for previous view
                if (renderView != null)
                    renderView.releaseResources();
                renderSwitcher.showNext();
            }
        } else {
            if (renderView != null && renderView.isFitWidth()) {
                renderState = renderView.getRenderViewState();
            }
        }

        attachRenderView();

        if (issue.getLayout() != null) {
            if (renderState == null || renderState.page == null) {
                renderState = new BaseRenderView.RenderViewState();
                renderState.page = issue.getLayout().getPage(Math.max(currentPage, 1));
            }
            Page page = renderState.page;
            if (page != null)
                currentPage = page.getNumber();
            renderView.setCurrentPage(renderState.page);
            renderView.restoreRenderViewState(renderState);
        }

        updateSearchText();
    }

    /**
     * Creates the PDF controller once when PDF is supported. If it is not ready, a dialog offers a
     * redownload or cancel. initViews must come before loadLayout, because loadLayout starts the
     * smart flow that initViews inflates.
     */
    private void initIssue() {
        if (pdfDocument == null && PdfDocument.isPDFSupported()) {
            pdfDocument = new PdfDocumentController(issue);
            if (!pdfDocument.isReady()) {
                new AlertDialog.Builder(this).setMessage(R.string.pdf_error_message)
                        .setPositiveButton(R.string.redownload, (dialog, which) -> onLeaveConfirmed(dialog, which))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel()).show();
            }
        }
        rightToLeft = issue.isRightToLeft();
        initViews();
        attachRenderView();
        loadLayout(false);
    }

    /**
     * Shows one article in a dialog with the chosen translation. Only back and comments-closed
     * dismiss the dialog, and the other article callbacks do nothing here.
     */
    private void showSimpleArticle(Article article, LanguageCatalog.Language language) {
        SimpleArticleView view = new SimpleArticleView(new ContextThemeWrapper(mainContainer.getContext(), R.style.dialog_theme), null, this);
        view.setPdfController(pdfController());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        view.setListener(new ArticleDetailsView.ArticleListener() {
            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }

            @Override
            public void onCommentsClosed() {
                dialog.dismiss();
            }

            @Override
            public void onOpinionClick(Opinion opinion) {
            }

            @Override
            public void onSearch(SearchQuery query) {
            }

            @Override
            public void onShare(Article selected) {
            }

            @Override
            public void onHomeFeedSection(HomeFeedSection section) {
            }

            @Override
            public void onBookmarkToggle(Article selected) {
            }

            @Override
            public void onCommentsOpen(Article selected) {
            }

            @Override
            public void onOpenArticle(Article selected, int x, int y, View view, boolean interactive) {
            }

            @Override
            public void onTranslationLoaded(Resource<Boolean> translated, Article selected) {
            }

            @Override
            public void onHighlight(Article selected) {
            }

            @Override
            public void onRelatedArticle(Article selected) {
            }

            @Override
            public void onRecommend(Article selected) {
            }

            @Override
            public void onPageLoaded(Article selected) {
            }

            @Override
            public void onCommentAdded(AddCommentViewFlow flow) {
            }

            @Override
            public void onScrollEnd() {
            }

            @Override
            public void onRetry() {
            }
        });
        view.bindArticle(article, favoritesRepository().getServiceOrDefault(issue.getServiceName()));
        view.setTranslation(language);
        dialog.show();
    }

    /**
     * Shows the filled or outline icon from the publication's favorite state. Nothing happens
     * until the publication has loaded.
     */
    private void updateFavoriteIcon() {
        if (favoriteButton != null && favoriteIssue != null)
            favoriteButton.setImageResource(favoriteIssue.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
    }

    /**
     * True while any gallery controller is in the backstack, not only when it is on top.
     */
    private boolean hasGalleryController() {
        for (RouterTransaction entry : getFirstRouter().getBackstack()) {
            if (entry.controller() instanceof ImageGalleryController) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSidePanelEnabled() {
        return AppContainer.peekInstance().getCoreServices().getReadingSettings().isNavigationPanelEnabled();
    }

    private void onFeedOpen(View view) {
        openArticleFromController();
        ((TextViewFeedView) view).hide();
    }

    /**
     * Runs syncIssueStatus once on the io scheduler. The subscription is owned by mainDisposables.
     */
    private void subscribeMyLibraryUpdates() {
        Disposable disposable = Single.fromCallable(() -> syncIssueStatus()).subscribeOn(Schedulers.io()).subscribe();
        mainDisposables.add(disposable);
    }

    /**
     * True when any section of the layout covers the given page and has at least one article.
     * False when there is no layout or no sections.
     */
    private boolean hasArticleAtPage(int pageNumber) {
        Set<Integer> set = new HashSet<>();
        set.add(pageNumber);
        IssueLayout layout = issue.getLayout();
        if (layout == null) {
            return false;
        }
        List<com.evsanor.pressreader.android.reading.nativeflow.model.Issue> sections = layout.getIssues();
        if (sections == null) {
            return false;
        }
        for (com.evsanor.pressreader.android.reading.nativeflow.model.Issue section : sections) {
            if (section.overlapsPages(set) && section.getArticles() != null && section.getArticles().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The page number only decides whether the issue should open. The native flow then opens the
     * whole issue through showIssueInSmartFlow.
     */
    private boolean openArticleOnPage(int pageNumber) {
        if (issue.getLayout().getPage(pageNumber) != null && issue.getLayout().getPage(pageNumber).getArticles() != null
                && issue.getLayout().getPage(pageNumber).getArticles().size() > 0) {
            showIssueInSmartFlow();
            return true;
        }
        return false;
    }

    /**
     * While the text flow, a playable video on this page or a gallery is showing, page navigation
     * is allowed on phones and blocked on tablets. Otherwise it is allowed unless the page slider
     * is showing.
     */
    private boolean canNavigatePages() {
        if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE || hasPendingLinkOnPage() || hasGalleryController()) {
            return !DisplayUtils.isTablet();
        }
        return !pageSlider.canShow();
    }

    /**
     * Records the issue open for analytics and reading stats. On the tenth open (the counter
     * reaching 10), analytics is reset once and a flag is stored so it never happens again.
     */
    private Unit syncIssueStatus() {
        analytics().openIssue(this, issue);
        readingStats().trackIssueOpen(issue.getIssueInfo());
        AppSettings preferences = AppContainer.peekInstance().getUserProvider();
        if (preferences.incrementIssueOpens() >= 10 && !preferences.hasIssue10Opens()) {
            analytics().reset();
            preferences.setIssue10Opens();
        }
        return Unit.INSTANCE;
    }

    /**
     * Brings all chrome in line with whether the page or the text flow is showing: favorite icon,
     * both panels, toolbars, drawer lock and the cover panel. It also sets the progress bar's
     * bottom margin to 34dp on tablets with the slider showing and to -6dp otherwise.
     */
    void refreshUi() {
        boolean pageVisible = smartFlow == null || smartFlow.getVisibility() != View.VISIBLE;

        updateFavoriteIcon();

        boolean hasPages = hasLoadedPages();
        updatePanel(navigationInDrawer, pageVisible, hasPages);
        updatePanel(navigationPanel, pageVisible, hasPages);

        updateToolbarState();
        pageToolbar.setBottomVisibility(pageVisible);
        pageToolbar.setTopVisibility(isToolbarTopVisible());

        if (!canNavigatePages()) {
            setDrawerOpen(false);
        }

        // The page toolbar is forced visible except on tablets in full-screen mode, where it
        // auto-hides.
        if (pageVisible && (!prefs.isFullScreenMode() || !DisplayUtils.isTablet())) {
            pageToolbar.setToolbarVisible(true);
        }

        updateDrawerLock();
        // On the double-page cover, once the page layout is done, the navigation panel opens
        // instantly with zero duration.
        if (canNavigatePages() && pageLayoutDone && !isSinglePageMode()) {
            if (navigationPanel != null && currentPage == 1) {
                navigationPanel.setOpenWithDuration(true, 0);
            }
        }

        ((ViewGroup.MarginLayoutParams) progressBar.getLayoutParams()).bottomMargin =
                DisplayUtils.dpToPx(DisplayUtils.isTablet() && pageSlider.canShow() ? 34 : -6);
    }

    private boolean isCardLayoutEnabled() {
        return AppContainer.peekInstance().getCoreServices().getReadingSettings().isCardLayoutEnabled() && DisplayUtils.isLargeScreen();
    }

    /**
     * Resets a panel's actions. Page, text and radio actions follow content availability, and
     * favorites needs a loaded publication plus the feature flag. Font controls appear only while
     * the text flow is showing. More is always offered. Null panels are skipped.
     */
    private void updatePanel(NewspaperViewNavigationPanel panel, boolean pageActionsVisible, boolean hasPages) {
        if (panel == null) {
            return;
        }

        panel.hideActionViews();
        panel.setActionVisibility(ToolbarButton.ToolbarItemType.PageView, hasPages);
        panel.setActionVisibility(ToolbarButton.ToolbarItemType.TextView, hasPages);
        panel.setActionVisibility(ToolbarButton.ToolbarItemType.Radio, issue.isRadioSupported());
        AppConfig settings = settings();
        panel.setActionVisibility(ToolbarButton.ToolbarItemType.Favorites, favoriteIssue != null
                && settings.getFeatureFlags().isFavouriteEnabled());

        panel.setIsFavorite(favoriteIssue != null && favoriteIssue.isFavorite());

        if (!pageActionsVisible) {
            if (smartFlow instanceof ArticleHtmlWebViewRoot) {
                panel.setActionVisibility(ToolbarButton.ToolbarItemType.Font, true);
            } else if (smartFlow instanceof NativeSmartFlow) {
                panel.setActionVisibility(ToolbarButton.ToolbarItemType.FontIncrease, true);
                panel.setActionVisibility(ToolbarButton.ToolbarItemType.FontDecrease, true);
            }
        }

        // Always allow open more menu
        panel.setActionVisibility(ToolbarButton.ToolbarItemType.More, true);

        panel.setPageViewMode(pageActionsVisible);
    }

    /**
     * True only when the issue has a layout that contains articles.
     */
    private boolean hasLoadedPages() {
        return issue != null && issue.getLayout() != null && issue.getLayout().hasArticles();
    }

    private void invalidateDisplayBox() {
        if (renderView != null) {
            renderView.getDisplayBox().invalidateArticles();
            renderView.postInvalidate();
        }
    }

    /**
     * Stores the bookmark id on every article with this id. When asked, it pushes a bookmark
     * message to the flow: an article A1 with bookmark B7 gives { bookmark:{artid:A1,
     * bookmarkId:'B7', action:'added'}}, and a null id gives bookmarkId:null with action
     * 'removed'.
     */
    private void updateArticleBookmark(String articleId, String bookmarkId, boolean updateSmartFlow) {
        if (issue.getLayout() != null) {
            for (Article article : issue.getLayout().findArticles(articleId)) {
                article.setLegacyName(bookmarkId);
                if (updateSmartFlow) {
                    if (smartFlow != null) {
                        smartFlow.setHtml(String.format("{ bookmark:{artid:%s, bookmarkId:%s, action:'%s'}}", article.getName(),
                                bookmarkId == null ? "null" : String.format("'%s'", bookmarkId),
                                bookmarkId == null ? "removed" : "added"));
                    }
                }
            }
        }
    }

    private boolean isToolbarTopVisible() {
        if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE) {
            return false;
        }
        return canNavigatePages();
    }

    /**
     * Card layout exists only on tablets whose layout provides both side views and the card.
     */
    private boolean hasCardLayout() {
        return DisplayUtils.isTablet() && sideViewLeft != null && sideViewRight != null && articleCard != null;
    }

    /**
     * Shows the page by focusing it if the slider is visible, then zooms to the article. Without
     * force, it zooms only when the render view is idle.
     */
    private void scrollToArticle(boolean force, Article article) {
        if (renderView != null) {
            if (pageSlider.getVisibility() == View.VISIBLE) {
                focusPage();
            }
            if (renderView.isIdle() || force) {
                renderView.zoomToArticle(article);
            }
        }
    }

    /**
     * Places the boundary-page panel next to the first or last pages, matching the page view's
     * zoom and offset. It retries every 250ms until the layout and content width are available.
     */
    private void layoutSidePanel() {
        BaseRenderView view = currentRenderView();
        // Until the layout loads, the panel retries every 250 ms while the render view is attached.
        if (issue.getLayout() == null) {
            if (renderView != null && !isFinishing()) {
                MainThreadHandler.getMainHandler().postDelayed(() -> layoutSidePanel(), 250L);
            }
            return;
        }
        // Page counts are from the page list. For example, with 20 pages, page 19 or 20 uses the
        // trailing position, page 18 sits against the next sibling, and page 10 hides the panel.
        int pageCount = issue.getLayout().getPages().size();
        BaseRenderView.RenderViewState savedState = view.getRenderViewState();
        WebViewerLayout sidePanel = ((NewspaperRenderView) view.getParent()).findViewById(R.id.web_viewer_layout);
        if (sidePanel == null)
            return;

        // Reset anchor point to the top left
        sidePanel.setPivotX(0.0F);
        // Scaling from the top-left corner lets the translations below line up with the page
        // origin.
        sidePanel.setPivotY(0.0F);

        NavigationTarget layoutSide = NavigationTarget.NONE;
        int sidePanelWidth;
        if (view instanceof DoublePageNewspaperView) {
            // maxPageX is half the content width, the x of the second page. Zero means measurement
            // has not happened yet, so the layout is retried.
            int maxPageX = view.getDisplayBox().getContentWidth() / 2;
            if (maxPageX == 0) {
                MainThreadHandler.getMainHandler().postDelayed(() -> layoutSidePanel(), 250L);
                return;
            }
            sidePanelWidth = view.getDisplayBox().getScaledWidth(1.0F) / 2;

            // On the cover the panel copies the saved zoom and vertical offset and sits at the
            // view's left edge as the leading panel.
            if (currentPage <= 1) {
                sidePanel.setScaleX(savedState.zoom);
                sidePanel.setScaleY(savedState.zoom);
                sidePanel.setTranslationX(view.getX());
                sidePanel.setTranslationY(view.getPaddingTop() + savedState.offsetY);
                layoutSide = NavigationTarget.PAGE_0;
            } else if (currentPage >= pageCount - 1) {
                sidePanel.setScaleX(savedState.zoom);
                sidePanel.setScaleY(savedState.zoom);
                sidePanel.setTranslationX(view.getX() + maxPageX);
                sidePanel.setTranslationY(view.getPaddingTop() + savedState.offsetY);
                layoutSide = NavigationTarget.PAGE_N1;
            } else if (currentPage == 2) {
                sidePanel.setTranslationX(view.getSiblingPrevX());
                layoutSide = NavigationTarget.PAGE_0;
            } else {
                if (currentPage != pageCount - 2) {
                    sidePanel.setVisibility(View.GONE);
                    return;
                }
                // The trailing panel sits halfway into the next sibling spread.
                sidePanel.setTranslationX(view.getSiblingNextX() + view.getSiblingNextWidth() / 2.0F);
                layoutSide = NavigationTarget.PAGE_N1;
            }
        } else if (view instanceof SinglePageNewspaperView) {
            if (view.getDisplayBox().getContentWidth() == 0) {
                MainThreadHandler.getMainHandler().postDelayed(() -> layoutSidePanel(), 250L);
                return;
            }
            sidePanelWidth = view.getDisplayBox().getScaledWidth(1.0F) / 2;

            Page page = view.getCurrentPage();
            // In single mode only the first page gets the leading panel. Middle pages hide it, and
            // the last two pages fall through without setting a side.
            if (page.isFirstPage()) {
                sidePanel.setScaleX(savedState.zoom);
                sidePanel.setScaleY(savedState.zoom);
                sidePanel.setTranslationX(view.getX());
                sidePanel.setTranslationY(view.getPaddingTop() + savedState.offsetY);
                page.getNumber();
                layoutSide = NavigationTarget.PAGE_0;
            } else if (currentPage > 1 && currentPage < pageCount - 1) {
                sidePanel.setVisibility(View.GONE);
                return;
            }
        } else {
            sidePanelWidth = 0;
        }

        // The panel is set up again only when it was hidden or its side changed, so repeated
        // scroll updates stay cheap.
        if (sidePanel.getVisibility() == View.GONE || lastPageLayout != layoutSide) {
            sidePanel.setVisibility(View.VISIBLE);
            lastPageLayout = layoutSide;
            sidePanel.getLayoutParams().width = sidePanelWidth;
            sidePanel.setup(layoutSide, favoriteIssue, sidePanelWidth);
        }
    }

    final boolean isSinglePageMode() {
        BaseRenderView view = renderView;
        return view != null && view.isSinglePageMode();
    }

    /**
     * Preloads articles for the pages on screen when the smart flow is enabled and the issue is
     * not fully loaded. Restricted instant-app users always preload. Others preload only if
     * article preloading is enabled. Both loads run on io and redraw article areas when done, and
     * errors are printed only.
     */
    private void loadVisiblePageArticles() {
        boolean fullAccess = !(settings().getAppMode().isInstantApp() && !userAccess().isAuthorized());
        if (fullAccess && !settings().getReadingSettings().isArticlePreloadEnabled()) {
            return;
        }
        if (settings().getFeatureFlags().isSmartFlowEnabled() && !issue.isLoaded()) {
            List<Page> visiblePages = new ArrayList<>();
            // Only slots that hold a page are gathered, so empty slots at spread edges are
            // skipped.
            for (HighlightOverlay box : renderView.getDisplayBox().getSlots()) {
                if (box == null)
                    continue;
                Page page = box.page;
                if (page != null) {
                    visiblePages.add(page);
                }
            }
            List syncTasks = new ArrayList<>();
            syncTasks.add(issue.loadPageArticles(fullAccess, visiblePages));
            if (smartFlow != null) {
                syncTasks.add(smartFlow.preloadPages(visiblePages));
            }
            pageDisposables.add(Completable.merge(syncTasks).subscribeOn(Schedulers.io()).subscribe(() -> invalidateDisplayBox(), Throwable::printStackTrace));
        }
    }

    /**
     * Adds the render view's visible-page data to the current reading event. Any failure is
     * printed and skipped.
     */
    private void refreshReadingMap() {
        if (renderView != null) {
            try {
                ((IssueEvent) readingMapManager.getEvent()).addPages(renderView.getRenderViewReadingMapData());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * System bars are managed only on API 19+ in full-screen mode.
     */
    private boolean usesSystemToolbar() {
        return isKitKatOrLater() && prefs.isFullScreenMode();
    }

    /**
     * Dispatches a tapped page item. Contact links dial, compose mail, open a URL or jump to a
     * page. Issue and page references jump, and an issue reference also zooms to its article.
     * Articles open in the text view, and media go to handleLink. Every failure is caught and
     * reported with the issue and target.
     */
    private void handleLinkTarget(Object target) {
        try {
            if (target instanceof Link) {
                Link contact = (Link) target;
                if (contact.getType().equalsIgnoreCase("Phone")) {
                    try {
                        // ACTION_DIAL only pre-fills the dialer. If no activity can handle the
                        // intent, the error is printed.
                        startActivity(new Intent("android.intent.action.DIAL", Uri.fromParts("tel", contact.getValue(), null)));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else if (contact.getType().equalsIgnoreCase("Email")) {
                    try {
                        startActivity(new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", contact.getValue(), null)));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else if (contact.getType().equalsIgnoreCase("Url")) {
                    String url = contact.getValue();
                    navigator().openUrl(this, url);
                } else if (contact.getType().equalsIgnoreCase("Page")) {
                    try {
                        int pageNumber = Integer.parseInt(contact.getValue());
                        // In double mode, pages after 1 are snapped down to the even page that
                        // starts the spread: 7 becomes 6 and 6 stays 6. Single mode keeps the
                        // number.
                        if (pageNumber > 1 && !isSinglePageMode()) {
                            pageNumber -= pageNumber % 2;
                        }
                        // Only a real page change updates the field, the issue and the renderer.
                        if (pageNumber != currentPage) {
                            currentPage = pageNumber;
                            issue.setCurrentPage(pageNumber);
                            renderView.setCurrentPage(currentPageSpec());
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } else if (target instanceof IssueRef) {
                try {
                    Article article = ((IssueRef) target).getIssue();
                    int pageNumber = article.getPage().getNumber();
                    if (pageNumber > 1 && !isSinglePageMode()) {
                        pageNumber -= pageNumber % 2;
                    }
                    if (pageNumber != currentPage) {
                        currentPage = pageNumber;
                        issue.setCurrentPage(pageNumber);
                        renderView.setCurrentPage(currentPageSpec());
                        // The zoom to the referenced article happens only when the page actually
                        // changed.
                        renderView.zoomToArticle(article);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else if (target instanceof PageRef) {
                PageRef pageLink = (PageRef) target;
                try {
                    int pageNumber = pageLink.getPageIndex();
                    if (pageNumber > 1 && !isSinglePageMode()) {
                        pageNumber -= pageNumber % 2;
                    }
                    if (pageNumber != currentPage) {
                        currentPage = pageNumber;
                        issue.setCurrentPage(pageNumber);
                        renderView.setCurrentPage(currentPageSpec());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else if (target instanceof Article) {
                openTextView((Article) target);
            } else if (target instanceof PageMediaItem) {
                handleLink((PageMediaItem) target);
            }
        } catch (Throwable e1) {
            e1.printStackTrace();
            logger().handle(new Throwable(e1.getMessage() + " newspaper=" + issue + "  Link=" + target));
        }
    }

    /**
     * Runs after the visible pages change. Media are attached again and the page label shows one
     * number or a spread.
     */
    private void onPageLayoutChanged() {
        notifyPendingLinks();
        pageToolbar.updatePageLabel(!isSinglePageMode());
    }

    /**
     * Counts this viewer as an active user of the library copy. releaseResources decrements it
     * again.
     */
    private void markIssueOpened() {
        MyLibraryItem localIssue = myLibrary().findByKeyIgnoreCase(issue.getIssueId());
        if (localIssue != null)
            localIssue.incrementCounter();
    }

    private boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Inflates the text flow from its stub: the native layout on tablets when the article-view
     * preference, native support and the issue's smart flag all allow it, and the web layout
     * otherwise. At this first call smartFlow is still unassigned, so supportsNativeFlow reduces
     * to the issue not being right-to-left.
     */
    private void initViews() {
        ViewStub stub = findViewById(R.id.smart_flow_stub);
        if (stub != null) {
            stub.setLayoutResource(DisplayUtils.isTablet() && initialArticleFlag && supportsNativeFlow() && issue.getEnableSmart()
                    ? R.layout.smart_flow_native : R.layout.smart_flow_web);
            stub.inflate();
        }
        int smartFlowId = R.id.smart_flow;
        if ((smartFlow = findViewById(smartFlowId)) != null) {
            sideViewLeft = findViewById(R.id.side_view_left);
            sideViewRight = findViewById(R.id.side_view_right);
            articleCard = findViewById(R.id.article_card);
            View view = findViewById(R.id.back_button);
            backButton = view;
            if (view != null) {
                view.setVisibility(View.GONE);
                backButton.setOnClickListener(clicked -> onBackButtonClick(clicked));
            }
            // The web flow starts invisible but laid out, while the native flow starts gone.
            if (smartFlow instanceof ArticleHtmlWebViewRoot) {
                smartFlow.setVisibility(View.INVISIBLE);
            } else {
                if (hasCardLayout()) {
                    ((NativeSmartFlow) smartFlow).cardMode = true;
                }
                smartFlow.setVisibility(View.GONE);
            }
            // setupSearch runs before initIssue in onCreate, so the search view already exists
            // here.
            if (searchView != null) {
                searchView.setSmartFlowView(smartFlow);
            }
            updateArticleToolbar(false);
            // In full-screen mode the web flow watches layout changes to detect the soft keyboard.
            if (usesSystemToolbar() && smartFlow instanceof ArticleHtmlWebViewRoot) {
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    int lastObscuredHeight = 0;

                    @Override
                    public void onGlobalLayout() {
                        if (smartFlow != null) {
                            Rect rect = new Rect();
                            View decorView = getWindow().getDecorView();
                            decorView.getWindowVisibleDisplayFrame(rect);
                            int height = decorView.getRootView().getHeight();
                            // The obscured height is the root height minus the visible frame. For
                            // example, a root of 1800 and a visible frame of 1000 give 800, which
                            // is more than 1800/3 = 600, so the keyboard is taken as shown.
                            int obscuredHeight = height - (rect.bottom - rect.top);
                            // Reacts only to changes while the flow is visible. A smaller obscured
                            // area moves the flow top back below the status bar.
                            if (obscuredHeight != lastObscuredHeight && smartFlow.getVisibility() == View.VISIBLE) {
                                // A large obscured area means the keyboard is shown
                                if (obscuredHeight > height / 3) {
                                    smartFlow.clearState();
                                } else {
                                    smartFlow.setTop(statusBarHeight());
                                }
                                lastObscuredHeight = obscuredHeight;
                            }
                        }
                    }
                };
                getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                ((ArticleHtmlWebViewRoot) smartFlow).showFloatingButton();
            }
        }
        // The search flow comes from its own stub and is found inside it by the same smart_flow
        // id.
        if (settings.getFeatureFlags().isSmartSearchEnabled()) {
            ViewStub searchStub = findViewById(R.id.search_flow_stub);
            if (searchStub != null) {
                searchFlow = (ArticleView) searchStub.inflate().findViewById(smartFlowId);
                searchFlow.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the download progress bar until progress reaches 100, then hides it.
     */
    final void updateProgress() {
        if (issue != null) {
            int progress = issue.getProgressValue();
            progressBar.setProgress(progress);
            progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
        }
    }

    private boolean supportsNativeFlow() {
        return !issue.isRightToLeft() || smartFlow instanceof NativeSmartFlow;
    }

    /**
     * True when a playable media block is attached to the current page. This blocks page
     * navigation and triggers focusPage on resume.
     */
    private boolean hasPendingLinkOnPage() {
        if (pendingLinks != null && pendingLinks.size() > 0) {
            for (PageMediaItem link : pendingLinks) {
                if (link.getPageNumber() == currentPage && link.isPlayable())
                    return true;
            }
        }
        return false;
    }

    /**
     * Reloads the layout's issue sections. Completion is posted to the main thread, where the
     * toolbar state is refreshed.
     */
    private void updatePageData() {
        if (issue.getLayout() != null) {
            mainDisposables.add(issue.getLayout().loadIssues(() -> postLayoutContentLoaded()));
        }
    }

    /**
     * Locks the drawer closed whenever page navigation is disallowed, and also on the tablet
     * double-page cover when not fit-width. It also stops the drawer from intercepting touches in
     * those cases.
     */
    private void updateDrawerLock() {
        boolean canNavigate = canNavigatePages();
        BaseRenderView view = currentRenderView();
        if (currentPage == 1 && DisplayUtils.isTablet() && view != null && !view.isSinglePageMode() && !view.isFitWidth())
            canNavigate = false;
        drawerLayout.requestDisallowInterceptTouchEvent(!canNavigate);
        drawerLayout.setDrawerLockMode(canNavigate ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Auto-hide applies only in full screen, with no tooltip showing, the text flow hidden and the
     * page slider not showing.
     */
    private boolean canAutoHideToolbar() {
        if (tooltipController != null && tooltipController.isShowing())
            return false;

        if (!prefs.isFullScreenMode())
            return false;

        if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE)
            return false;

        return pageSlider == null || !pageSlider.canShow();
    }

    /**
     * Fetches the radio layout map for the issue and marks matching articles as a side effect.
     */
    private Single<IssueData> loadIssueLayout() {
        return layoutRepository.fetchRadioItem(issue.getCid(), issue.getIssueDate(), favoritesRepository().getServiceOrDefault(issue.getServiceName()))
                .doOnSuccess(layoutMap -> markBookmarkedArticles(layoutMap));
    }

    /**
     * Updates the page toolbar controls from whether there are articles, radio support, the
     * comment and share flags (each also gated by popup actions), and whether the current page has
     * sectioned articles. It waits until the action popup exists.
     */
    private void updateToolbarState() {
        if (actionPopup == null) {
            return;
        }

        boolean pageLoaded = hasLoadedPages();
        boolean commentsEnabled = actionPopup.getActionsConfig().commenting && settings.getReadingSettings().isPopupActionsEnabled();
        boolean shareEnabled = actionPopup.getActionsConfig().generalSharing && settings.getReadingSettings().isPopupActionsEnabled();
        pageToolbar.updateControls(pageLoaded, issue != null && issue.isRadioSupported(), commentsEnabled, shareEnabled,
                hasArticleAtPage(currentPage));
    }

    /**
     * Flips the favorite flag locally and emits it. The debounced pipeline in onCreate syncs it to
     * the service.
     */
    private void toggleFavorite() {
        if (favoriteIssue != null) {
            favoriteIssue.setFavorite(!favoriteIssue.isFavorite());
            favoriteChanges.onNext(favoriteIssue.isFavorite());
            refreshUi();
        }
    }

    /**
     * Toggles the native or web article view and recreates the activity. To stay on the same
     * content, it passes the flow's article if that is on the current page, otherwise the current
     * page's first article, through the static pendingArticleId.
     */
    private void toggleArticleLayout(FixedWidthPopup dialog, View sender, PopupItem item, int index) {
        dismissActionDialog(dialog);
        prefs.setNewArticleView(!prefs.isNewArticleView());

        Article articleToShow = smartFlow.getArticle();
        if (articleToShow == null || articleToShow.getPage() == null || articleToShow.getPage().getNumber() != issue.getCurrentPage()) {
            articleToShow = null;
        }

        if (articleToShow == null) {
            List<Article> articles = issue.getLayout().getPage(issue.getCurrentPage()).getArticles();
            if (articles != null && !articles.isEmpty()) {
                articleToShow = articles.get(0);
            }
        }

        if (articleToShow != null) {
            pendingArticleId = articleToShow.getName();
        }

        recreate();
    }

    /**
     * Attaches the text flow once, or again on reload, with the issue as its source. The native
     * feed is built after attach. The search flow is attached in search mode with a title-updating
     * listener.
     */
    private void initSmartFlow(boolean reloading) {
        if (!smartFlowLoaded || reloading) {
            if (smartFlow != null) {
                smartFlow.setListener(new DocumentLoadListener(this));
                smartFlow.setPdfController(pdfDocument);
                int containerId = R.id.main_container;
                smartFlow.attachTo(ArticleHtmlController.ViewMode.SmartFlow, (ViewGroup) findViewById(containerId), new ArticleSource(issue), this,
                        articlesViewFactory, conductorRouter);
                // The native flow's feed uses the callbacks attachTo creates, so it is built after.
                if (smartFlow instanceof NativeSmartFlow) {
                    ((NativeSmartFlow) smartFlow).initNewspaperFeed(issue);
                }
                // Set before the search flow is attached, so later loads skip this block unless
                // reloading.
                smartFlowLoaded = true;

                if (searchFlow != null) {
                    searchFlow.setListener(new TitleUpdateListener(this));
                    searchFlow.setPdfController(pdfDocument);
                    searchFlow.attachTo(ArticleHtmlController.ViewMode.Search, (ViewGroup) findViewById(containerId), new ArticleSource(issue), this,
                            articlesViewFactory, conductorRouter);
                }
            }
        }
    }

    /**
     * Pushes the trimmed search query to the visible render view so matches are highlighted, and
     * redraws it.
     */
    private void updateSearchText() {
        BaseRenderView view = currentRenderView();
        if (view != null) {
            if (searchView != null) {
                view.setSearchText(searchView.getQuery().trim());
                if (view.getVisibility() == View.VISIBLE) {
                    view.invalidate();
                }
            }
        }
    }

    /**
     * Stops subscriptions, pending toolbar hiding and tooltips. The library counter is decremented
     * first, and the shared layout is then dropped from the issue and from its library copy when
     * no viewer still uses them. The PDF controller and action popup are closed and cleared.
     */
    private void releaseResources() {
        panelListener.clear();
        pageDisposables.clear();
        mainDisposables.clear();

        MainThreadHandler.getMainHandler().removeCallbacks(hideToolbarRunnable);
        if (tooltipController != null)
            tooltipController.cancelPending();

        if (issue != null) {
            resetMyLibraryIssue();

            if (issue.getActiveCount() <= 0) {
                issue.setLayout(null);
            }

            MyLibraryItem cachedIssue = myLibrary().findByKeyIgnoreCase(issue.getIssueId());
            if (cachedIssue != null && cachedIssue.getActiveCount() <= 0) {
                cachedIssue.setLayout(null);
            }
        }

        if (pdfDocument != null) {
            pdfDocument.close();
            pdfDocument = null;
        }

        if (actionPopup != null) {
            actionPopup.destroy();
            actionPopup = null;
        }
    }

    /**
     * Goes to a page chosen from a slider or contents. If the page is already in a display slot,
     * only navigation is updated. Otherwise the page shown is read from issue.getCurrentPage(),
     * not from the argument, which serves only the on-screen check.
     */
    private void goToPage(int page) {
        focusPage();
        BaseRenderView view = currentRenderView();
        boolean pageOnScreen = false;
        if (view != null) {
            for (HighlightOverlay box : view.getDisplayBox().getSlots()) {
                if (box != null) {
                    Page boxPage = box.page;
                    if (boxPage != null && boxPage.getNumber() == page) {
                        pageOnScreen = true;
                        break;
                    }
                }
            }
        }
        if (!pageOnScreen) {
            // The render listener is detached while the page is set, so its page-change callback
            // does not run. The same steps are done here directly, and the finally block restores
            // the listener even on the early return.
            BaseRenderView.RenderListener listener = renderView.getListener();
            renderView.setListener(null);
            try {
                currentPage = issue.getCurrentPage();
                if (issue.getLayout() == null) {
                    return;
                }
                renderView.setCurrentPage(issue.getLayout().getPage(currentPage));
                if (smartFlow != null) {
                    smartFlow.setShowNav(false);
                }
                onPageLayoutChanged();
                updateReadingMap();
                loadVisiblePageArticles();
            } finally {
                renderView.setListener(listener);
            }
        }
        updateNavigation();
    }

    /**
     * On a tablet card layout, card mode shows the side views and sizes the card to min(screen
     * width, card_max_width) with margins and rounded corners. Leaving card mode makes it
     * full-width with no margins or radius.
     */
    private void setCardMode(boolean showCard) {
        if (hasCardLayout()) {
            if (showCard) {
                sideViewLeft.setVisibility(View.VISIBLE);
                sideViewRight.setVisibility(View.VISIBLE);
                articleCard.getLayoutParams().width = Math.min(DisplayUtils.getScreenSize(this).x, (int) getResources().getDimension(R.dimen.card_max_width));
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) articleCard.getLayoutParams();
                Resources resources = getResources();
                int marginId = R.dimen.card_margin;
                layoutParams.topMargin = (int) resources.getDimension(marginId);
                ((ViewGroup.MarginLayoutParams) articleCard.getLayoutParams()).bottomMargin = (int) getResources().getDimension(marginId);
                articleCard.setRadius(getResources().getDimension(R.dimen.card_radius));
            } else {
                sideViewLeft.setVisibility(View.GONE);
                sideViewRight.setVisibility(View.GONE);
                articleCard.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                ((ViewGroup.MarginLayoutParams) articleCard.getLayoutParams()).topMargin = 0;
                ((ViewGroup.MarginLayoutParams) articleCard.getLayoutParams()).bottomMargin = 0;
                articleCard.setRadius(0.0F);
            }
        }
    }

    /**
     * Chooses the page mode. Portrait always uses single pages and hides the double toggle. In
     * landscape, a stored single preference wins. Otherwise a non-tall spread stays single on
     * phones unless double was forced, and tablets or tall spreads use double.
     */
    private void updatePageLayout() {
        if (isFinishing())
            return;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showSinglePage();
            pageToolbar.setDoublePageVisibility(false);
        } else {
            pageToolbar.setDoublePageVisibility(true);
            if (issue != null && prefs.isSinglePageMode(issue.getCid())) {
                showSinglePage();
            } else if (!tallPageLayout) {
                if ((issue == null || !prefs.isForceDoublePageMode(issue.getCid())) && !DisplayUtils.isTablet()) {
                    showSinglePage();
                } else {
                    showDoublePage();
                }
            } else {
                showDoublePage();
            }
        }
        pageLayoutDone = true;
    }

    /**
     * Toggles the smart zoom page hints and redraws the current page.
     */
    private void toggleHighlight(FixedWidthPopup dialog, View sender, PopupItem item, int index) {
        dismissActionDialog(dialog);
        prefs.setSmartZoom(!prefs.isSmartZoom());
        View view = currentRenderView();

        if (view != null)
            view.invalidate();
    }

    /**
     * Saves double mode for this publication, and on phones also sets the forced-double flag so
     * the phone default of single mode is overridden.
     */
    private void switchToDoublePage() {
        if (!isSinglePageMode())
            return;

        if (issue != null) {
            prefs.setSinglePageMode(issue.getCid(), false);
            if (!DisplayUtils.isTablet()) {
                prefs.setForceDoublePageMode(issue.getCid(), true);
            }
        }

        showDoublePage();
    }

    /**
     * While the search flow is showing search results, the title becomes the results label instead
     * of the screen title.
     */
    private void updateTitle() {
        setTitle(screenTitle);
        if (searchFlow != null && searchFlow.getVisibility() == View.VISIBLE && ArticleHtmlController.ViewMode.Search.equals(searchFlow.getMode())) {
            setTitle(R.string.search_results);
        }
    }

    /**
     * Waits 100ms so the page set just before can settle before zooming.
     */
    final void scheduleArticleScroll(Article article, boolean force) {
        MainThreadHandler.getMainHandler().postDelayed(() -> scrollToArticle(force, article), 100L);
    }

    /**
     * Snaps to the first page of a spread, with page 1 on its own: 1→1, 2→2, 3→2, 7→6.
     */
    public int currentPageIndex() {
        return currentPage > 1 ? currentPage / 2 * 2 : currentPage;
    }

    /**
     * Adds a drawer container whose side, lock mode and content come from the creator. The drawer
     * listener reports onOpened(1) once per opening, when the slide first passes 0.3 while
     * increasing, and resets when the drawer closes.
     */
    public void addSideDrawer(DrawerCreator creator) {
        sideDrawerContainer = new FrameLayout(drawerLayout.getContext());
        sideDrawerContainer.setBackgroundResource(com.evsanor.pressreader.android.R.color.navigation_background);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT;
        drawerLayout.addView(sideDrawerContainer, layoutParams);
        drawerLayout.setDrawerLockMode(creator.isUnlocked() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ((DrawerLayout.LayoutParams) sideDrawerContainer.getLayoutParams()).gravity = creator.isRightToLeft() ? Gravity.RIGHT : Gravity.LEFT;
        sideDrawerContainer.addView(creator.createView(sideDrawerContainer));

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            private boolean opened;
            private float lastOffset = -1.0F;

            @Override
            public void onDrawerClosed(View drawerView) {
                opened = false;
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Report once when user starts opening the side panel.
                if (!opened && slideOffset > 0.3 && slideOffset > lastOffset) {
                    // lastOffset makes sure only an opening movement, not a closing one, triggers
                    // the report.
                    creator.onOpened(1);
                    opened = true;
                }
                lastOffset = slideOffset;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    /**
     * Opens the text view for an article, or for the issue when the article is null. A native flow
     * with no article opens the issue around the current page on tablets, or with navigation on
     * phones. Otherwise the given article opens in text mode. Failures are reported with the top
     * stack frame, the issue and the article header.
     */
    protected void openTextView(Article article) {
        if (issue != null && issue.getLayout() != null) {
            wasZoomed = renderView.isFitWidth();
            try {
                if (smartFlow instanceof NativeSmartFlow && article == null) {
                    if (DisplayUtils.isTablet()) {
                        int total = issue.getLayout().getPages().size();
                        // If the current page has no articles, pages are tried alternately
                        // outward: from page 5 of 10, the order is 4, 6, 3, 7, 2, 8, 1, 9. The
                        // search stops at the first page that opens, or when prev reaches 0 and
                        // next reaches total.
                        if (!openArticleOnPage(currentPage)) {
                            if (total <= 0)
                                return;

                            // Search both directions from the current page for a page with articles
                            int next = currentPage + 1;
                            for (int prev = currentPage - 1; (prev > 0 || next < total) && (prev <= 0 || !openArticleOnPage(prev))
                                    && (next >= total || !openArticleOnPage(next)); prev--, next++) {
                            }
                        } else {
                            setCardMode(false);
                        }
                    } else {
                        showIssueInSmartFlow();
                        smartFlow.setShowNav(true);
                    }
                } else {
                    smartFlow.openArticleInMode(article, ArticleHtmlController.ViewMode.TextView);
                    setCardMode(isCardLayoutEnabled());
                }

                // Opening the text view stops auto-hide. The native flow hides the toolbar, while
                // the web flow keeps it visible.
                autoHidePending = false;
                if (smartFlow instanceof NativeSmartFlow) {
                    setToolbarVisible(false);
                } else {
                    autoHidePending = false;
                    setToolbarVisible(true);
                }

                if (article != null)
                    analytics().openArticle(this, article);
                else
                    analytics().openLibraryItem(this, issue);
            } catch (Throwable e1) {
                e1.printStackTrace();
                logger().handle(e1);
                StackTraceElement caller;
                if (e1.getStackTrace().length > 0) {
                    caller = e1.getStackTrace()[0];
                } else {
                    caller = null;
                }
                String callerInfo = caller != null ? caller.getFileName() + ":" + caller.getLineNumber() : "null";
                String artLabel = article != null && article.getHeader() != null ? article.getHeader().getText() : "null";
                logger().handle(new RuntimeException(e1.toString() + " at " + callerInfo + " newspaper " + issue + " Article=" + artLabel));
            }
        }
    }

    /**
     * Pauses reading-map tracking, then opens the action popup in article mode. The callbacks are
     * tied to the issue's current page.
     */
    protected void showArticleActions(Article article) {
        if (!isFinishing()) {
            readingMapManager.pause();

            if (actionPopup != null) {
                setupActionCallbacks(article, issue.getCurrentPage());
                actionPopup.openArticleMode(article, null);
            }
        }
    }

    /**
     * Opens the popup for a long-press at the touch point. The article is highlighted and tracking
     * is paused until the popup's onLoadFinish.
     */
    protected void showArticlePopup(Article article, PointF anchor, int page) {
        if (!isFinishing() && actionPopup != null) {
            setupActionCallbacks(article, page);
            renderView.setHighlightCurrentArticle(true, article);
            readingMapManager.pause();

            String serverUrl = smartFlow != null && smartFlow.getImageServer() != null ? smartFlow.getImageServer().getPath() : null;
            boolean bookmarksEnabled = AppContainer.peekInstance().getCoreServices().getFeatureFlags().isBookmarksEnabled();
            // The feature flag can only turn bookmarks off, because it is ANDed with the current
            // value. A config of true with a flag of false gives false. A config of false with a
            // flag of true stays false but still triggers the reset.
            if (actionPopup.getActionsConfig().bookmarks != bookmarksEnabled) {
                ActionsConfig options = actionPopup.getActionsConfig();
                options.bookmarks = bookmarksEnabled & options.bookmarks;
                actionPopup.reset();
            }

            // On API 24+ a 1x1 view at the touch point serves as the popup anchor.
            if (Build.VERSION.SDK_INT >= 24) {
                highlightAnchor = new View(this);
                highlightAnchor.setX(anchor.x);
                highlightAnchor.setY(anchor.y);
                highlightAnchor.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
                contentContainer.addView(highlightAnchor);
                actionPopup.attachView(highlightAnchor);
            }
            actionPopup.openPageAt(article, null, (int) anchor.x, (int) anchor.y, serverUrl, page);
        }
    }

    PdfDocumentController pdfController() {
        return pdfDocument;
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Router getFirstRouter() {
        return conductorRouter;
    }

    @Override
    public Router getSecondRouter() {
        return conductorRouter;
    }

    /**
     * Any touch cancels the pending idle hide. A touch within the top 64dp also stops auto-hide
     * for good. The navigation panel sees every touch before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        MainThreadHandler.getMainHandler().removeCallbacks(hideToolbarRunnable);
        if (ev.getY() <= DisplayUtils.density * 64.0F) {
            autoHidePending = false;
        }
        if (navigationPanel != null) {
            navigationPanel.onUserTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * System bars follow the requested state only when a text flow exists and is hidden. Otherwise
     * they stay shown. On tablets a visible toolbar hides itself after 3 seconds. In other cases
     * an iconifiable search field is collapsed. The page toolbar stays hidden while the slider
     * shows.
     */
    public void setToolbarVisible(boolean visible) {
        if (smartFlow != null && smartFlow.getVisibility() != View.VISIBLE) {
            setSystemToolbarVisible(visible);
        } else {
            setSystemToolbarVisible(true);
        }
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (!prefs.isShowHighlightFullScreen()) {
            View view = renderView;
            if (view != null) {
                view.postInvalidate();
            }
        }

        MainThreadHandler.getMainHandler().removeCallbacks(hideToolbarRunnable);
        if (DisplayUtils.isTablet() && visible) {
            MainThreadHandler.getMainHandler().postDelayed(hideToolbarRunnable, 3000L);
        } else if (smartFlow == null || smartFlow.getVisibility() != View.VISIBLE) {
            if (searchView != null && searchView.isInputAvailable()) {
                searchView.setIconified(true);
            }
        }

        if (pageSlider != null && pageSlider.canShow()) {
            visible = false;
        }
        if (pageToolbar != null) {
            pageToolbar.setToolbarVisible(visible);
        }
        if (pageSliderCompact != null) {
            pageSliderCompact.resetSlider();
        }
    }

    /**
     * Adds display options under a header. While the text flow shows, only the native-flow toggle
     * is offered. Otherwise it offers page hints and full-screen highlights (each when enabled)
     * plus full screen. The superclass can add more, and the header is added only when at least
     * one option exists.
     */
    @Override
    public void addSettingsMenuItem(FixedWidthPopup dialog, List<PopupItem> actions) {
        List<PopupItem> articleOptions = new ArrayList<>();
        if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE) {
            PopupItem item = new PopupItem(0, R.drawable.ic_native_flow, getString(R.string.native_flow_option), null, false,
                    (view, menuItem, index) -> toggleArticleLayout(dialog, view, menuItem, index));
            item.setSubtitle(getString(prefs.isNewArticleView() ? R.string.on : R.string.off));
            articleOptions.add(item);
        } else {
            if (AppContainer.peekInstance().getCoreServices().getSettingsOptions().isSmartZoomEnabled()) {
                PopupItem item = new PopupItem(0, R.drawable.ic_page_hints, getString(R.string.page_hints_option), null, false,
                        (view, menuItem, index) -> toggleHighlight(dialog, view, menuItem, index));
                item.setSubtitle(getString(prefs.isSmartZoom() ? R.string.on : R.string.off));
                articleOptions.add(item);
            }

            PopupItem item = new PopupItem(0, R.drawable.ic_full_screen, getString(R.string.full_screen_option), null, false,
                    (view, menuItem, index) -> toggleOptionAndRecreate(dialog, view, menuItem, index));
            item.setSubtitle(getString(prefs.isFullScreenMode() ? R.string.on : R.string.off));
            articleOptions.add(item);

            if (AppContainer.peekInstance().getCoreServices().getSettingsOptions().isFullscreenHighlightsEnabled()) {
                PopupItem highlightItem = new PopupItem(0, R.drawable.ic_highlight, getString(R.string.highlight_option), null, false,
                        (view, menuItem, index) -> toggleHighlightAndInvalidate(dialog, view, menuItem, index));
                highlightItem.setSubtitle(getString(prefs.isShowHighlightFullScreen() ? R.string.on : R.string.off));
                articleOptions.add(highlightItem);
            }
        }

        super.addSettingsMenuItem(dialog, articleOptions);
        if (!articleOptions.isEmpty()) {
            actions.add(new PopupItem(1, 0, getString(R.string.display_options), null, null));
            actions.addAll(articleOptions);
        }
    }

    /**
     * Forwards results to the top controller, the text flow and the action popup before handling
     * its own codes. Code 1 returns from a child viewer. Code 3 returns from radio with an
     * article. Code 511 finishes on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Controller controller = currentSmartFlowPage();
        if (controller != null)
            controller.onActivityResult(requestCode, resultCode, data);

        if (smartFlow != null)
            smartFlow.onActivityResult(requestCode, resultCode, data);

        if (actionPopup != null)
            actionPopup.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // A result of 0 moves to the returned page, snapped to a spread in double mode. If
                // the page cannot be resolved, the viewer closes.
                if (resultCode == 0) {
                    if (data != null) {
                        int pageNumber = data.getIntExtra("page_number", currentPage);
                        if (pageNumber > 1 && !isSinglePageMode()) {
                            pageNumber -= pageNumber % 2;
                        }

                        if (pageNumber != currentPage) {
                            currentPage = pageNumber;
                            issue.setCurrentPage(pageNumber);
                        }
                    }

                    Page page = currentPageSpec();
                    if (page == null) {
                        finish();
                        return;
                    }
                    renderView.setCurrentPage(page);
                    // If the article-view preference changed while away, the activity is recreated
                    // and the returned article id is passed on. Otherwise only the scroll to that
                    // article is scheduled.
                    if (initialArticleFlag != prefs.isNewArticleView()) {
                        if (data != null) {
                            pendingArticleId = data.getStringExtra("com.evsanor.pressreader.android.ArticleId");
                        }
                        recreate();
                    } else if (data != null && data.hasExtra("com.evsanor.pressreader.android.ArticleId")) {
                        scheduleArticleScroll(issue.getLayout().findArticle(data.getStringExtra("com.evsanor.pressreader.android.ArticleId")), true);
                    }
                } else if (resultCode == 1) {
                    // A result of 1 is passed up to this activity's caller before finishing.
                    setResult(resultCode);
                    finish();
                    return;
                }
                break;
            case 3:
                if (resultCode == 3 && issue.getLayout() != null) {
                    // The returned article opens in the text view if that is showing. Otherwise
                    // the page view jumps and zooms to it.
                    Article article = issue.getLayout().findArticle(data.getStringExtra("article_id"));
                    if (article != null) {
                        if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE) {
                            openTextView(article);
                        } else {
                            renderView.setCurrentPage(article.getPage());
                            renderView.zoomToArticle(article);
                        }
                    }
                }
                break;
            case 511:
                if (RESULT_OK == resultCode) {
                    finish();
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first goes to the router when it has more than one controller. Otherwise the order is:
     * close the drawer, collapse the slider, close the text flow, stop interactive media, and
     * finally the default action. The finally block refreshes the UI unless the activity is
     * finishing.
     */
    @Override
    public void onBackPressed() {
        try {
            // The chain below runs only when the backstack holds at most one controller or the
            // router does not handle back itself.
            if (conductorRouter.getBackstackSize() <= 1 || !conductorRouter.handleBack()) {
                // The drawer checked is on the side that matches the reading direction.
                if (drawerLayout.isDrawerOpen(rightToLeft ? Gravity.RIGHT : Gravity.LEFT)) {
                    drawerLayout.closeDrawers();
                } else if (pageSlider != null && pageSlider.canShow()) {
                    if (prefs.isFullScreenMode())
                        focusPage();
                    pageSlider.setSliderVisible(false);
                } else if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE) {
                    smartFlow.release();
                } else if (pendingLinks != null && pendingLinks.size() > 0) {
                    // Media blocks that report being interactive are removed. If any were removed,
                    // back is consumed. Otherwise the default back action runs.
                    boolean superBack = true;
                    Iterator<PageMediaItem> iterator = pendingLinks.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().isInteractive(mainContainer)) {
                            iterator.remove();
                            superBack = false;
                        }
                    }

                    if (superBack) {
                        superOnBackPressed();
                    }
                } else {
                    superOnBackPressed();
                }
            }
        } finally {
            if (!isFinishing()) {
                refreshUi();
                updateNavigation();
            }
        }
    }

    /**
     * Configuration changes are handled in place. Controllers are told at once, and the pages are
     * laid out again on the next layout pass, when the new size is known. The listener removes
     * itself after one call.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        dispatchConfiguration(conductorRouter, newConfiguration);

        renderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (renderView != null) {
                    renderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    relayoutPages(false);
                }
            }
        });
    }

    /**
     * Resolves the issue, builds the window and views, attaches the Conductor router, then loads
     * the issue through initIssue. The issue is set up first because nearly every later step reads
     * it. Subscriptions for favorites, catalog events and calendars follow. Without an issue it
     * finishes with an error.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewspaperViewInjector.Companion.getComponent().injectNewspaperView(this);

        // Moves a pending article from before a recreate into this instance and clears the static
        // field.
        startArticleId = pendingArticleId;
        pendingArticleId = null;

        Bundle params = getIntent().getExtras();
        MyLibraryItem openedIssue;
        // Saved state is used only when the intent has no extras. Otherwise the issue comes from
        // the library by issue_id, or a local folder item is built with its password.
        if (params == null && savedInstanceState != null && savedInstanceState.getString("current_issue_id") != null) {
            openedIssue = myLibrary().findByKeyIgnoreCase(savedInstanceState.getString("current_issue_id"));
        } else if (params != null && params.containsKey("issue_id")) {
            openedIssue = myLibrary().findByKeyIgnoreCase(params.getString("issue_id"));
        } else if (params != null && params.containsKey("issue_folder")) {
            openedIssue = new LocalIssueItem(params.getString("issue_folder"), params.getLong("issue_mid"));
            openedIssue.password = params.getString("issue_password");
        } else {
            openedIssue = null;
        }

        if (openedIssue == null) {
            finishWithError();
            return;
        }

        issue = openedIssue;

        markIssueOpened();

        // Screenshot-protected issues set FLAG_SECURE on the window. onDestroy clears it.
        if (issue.isScreenshotProtected())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        Logger.info("NewspaperView", "Issue=" + issue.getIssueId() + " Title=" + issue.getTitle());

        setupWindow();

        getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar));

        // Layout for newspaper view activity
        setContentView(R.layout.activity_newspaper_view);

        conductorRouter = Conductor.attachRouter(this, (ViewGroup) findViewById(R.id.controller_container), savedInstanceState);
        // The root controller is set only once, so a restored backstack is kept.
        if (!conductorRouter.hasRootController()) {
            conductorRouter.setRoot(RouterTransaction.with(new EmptyController()));
        }

        conductorRouter.addChangeListener(new ControllerChangeHandler.ControllerChangeListener() {
            @Override
            public void onChangeStarted(Controller to, Controller from, boolean isPush,
                          ViewGroup container, ControllerChangeHandler handler) {
                // Navigation is refreshed when a gallery is being left, because galleries block
                // page navigation.
                if (from instanceof ImageGalleryController) {
                    updateNavigation();
                }
            }

            @Override
            public void onChangeCompleted(Controller to, Controller from, boolean isPush,
                          ViewGroup container, ControllerChangeHandler handler) {
            }
        });

        // An optional key-code mapping file given in the extras is loaded.
        if (params != null && params.containsKey("key_codes_file_path")) {
            KeyCodeMap.loadKeyMap(new File(params.getString("key_codes_file_path")));
        }

        int drawerId = R.id.drawer_layout;
        drawerLayout = findViewById(drawerId);
        int toolbarId = R.id.toolbar;
        toolbar = findViewById(toolbarId);

        // Marks the issue read on the io scheduler. The subscription is tied to the activity's
        // lifetime.
        Disposable disposable = Single.fromCallable(() -> markIssueRead())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
        mainDisposables.add(disposable);
        // Let library know that the issue is opened
        RxBus.getInstance().post(new PublicationEvent(issue, PublicationEvent.ViewerEvent.IS_OPENED));

        screenTitle = issue.getTitle();
        // A library caption in the extras replaces the issue title and enables the up button.
        if (params != null && params.containsKey("my_library_text")) {
            screenTitle = params.getString("my_library_text");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        currentPage = issue.getCurrentPage();

        // The action popup is built here, before the layout loads, because loadLayout and
        // updateToolbarState expect it to exist.
        actionPopup = new ArticleViewBuilder(this).setItem(issue).build();
        actionPopup.getActionsConfig().textViewing = true;
        actionPopup.getActionsConfig().compact = false;
        subscribeMyLibraryUpdates();

        pageToolbar = findViewById(R.id.page_view_toolbar);
        contentContainer = findViewById(R.id.content_container);
        mainContainer = findViewById(R.id.main_container);
        renderSwitcher = findViewById(R.id.render_switcher);
        progressBar = findViewById(R.id.progress_bar);
        loadingView = findViewById(R.id.loading_view);
        pageSlider = findViewById(R.id.page_slider);
        pageSliderCompact = findViewById(R.id.page_slider_compact);
        favoriteButton = findViewById(R.id.favorite_button);
        ViewStub navigationStub = findViewById(R.id.navigation_panel_stub);
        // The panel stub is sized to the reserved width. It is inflated only on tablets with the
        // side panel enabled, and sits on the right for right-to-left issues.
        navigationStub.getLayoutParams().width = getNavigationBarOffset();
        if (DisplayUtils.isTablet() && isSidePanelEnabled()) {
            navigationPanel = (NewspaperViewNavigationPanel) navigationStub.inflate();
            ((CoordinatorLayout.LayoutParams) navigationPanel.getLayoutParams()).gravity =
                    DisplayUtils.isTablet() && issue.isRightToLeft() ? Gravity.RIGHT : Gravity.NO_GRAVITY;
        }

        if (favoriteButton != null) {
            if (settings().getFeatureFlags().isFavouriteEnabled()) {
                favoriteButton.setVisibility(View.VISIBLE);
            } else {
                favoriteButton.setVisibility(View.GONE);
            }
        }

        navigationInDrawer = new NewspaperViewNavigationInDrawerPanel(mainContainer.getContext(), null);
        drawerLayout = findViewById(drawerId);

        navigationInDrawer.setItem(issue);
        if (navigationPanel != null)
            navigationPanel.setItem(issue);
        pageToolbar.setItem(issue);

        setupNavigationPanel();

        setSupportActionBar((Toolbar) findViewById(toolbarId));

        setupSearch();
        createTooltip();

        // At this point smartFlow is still null, so setToolbarVisible shows the system bars.
        setToolbarVisible(true);
        initIssue();
        // initIssue has already attached a render view, so a current view exists to take focus.
        currentRenderView().requestFocus(View.FOCUS_DOWN);
        setTitle(screenTitle);
        refreshUi();

        pageToolbar.setDoublePageVisibility(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Observes the publication record for this cid. Each update replaces favoriteIssue,
        // refreshes the UI and sets up the favorite button's state, tint and click handling.
        mainDisposables.add(libraryRepository().observeFirstByCid(issue.getCid())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Optional<Publication>>() {
                    private void onFavoriteClick(boolean enabled, View view) {
                        if (enabled) {
                            toggleFavorite();
                            updateIcon();
                        }
                    }

                    private void updateIcon() {
                        if (favoriteIssue == null)
                            return;
                        favoriteButton.setImageResource(favoriteIssue.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
                    }

                    @Override
                    public void accept(Optional<Publication> favoriteResult) {
                        favoriteIssue = favoriteResult.getValue();
                        refreshUi();

                        if (favoriteButton != null) {
                            updateIcon();
                            boolean enabled = settings().getFeatureFlags().isFavouriteEnabled();
                            favoriteButton.setEnabled(enabled);
                            favoriteButton.setColorFilter(ContextCompat.getColor(NewspaperView.this,
                                    enabled ? R.color.favorite_enabled : R.color.favorite_disabled));
                            favoriteButton.setOnClickListener(view -> onFavoriteClick(enabled, view));
                        }
                    }
                }, e1 -> logError(e1)));

        // Toggles within 500ms are merged, so only the last state is synced. Errors are logged,
        // and there is no retry.
        mainDisposables.add(favoriteChangesLatest
                .debounce(500L, TimeUnit.MILLISECONDS)
                .flatMapCompletable(isFavorite -> createFavoriteSync(isFavorite))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                }, this::logError));

        mainDisposables.add(RxBus.getInstance()
                .ofType(CatalogHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> onArticleEvent(event)));

        navigationInDrawer.getCalendarView().setListener(calendarListener);
        if (navigationPanel != null)
            navigationPanel.getCalendarView().setListener(calendarListener);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        navigationInDrawer.loadIssueDates(panelListener);
        if (navigationPanel != null)
            navigationPanel.loadIssueDates(panelListener);

        // Cancel the issue's notification
        ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(issue.getIssueId().hashCode());
    }

    /**
     * Removes the keyboard layout listener, using the removal method that matches the API level.
     * It then destroys both flows, releases resources and the render view, and clears the secure
     * flag before the superclass runs.
     */
    @Override
    protected void onDestroy() {
        if (layoutListener != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }

        if (smartFlow != null)
            smartFlow.destroy();
        if (searchFlow != null)
            searchFlow.destroy();

        releaseResources();
        releaseRenderView(renderView);
        renderView = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        super.onDestroy();
    }

    /**
     * The top controller gets the key first. Otherwise default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseController topPage = currentSmartFlowPage();
        boolean handled = topPage != null && topPage.onKeyDown(keyCode, event);

        return handled || super.onKeyDown(keyCode, event);
    }

    /**
     * Stops resume-time subscriptions and the thumbnail loader, and pauses reading tracking. The
     * text flow leaves fullscreen and both sliders are shown again, reversing onResume.
     */
    @Override
    protected void onPause() {
        resumeDisposables.clear();
        if (myLibraryLoader != null) {
            myLibraryLoader.dispose();
            myLibraryLoader = null;
        }

        readingMapManager.pause();

        if (smartFlow != null && smartFlow.getVisibility() == View.VISIBLE) {
            smartFlow.setFullscreen(false);
        }

        if (pageSlider != null)
            pageSlider.showSlider();

        if (pageSliderCompact != null)
            pageSliderCompact.showSlider();

        super.onPause();
    }

    /**
     * Permission results go to the top controller after the superclass handles them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Controller controller = currentSmartFlowPage();
        if (controller != null)
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Finishes when no issue was set. For a non-downloaded issue it runs the last-read update and,
     * unless expired, saves it and notifies favorites. It also subscribes to network, toolbar and
     * page-load events, refreshes progress and the thumbnail, hides the sliders and lays out the
     * side panel.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumeDisposables.clear();
        if (issue == null) {
            finishWithError();
            return;
        }

        // Only an issue that is neither offline-available nor downloading is checked for access
        // before its download restarts. It restarts as a resume, which also releases the hold
        // that mobile data left on it (as after Cancel at the download prompt).
        if (!issue.isDownloaded() && !issue.isDownloading()) {
            // The runnable is passed to runOrShowDialog with the issue.
            runOrShowDialog(new Runnable() {
                @Override
                public void run() {
                    issue.touchLastRead();
                    if (issue.isExpired()) {
                        return;
                    }
                    MyLibraryItemDbAdapter.update(issue);
                    issue.notifyFavoritesChanged();
                }
            }, issue);
        }

        // Any article left open in the flow is cleared. A visible flow goes back to fullscreen,
        // reversing onPause.
        if (smartFlow != null) {
            smartFlow.clearArticle();
            if (smartFlow.getVisibility() == View.VISIBLE) {
                smartFlow.setFullscreen(true);
            }
        }

        // The network listener is kept in resumeDisposables and is re-subscribed on each resume.
        resumeDisposables.add(NetworkMonitor.subscribeToConnectionChanges(networkListener));
        readingMapManager.resume();
        clearSearch();

        resumeDisposables.add(RxBus.getInstance()
                .ofType(ToolbarButton.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ToolbarButton>() {
                    @Override
                    public void accept(ToolbarButton event) {
                        onPageViewEvent(event);
                    }
                }));
        resumeDisposables.add(PageLoadRequest.loadAll()
                .subscribe(new Consumer<PageLoadRequest>() {
                    @Override
                    public void accept(PageLoadRequest event) {
                        onPageEvent(event);
                    }
                }));

        updateProgress();

        if (issue != null) {
            myLibraryLoader = new MyLibraryController(this);
            myLibraryLoader.updateThumbnail(thumbnailListener.getMyLibraryGroupItem(), thumbnailListener);

            // A complete but not yet downloaded issue is revalidated and the download queue is
            // refreshed.
            if (!issue.isDownloaded() && issue.isComplete()) {
                issue.revalidate();
                DownloadManager.refreshQueue();
            }
        }

        if (pageSlider != null) {
            pageSlider.hideSlider();
        }

        if (pageSliderCompact != null)
            pageSliderCompact.hideSlider();

        // If a video is playing on this page, the chrome is hidden again.
        if (hasPendingLinkOnPage()) {
            focusPage();
        }

        if (hasSideLayout()) {
            layoutSidePanel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the issue id is saved. onCreate uses it when the activity is restored without
        // extras.
        super.onSaveInstanceState(outState);
        outState.putString("current_issue_id", issue.getIssueId());
    }

    /**
     * The reading-map timer is created on each start, before onResume and page callbacks use it.
     * onStop flushes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        readingMapManager = new ViewTimer(readingMapStore(), AppContainer.peekInstance().getSecurityProvider());
        startOrientationListener();
    }

    /**
     * Flushes reading data, stops the orientation listener and drops pending page-read tracking.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (readingMapManager != null)
            readingMapManager.flush();
        stopOrientationListener();
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sets the comment count on every article with this id. Unless the update came from the flow
     * itself, it sends the flow a message such as { commentsCounts:[ { artId:'A1', count:3 } ] }.
     * Article areas are then redrawn.
     */
    protected void updateCommentCount(String articleId, int count, boolean fromNative) {
        if (issue.getLayout() != null) {
            for (Article article : issue.getLayout().findArticles(articleId)) {
                article.setCommentCount(count);
                if (smartFlow != null && !fromNative) {
                    smartFlow.setHtml(String.format("{ commentsCounts:[ { artId:'%s', count:%d } ] }", article.getName(), Integer.valueOf(count)));
                }
            }

            BaseRenderView view = currentRenderView();
            if (view != null) {
                view.getDisplayBox().invalidateArticles();
                view.postInvalidate();
            }
        }
    }

    /**
     * Sends the title to the page toolbar and both navigation panels, whichever exist.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (pageToolbar != null)
            pageToolbar.setTitle(title.toString());
        if (navigationInDrawer != null)
            navigationInDrawer.setTitle(title.toString());
        if (navigationPanel != null)
            navigationPanel.setTitle(title.toString());
    }

    protected RenderCallbacks createRenderCallbacks() {
        return new RenderCallbacks();
    }

    /**
     * Handles page-load events for this issue, with event.pageNumber used as a type code. Code 8
     * reloads the layout. Codes 16 and 128 handle download progress on the UI thread. Codes 4 and
     * 2048 clear the sliders. Other codes are ignored.
     */
    public void onPageEvent(PageLoadRequest event) {
        if (!isFinishing() && event.publication == issue && renderView != null) {
            int type = event.pageNumber;
            if (type != 4) {
                if (type == 8) {
                    loadLayout(true);
                    return;
                }
                if (type == 16 || type == 128) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing() && renderView != null && issue.getLayout() != null) {
                                Object data = event.data;
                                if (data instanceof DownloadChunk) {
                                    DownloadChunk range = (DownloadChunk) data;
                                    // Only chunks near the current page matter: a chunk for pages
                                    // 5-8 covers current pages 4 through 9. A finished, visible
                                    // chunk redraws the page, and otherwise only the logos are
                                    // refreshed.
                                    if (issue.getCurrentPage() >= range.startPage - 1 && issue.getCurrentPage() <= range.endPage + 1) {
                                        if (range.progress >= 100 && event.visible) {
                                            reloadCurrentPage();
                                        } else {
                                            NewspaperRenderView view = currentRenderSwitcherView();
                                            if (view != null) {
                                                view.refreshLogos();
                                            }
                                        }
                                    }
                                } else {
                                    // Reload when neighbour pages are not rendered yet
                                    boolean refreshLayout = event.pageNumber == 128;
                                    // For code 16 without a chunk, the page is redrawn if the
                                    // current page or either neighbour is not yet downloaded. Code
                                    // 128 always redraws and also resets the slider document.
                                    if (!refreshLayout && pdfDocument != null) {
                                        for (int page = Math.max(1, issue.getCurrentPage() - 1);
                                             page <= Math.min(issue.getCurrentPage() + 1, issue.getPageCount()); page++) {
                                            if (!pdfDocument.isPageDownloaded(page)) {
                                                refreshLayout = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (refreshLayout) {
                                        reloadCurrentPage();
                                    }
                                    if (event.pageNumber == 128) {
                                        refreshPageSliders();
                                    }
                                }
                            }
                        }
                    });
                    return;
                }
                if (type != 2048) {
                    return;
                }
            }
            runOnUiThread(() -> refreshPageSliders2());
        }
    }

    @Override
    protected boolean showsHomeButton() {
        return false;
    }

    @Override
    protected boolean isFullScreenActivity() {
        return true;
    }

    /**
     * Receives render view events: page changes, taps, scrolls, article clicks and link clicks.
     * Each is turned into the matching activity action.
     */
    private class RenderCallbacks implements BaseRenderView.RenderListener {
        private void trackPageRead() {
            analytics.trackDownload(issue);
        }

        @Override
        public void onPageChangeRequested() {
            notifyPendingLinks();
        }

        @Override
        public void onPageClick(Page page) {
            // When getSupportActionBar().isShowing() holds, a tap hands focus back to the page. Otherwise
            // it flashes the article areas (unless highlights are always on) and shows the
            // toolbar.
            if (getSupportActionBar().isShowing()) {
                // With the action bar showing, a tap on the page hides the chrome. Otherwise the
                // tap briefly flashes article areas (unless highlights are always shown) and shows
                // the toolbar.
                focusPage();
            } else {
                if (!prefs.isShowHighlightFullScreen() && renderView != null) {
                    renderView.getDisplayBox().flashArticles();
                }
                showToolbar();
            }
        }

        @Override
        public void onScroll(float offset) {
            updateNavigation();
        }

        @Override
        public void onArticleClick(Article article) {
            MainThreadHandler.getMainHandler().removeCallbacks(focusPageRunnable);
            MainThreadHandler.getMainHandler().removeCallbacks(hideToolbarRunnable);
            setSystemToolbarVisible(true);
            showArticleActions(article);
        }

        @Override
        public void onTap(Article article, PointF touchPoint, int page) {
            if (article != null || settings().getReadingSettings().getShowLongTapMenuForEmptyArticle()) {
                showArticlePopup(article, touchPoint, page);
            }
        }

        /**
         * Runs on every page change. It updates currentPage, reading events, media and the label,
         * and counts a page view. In a double spread not aligned to either edge, the facing page
         * is counted too. It then preloads articles and manages toolbar hiding, and for a real
         * change it schedules the delayed page-read analytics.
         */
        @Override
        public void onPageChanged(Page page) {
            if (page == null)
                return;

            boolean pageChanged = currentPage != page.getNumber();

            ++pageChangeCount;
            currentPage = page.getNumber();
            page.commitNumber();
            updateReadingMap();
            onPageLayoutChanged();
            readingStats().trackPageView(page.getNumber(), issue.getIssueInfo());
            if (renderView instanceof DoublePageNewspaperView && !renderView.getDisplayBox().isAlignedLeft()
                    && !renderView.getDisplayBox().isAlignedRight()) {
                readingStats().trackPageView(page.getNumber() + 1, issue.getIssueInfo());
            }

            if (smartFlow != null && smartFlow.getVisibility() != View.VISIBLE
                    && smartFlow instanceof ArticleHtmlWebViewRoot) {
                smartFlow.setShowNav(true);
            }

            loadVisiblePageArticles();

            if (pdfDocument != null) {
                // If the page's document is not open yet, the toolbar stays visible. On a real
                // page change on phones the chrome hides at once. In all other cases it hides
                // after 3 seconds.
                if (pdfDocument.openDocumentForPage(currentPage, false) == null) {
                    showToolbar();
                    MainThreadHandler.getMainHandler().removeCallbacks(hideToolbarRunnable);
                } else if (pageChanged && !DisplayUtils.isTablet()) {
                    focusPage();
                } else {
                    MainThreadHandler.getMainHandler().postDelayed(hideToolbarRunnable, 3000L);
                }
            }

            if (pageChanged) {
                if (navigationPanel != null) {
                    navigationPanel.setOpen(false);
                }
                updateToolbarState();
                analytics.trackLibraryItem(issue);
                // Earlier pending page-read callbacks are removed, so only a page kept past the
                // impression threshold is tracked.
                uiHandler.removeCallbacksAndMessages(null);
                uiHandler.postDelayed(() -> trackPageRead(), settings().getReadingSettings().getPageviewImpressionThreshold());
            }

            // The soft keyboard is closed after each page change.
            inputMethodManager.hideSoftInputFromWindow(mainContainer.getWindowToken(), 0);
        }

        @Override
        public void onItemClick(Object link) {
            handleLinkTarget(link);
        }

        @Override
        public void onSlotBoundaryReached(HighlightOverlay box, boolean flipPage, boolean atFirst, boolean atLast, boolean fullZoom) {
        }
    }

    /**
     * Callbacks from the web-view flow. Bookmark and comment updates are stored without pushing
     * them back to the flow. Layout and comment updates are run on the UI thread, and visibility
     * changes refresh the title, chrome, search highlighting and back button.
     */
    class ArticleWebListener extends ArticleHtmlWebViewRoot.Listener {
        @Override
        public void onArticleBookmarked(String articleId, String bookmarkId) {
            updateArticleBookmark(articleId, bookmarkId, false);
        }

        @Override
        public void onCommentsCountUpdated(String articleId, int count) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passes true so the count is not sent back to the flow that reported it.
                    updateCommentCount(articleId, count, true);
                }
            });
        }

        @Override
        public void onGoBack() {
            // Going back reloads the flow and returns focus and navigation to the page view.
            smartFlow.reload();
            renderView.requestFocus(View.FOCUS_DOWN);
            updateNavigation();
        }

        @Override
        public void onRadioClick() {
            openRadio();
        }

        @Override
        public void onPageSetupUpdated() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPageLayoutChanged();
                    updateNavigation();
                }
            });
        }

        @Override
        public void onPageVisibilityChanged() {
            updateTitle();
            refreshUi();
            updateSearchText();
            if (backButton != null) {
                // The back button mirrors the flow's visibility value.
                backButton.setVisibility(smartFlow.getVisibility());
            }
        }

        @Override
        public void onArticleSelected(Article article) {
            showArticleActions(article);
        }

        @Override
        public void onTextViewUpdated() {
            updatePageData();
        }
    }
}
