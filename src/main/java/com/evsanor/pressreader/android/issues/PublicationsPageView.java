/*
 * Runs the issue screen for one publication. The constructor sizes the screen layout and binds
 * every view once. After that, presenter calls made through IssueListView become view changes, and
 * taps, gestures, switch toggles, calendar picks and spinner choices become presenter calls.
 * setPresenter must run before any of those listeners fire, because the handlers call presenter
 * directly. Section and header views are cached per SectionType in two maps: showIssues reuses or
 * creates them, and clear detaches and forgets them. The cover is centred vertically while
 * initialLayout is true, and loadSubscription holds the one pending masthead request.
 */
package com.evsanor.pressreader.android.issues;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evsanor.pressreader.android.core.IssueAccessState;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.ImageInfo;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.NewspaperFiltersKt;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.ImageLoaderManager;
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets;
import com.evsanor.pressreader.android.core.glide.LoadIssueThumbnailTask;
import com.evsanor.pressreader.android.core.glide.ThumbnailRequest;
import com.evsanor.pressreader.android.core.hotzone.model.HotZoneText;
import com.evsanor.pressreader.android.core.net.CatalogApi3;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.localstore.IssueDateIndex;
import com.evsanor.pressreader.android.localstore.LocalStoreLayout;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.publications.adapter.NewspaperFilterAdapter;
import com.evsanor.pressreader.android.publications.model.HubItem;
import com.evsanor.pressreader.android.publications.model.HubItemView;
import com.evsanor.pressreader.android.publications.view.PublicationsHeaderView;
import com.evsanor.pressreader.android.publications.view.PublicationsSectionView;
import com.evsanor.pressreader.android.publications.view.TextViewUtils;
import com.evsanor.pressreader.android.resources.ColorRes;
import com.evsanor.pressreader.android.resources.DimenRes;
import com.evsanor.pressreader.android.resources.DrawableIds;
import com.evsanor.pressreader.android.resources.LayoutIds;
import com.evsanor.pressreader.android.resources.StringRes;
import com.evsanor.pressreader.android.resources.ViewIds;
import com.evsanor.pressreader.android.transform.RoundedBitmapTransform;
import com.evsanor.pressreader.android.thumbnail.MyLibraryGroupHolder;
import com.evsanor.pressreader.android.thumbnail.NewspaperDownloadProgress;
import com.evsanor.pressreader.android.v2.thumbnail.view.ThumbnailView;
import com.evsanor.pressreader.android.view.CalendarView;
import com.evsanor.pressreader.android.view.GestureTouchListener;
import com.evsanor.pressreader.android.view.IssuesRemaining;
import com.evsanor.pressreader.android.view.LogoLoaderLayout;
import com.evsanor.pressreader.android.view.OrderHotZoneLogo;
import com.evsanor.pressreader.android.view.OrderImageTitleLayout;
import com.evsanor.pressreader.android.view.OrderImageView;
import com.evsanor.pressreader.android.view.ParallaxScrollView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class PublicationsPageView implements IssueListView {

    /**
     * Filled by initMetrics from the screen size, less the status bar and toolbar heights.
     * showEmpty and bindIssue read its screen width.
     */
    protected final LocalStoreLayout screenMetrics;
    protected Context context;
    protected TextView messageView;
    protected Toolbar toolbar;
    protected ImageView navigationLogo;
    protected TextView dateText;
    private ImageButton favoriteButton;
    private ImageButton shareButton;
    private TextView titleView;
    private ViewGroup contentLayout;
    protected ViewGroup sectionsContainer;
    private View sectionsHeader;
    protected TextView accountText;
    private ProgressBar progressBar;
    protected NewspaperDownloadProgress downloadProgress;
    private CalendarView calendarView;
    private SwitchCompat primarySwitch;
    private SwitchCompat notifySwitch;
    private View headerContainer;
    protected OrderImageView coverImage;
    private OrderImageTitleLayout titleLayout;
    private LogoLoaderLayout logoLoader;
    private View touchArea;
    private IssuesRemaining issuesRemaining;
    private View optionsRow;
    private Spinner serviceSpinner;
    private View serviceContainer;
    private View contentView;
    /**
     * Stays true until the first showHotzoneContainer call. While it is true, onCoverLayout gives
     * the cover and issuesRemaining a centring top margin; after that the margin is 0.
     */
    private boolean initialLayout = true;
    protected ParallaxScrollView parallaxScroll;
    private OrderHotZoneLogo hotZoneLogo;
    /**
     * One-shot listener: setIssueListVisibility calls it at most once and then nulls it. clear and
     * a new setOnPositionListener also replace it.
     */
    private IssueListView.PositionListener resultCallback;
    protected IssueListPresenter presenter;
    /**
     * Set in bindViews from the root view's tag. It changes margins, grid span count, grid
     * padding, section layout and supplement header styling.
     */
    private boolean tabletMode;
    /**
     * Created lazily by showProgress and reused afterwards. It is reset to null only when the
     * dialog is cancelled, so the next showProgress then builds a new one.
     */
    private volatile Dialog progressDialog;
    /**
     * True only during setCheckedSilently. Both switch listeners return early while it is set, so
     * programmatic check changes are not forwarded to the presenter.
     */
    private boolean ignoreCheckChanges;
    /**
     * The masthead load in flight. loadCover disposes it before starting another, and clear
     * disposes it too, so a late result cannot overwrite the message view.
     */
    private Disposable loadSubscription;
    /**
     * One section view per section type, so a repeated showIssues updates the existing view
     * instead of adding a second one to sectionsContainer.
     */
    private Map<SectionsModel.Section.SectionType, PublicationsSectionView> sectionViews = new HashMap<>();
    /**
     * One header view per section type, kept for the same reuse in showIssues and removed in
     * clear.
     */
    private Map<SectionsModel.Section.SectionType, PublicationsHeaderView> headerViews = new HashMap<>();

    /**
     * Order matters here: screenMetrics must exist before initMetrics lays it out, and bindViews
     * ends with showEmpty, which reads the screen width from screenMetrics.
     */
    public PublicationsPageView(View view) {
        this.context = view.getContext();
        screenMetrics = new LocalStoreLayout(context, false);
        initMetrics(view.getContext());
        bindViews(view);
    }

    /**
     * Used by the account text click. It notifies the permissions adapter first and then asks the
     * presenter to reload the issue.
     */
    private void reloadData() {
        AppContainer.peekInstance().getPermissionsAdapter().onAccountTextClicked();
        presenter.reloadIssue();
    }

    /**
     * Sets a placeholder size only while the cover has no image yet. The width is request.width,
     * and the height is scaled by the publication's preview aspect. For example, width 600 with a
     * preview of height 1000 and width 800 gives 1000 * 600 / 800 = 750. If either preview
     * dimension is 0 or less, the placeholder falls back to 200 x 200.
     */
    private void updatePreviewSize(Publication publication, ThumbnailRequest request) {
        if (coverImage.isEmptyImage()) {
            if (publication.getPreviewHeight() > 0 && publication.getPreviewWidth() > 0) {
                // The 1f factor makes the division happen in float, so the fraction is only
                // dropped at the final int cast.
                coverImage.setEmptyImage(request.width, (int) (publication.getPreviewHeight() * request.width * 1f / publication.getPreviewWidth()));
            } else {
                coverImage.setEmptyImage(200, 200);
            }
        }
    }

    /**
     * CompoundButton.setChecked calls its change listener synchronously. Raising
     * ignoreCheckChanges around the call makes onPrimaryToggled and onNotifyToggled skip the
     * presenter for this change only.
     */
    private void setCheckedSilently(CompoundButton button, boolean checked) {
        ignoreCheckChanges = true;
        button.setChecked(checked);
        ignoreCheckChanges = false;
    }

    /**
     * Passes the position and the dialog flag on to presenter.requestDownload. The third argument
     * is always false here.
     */
    private void loadPageAt(int position, boolean issuesDialog) {
        presenter.requestDownload(position, issuesDialog, false);
    }

    /**
     * Wraps each publication in a HubItem.Newspaper with the same fixed flags and the given
     * supplement flag. An empty list gives an empty result.
     */
    private List<HubItemView<HubItem.Newspaper>> toHubItems(List<Publication> publications, boolean isSupplement) {
        List<HubItemView<HubItem.Newspaper>> result = new ArrayList<>();

        for (Publication some : publications) {
            result.add(new HubItemView.Publication(new HubItem.Newspaper(some, isSupplement, true, true, false)));
        }

        return result;
    }

    /**
     * Builds an anonymous PublicationsSectionView whose adapter, grid span, padding, spacing and
     * orientation depend on the section type and tabletMode. It binds the given issues and caches
     * the view in sectionViews under section.type.
     */
    private PublicationsSectionView createSectionView(SectionsModel.Section section, List<Publication> issues) {
        SectionsModel.Section.SectionType sectionType = section.type;
        boolean isSupplement = sectionType == SectionsModel.Section.SectionType.Supplements;
        // The latest-issues section, or any section in tablet mode, becomes a vertical grid with
        // dates shown. Every other section becomes a horizontal row (see isHorizontal below).
        boolean haveIssues = (sectionType == SectionsModel.Section.SectionType.LatestIssues) || tabletMode;

        // The presenter's title is used both for bindWithMode and as the adapter title for every
        // thumbnail in this section.
        String title = presenter.getTitle();
        String link = null;
        PublicationsSectionView sectionView = new PublicationsSectionView(context) {
            @Override
            protected NewspaperFilterAdapter createAdapter(String title, Point size, NewspaperFilter.Mode mode) {
                // The adapter's thumbnails are overridden below, so picking one goes to the
                // presenter rather than to the adapter's own handling.
                NewspaperFilterAdapter result = new NewspaperFilterAdapter(title, size, isHorizontal(), getSubscription(), mode, null, null) {
                    @Override
                    protected RoundedBitmapTransform createNewspaperThumbnail(Publication some) {
                        return new RoundedBitmapTransform(new NewspaperAdapter(some),
                                getSubscription(),
                                title,
                                size.x,
                                size.y,
                                getShowDate(),
                                false,
                                getShowDownload(),
                                mode) {

                            // Rather than binding the view, this hands the thumbnail's publication
                            // to presenter.onIssueSelected; the downloadNewspaper flag is not
                            // used.
                            @Override
                            public void bindView(final Context ctx, final View newspaperView, final boolean downloadNewspaper) {
                                presenter.onIssueSelected(some);
                            }
                        };
                    }

                    @Override
                    public ThumbnailView createThumbnailView(ViewGroup parent) {
                        ThumbnailView result = super.createThumbnailView(parent);

                        // Only non-supplement thumbnails replace their title with the date;
                        // supplement thumbnails keep their titles.
                        if (!isSupplement) {
                            result.setReplaceTitleWithDate(true);
                        }
                        return result;
                    }
                };

                // Date display follows the section view's getHaveIssues, and the download badge
                // follows its getLinkedService.
                result.setShowDate(getHaveIssues());
                result.setShowDownload(getLinkedService());

                return result;
            }

            @Override
            protected int getGridEdgePadding() {
                // The tablet layout drops the grid edge padding; other layouts keep the base class
                // value.
                if (tabletMode) {
                    return 0;
                }
                return super.getGridEdgePadding();
            }

            @Override
            protected int getGridSpanCount() {
                // Traced case by case: without tabletMode the result is 2. With tabletMode in
                // portrait, landscapeTablet is true, so the result is 2. In landscape on a device
                // that is not a tablet, it is also 2. Only tabletMode in landscape on a tablet
                // device gives 1 column.
                boolean landscapeTablet = (!DisplayUtils.isTablet() && tabletMode && DisplayUtils.isLandscape(PublicationsPageView.this.context))
                        || (tabletMode && !DisplayUtils.isLandscape(PublicationsPageView.this.context));
                if (tabletMode && !landscapeTablet) {
                    return 1;
                } else {
                    return 2;
                }
            }

            @Override
            protected boolean isHorizontal() {
                // Non-grid sections scroll horizontally: see haveIssues above.
                return !haveIssues;
            }

            @Override
            public int getLargeSpacing() {
                return PublicationsPageView.this.context.getResources().getDimensionPixelOffset(DimenRes.largeSpacing);
            }

            @Override
            public int getGridSpacing() {
                return PublicationsPageView.this.context.getResources().getDimensionPixelOffset(DimenRes.gridSpacing);
            }
        };


        // Items are bound in All mode with no link. The cache entry for this type is overwritten
        // if the same type is built again.
        sectionView.bindWithMode(toHubItems(issues, isSupplement), title, null, NewspaperFilter.Mode.All);
        sectionViews.put(section.type, sectionView);
        return sectionView;
    }

    /**
     * Creates a header for the section, binds its title and the supplement styling, wires its
     * action to openSupplementFilter, and caches it in headerViews.
     */
    private PublicationsHeaderView createHeaderView(SectionsModel.Section section, Publication publication) {
        PublicationsHeaderView headerView = new PublicationsHeaderView(context, null);

        // Tablet layout removes the left margin of the header content. Other layouts keep the
        // margin from the header's layout.
        if (tabletMode) {
            ViewGroup.MarginLayoutParams headerContentParams = (ViewGroup.MarginLayoutParams) headerView.findViewById(ViewIds.headerContent).getLayoutParams();
            headerContentParams.leftMargin = 0;
        }

        headerView.bind(section.title, isSupplementSection(section), false, false);
        // The lambda keeps the section and publication it was created with. showIssues sets a
        // new listener when it rebinds the header, so the filter opens with the latest values.
        headerView.setListener(() -> openSupplementFilter(section, headerView, publication));

        // Cached so that showIssues can rebind this header instead of adding a duplicate.
        headerViews.put(section.type, headerView);
        return headerView;
    }

    private String getStringRes(int idRes) {
        return context.getString(idRes);
    }

    /**
     * Supplement styling applies only to the Supplements section outside tablet mode; a tablet
     * layout styles it like any other header.
     */
    private boolean isSupplementSection(SectionsModel.Section section) {
        return section.type == SectionsModel.Section.SectionType.Supplements && !tabletMode;
    }

    /**
     * The value is a View visibility constant applied to notifySwitch. optionsRow is shown only
     * when both primarySwitch and notifySwitch end up VISIBLE. For example, with primarySwitch
     * visible and value GONE, the whole row is GONE.
     */
    @Override
    public void setProgress(int value) {
        notifySwitch.setVisibility(value);
        optionsRow.setVisibility(
                (primarySwitch.getVisibility() == View.VISIBLE
                        && notifySwitch.getVisibility() == View.VISIBLE)
                        ? View.VISIBLE : View.GONE);
    }

    /**
     * Caps the cover width at the smaller of 470dp and the screen width minus contentView's layout
     * width minus 80dp. For example, density 2, screen 1600 and content 800 give min(940, 1600 -
     * 800 - 160) = 640. Nothing happens if the layout has no contentView.
     */
    @Override
    public void showEmpty() {
        if (contentView != null) {
            coverImage.getLayoutParams().width = (int) Math.min(DisplayUtils.density * 470, screenMetrics.getScreenWidth() - contentView.getLayoutParams().width - DisplayUtils.density * 80);
            coverImage.requestLayout();
        }
    }

    /**
     * With baseImage true, it shows only the title text. Otherwise it loads a masthead logo URL,
     * builds it straight from an existing masthead or fetches one first, then puts logo and title
     * into messageView on the main thread. Any failure falls back to the title alone.
     */
    protected void loadCover(Publication value, boolean baseImage) {
        if (loadSubscription != null) {
            loadSubscription.dispose();
        }

        final String catalogTitle = value.getTitle();

        // The logo size comes from the masthead dimension but is never below 48 pixels.
        int logoSize = Math.max(context.getResources().getDimensionPixelOffset(DimenRes.mastheadSize), 48);

        if (!baseImage) {
            if (value.getMasthead() != null) {
                // This branch runs when the publication already has a masthead, so no catalog
                // request is needed.
                loadSubscription = ImageInfo.ImageUrls.buildPngUrl(value.getMasthead().whiteImageId, logoSize)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(logoUrl -> onCoverLoaded(catalogTitle, logoUrl),
                                (throwable -> onCoverError(catalogTitle, throwable)));
            } else {
                // The masthead is fetched for the account's current service and the publication's
                // cid, then turned into a PNG URL.
                loadSubscription = CatalogApi3.getMastheads(AppContainer.peekInstance().getAccount().getCurrentService(), value.getCid())
                        .flatMap(imageInfo -> {
                            // Stores the fetched masthead on the passed publication, so a later
                            // loadCover for the same object takes the direct branch above.
                            value.setMasthead(imageInfo);
                            return ImageInfo.ImageUrls.buildPngUrl(imageInfo.whiteImageId, logoSize);
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((logoUrl) -> onLogoLoaded(catalogTitle, logoUrl),
                                (throwable -> {
                                    onLogoError(catalogTitle, throwable);
                                }));
            }
        } else {
            // No request is made on this path, so any earlier one disposed above cannot write to
            // messageView afterwards.
            TextViewUtils.setLeadingImageOrText(messageView, "", catalogTitle);
        }
    }

    /**
     * Success handler for the direct-masthead path: it puts the logo URL in front of the catalog
     * title in messageView.
     */
    private void onCoverLoaded(String catalogTitle, String logoUrl) {
        TextViewUtils.setLeadingImageOrText(messageView, logoUrl, catalogTitle);
    }

    /**
     * Error handler for the direct-masthead path: it ignores the error and shows the title text
     * without a logo.
     */
    private void onCoverError(String fallbackText, Throwable throwable) {
        TextViewUtils.setLeadingImageOrText(messageView, "", fallbackText);
    }

    /**
     * Success handler for the fetched-masthead path; it writes messageView the same way as
     * onCoverLoaded.
     */
    private void onLogoLoaded(String catalogTitle, String logoUrl) {
        TextViewUtils.setLeadingImageOrText(messageView, logoUrl, catalogTitle);
    }

    /**
     * Error handler for the fetched-masthead path: it covers both a failed masthead fetch and a
     * failed URL build, and falls back to the title text.
     */
    private void onLogoError(String fallbackText, Throwable throwable) {
        TextViewUtils.setLeadingImageOrText(messageView, "", fallbackText);
    }

    /**
     * Builds the dialog through the cache provider, using the resolved string resource as the
     * message and the given title, and shows it at once.
     */
    @Override
    public void showErrorMessage(int resId, String title) {
        AppContainer.peekInstance().getCacheProvider()
                .createMessageDialog(context, context.getString(resId), title)
                .show();
    }

    /**
     * Hides the sections header and container when there are no sections. For each section it
     * reuses or creates a header, then updates or creates the section view when the section has
     * issues. New headers are added before their section views, so each pair sits together in
     * sectionsContainer.
     */
    @Override
    public void showIssues(Publication publication, List<SectionsModel.Section> sections, boolean allowDate, IssueDateIndex index) {
        if (sectionsHeader != null) {
            sectionsHeader.setVisibility(sections.isEmpty() ? View.GONE : View.VISIBLE);
        }

        if (sectionsContainer != null) {
            sectionsContainer.setVisibility(sections.isEmpty() ? View.GONE : View.VISIBLE);
            for (SectionsModel.Section section : sections) {
                PublicationsHeaderView headerView = headerViews.get(section.type);
                if (headerView != null) {

                    headerView.bind(section.title, isSupplementSection(section), false, false);
                    // An effectively final copy, because headerView is reassigned in the else
                    // branch and so cannot be captured by the lambda.
                    PublicationsHeaderView boundHeader = headerView;
                    boundHeader.setListener(() -> openSupplementFilter(section, boundHeader, publication));

                } else {
                    headerView = createHeaderView(section, publication);
                    sectionsContainer.addView(headerView);

                    // The params are read after addView, so they are the ones the header holds
                    // inside sectionsContainer. New headers get a 16dp top margin.
                    ViewGroup.MarginLayoutParams headerParams = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
                    headerParams.setMargins(0, DisplayUtils.dpToPx(16), 0, 0);
                }
                // A header for a section with no issues is hidden, which also makes
                // openSupplementFilter's get(0) reachable only with at least one issue.
                headerView.setVisibility(section.issues.isEmpty() ? View.GONE : View.VISIBLE);

                if (!section.issues.isEmpty()) {
                    PublicationsSectionView sectionView = sectionViews.get(section.type);
                    if (sectionView != null) {
                        // At most 31 issues are shown: 45 give the first 31, and 10 give all 10.
                        // subList returns a view backed by section.issues, not a separate list.
                        List<Publication> escapedIssues = section.issues.subList(0, Math.min(section.issues.size(), 31));
                        sectionView.updateNewspapers(toHubItems(escapedIssues, section.type == SectionsModel.Section.SectionType.Supplements));
                    } else {
                        List<Publication> escapedIssues = section.issues.subList(0, Math.min(section.issues.size(), 31));
                        sectionView = createSectionView(section, escapedIssues);
                        sectionsContainer.addView(sectionView);
                    }
                }
            }
        }
    }

    /**
     * Delivers the position to the pending listener once and then drops it, so repeated calls do
     * nothing until setOnPositionListener runs again.
     */
    @Override
    public void setIssueListVisibility(int position) {
        if (resultCallback != null) {
            resultCallback.onPositionChanged(position);
            resultCallback = null;
        }
    }

    /**
     * Resets the calendar to its default state.
     */
    @Override
    public void notifyDataChanged() {
        calendarView.resetToDefault();
    }

    /**
     * Always asks the presenter with the dialog flag set. The gestures pass 0 and the download
     * badge passes 2.
     */
    protected void loadPage(int position) {
        presenter.requestDownload(position, true, false);
    }

    @Override
    public void setPresenter(IssueListPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * The favorite button is optional in the layout. When it is present, it is enabled and tinted
     * with the active or inactive colour.
     */
    @Override
    public void setFavorite(boolean enabled) {
        if (favoriteButton != null) {
            favoriteButton.setEnabled(enabled);
            Drawable favoriteDrawable = favoriteButton.getDrawable();
            DrawableCompat.setTint(favoriteDrawable, enabled ? ContextCompat.getColor(context, ColorRes.activeColor)
                    : ContextCompat.getColor(context, ColorRes.inactiveColor));
        }
    }

    /**
     * Shows or hides the calendar label.
     */
    @Override
    public void setRadioEnabled(boolean visible) {
        dateText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The value is a View visibility constant, applied to titleView.
     */
    @Override
    public void setActionVisibility(int value) {
        titleView.setVisibility(value);
    }

    /**
     * Looks up and wires every view. The root view must carry a non-null tag, because
     * getTag().equals is called on it; only the tag "tablet" turns on tabletMode.
     */
    protected void bindViews(View view) {
        tabletMode = view.getTag().equals("tablet");

        messageView = view.findViewById(ViewIds.toolbarTitle);

        toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setNavigationIcon(DrawableIds.navigationIcon);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        favoriteButton = view.findViewById(ViewIds.favoriteButton);
        // The favorite and share buttons are optional. Both click handlers call
        // presenter.toggleFavorite.
        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(this::onBackClick);
        }
        shareButton = view.findViewById(ViewIds.shareButton);
        if (shareButton != null) {
            shareButton.setOnClickListener(this::onMenuClick);
        }

        // The calendar icon is looked up inside the toolbar rather than the whole view. Tapping
        // it, like tapping dateText, calls downloadCurrentIssue.
        navigationLogo = toolbar.findViewById(ViewIds.calendarIcon);

        navigationLogo.setOnClickListener(this::onTitleClick);

        dateText = view.findViewById(ViewIds.calendarLabel);
        dateText.setOnClickListener(this::onDateClick);

        issuesRemaining = view.findViewById(ViewIds.issuesRemaining);
        notifySwitch = view.findViewById(ViewIds.notifySwitch);

        contentView = view.findViewById(ViewIds.contentView);

        parallaxScroll = view.findViewById(ViewIds.parallaxScroll);
        hotZoneLogo = view.findViewById(ViewIds.hotZoneLogo);
        contentLayout = view.findViewById(ViewIds.contentLayout);

        // Only a phone outside tablet mode gets a 16dp left content margin.
        if (!tabletMode && DisplayUtils.isPhone()) {
            ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
            contentParams.leftMargin = DisplayUtils.dpToPx(16);
        }
        titleView = view.findViewById(ViewIds.titleText);
        titleView.setContentDescription(view.getResources().getString(StringRes.titleDescription));
        accountText = view.findViewById(ViewIds.accountText);
        progressBar = view.findViewById(ViewIds.progressBar);
        downloadProgress = view.findViewById(ViewIds.downloadProgress);
        downloadProgress.setOnClickListener(this::onDownloadClick);
        calendarView = view.findViewById(ViewIds.calendarView);
        // isCoverCentered returns true in this class, so the calendar header is hidden here.
        if (isCoverCentered()) {
            calendarView.hideHeader();
        }
        headerContainer = view.findViewById(ViewIds.headerContainer);
        coverImage = view.findViewById(ViewIds.coverImage);
        titleLayout = view.findViewById(ViewIds.coverTitleLayout);
        // The title layout and the hot zone logo are handed to the cover as overlay views, and
        // onCoverLayout runs on the cover's layout callback.
        coverImage.setOverlayViews(titleLayout, view.findViewById(ViewIds.hotZoneLogo));
        coverImage.setListener(this::onCoverLayout);
        logoLoader = view.findViewById(ViewIds.logoLoader);

        // Layouts without the primary touch area id fall back to a second id. One of the two must
        // exist, because the listener is set without a null check.
        touchArea = view.findViewById(ViewIds.touchArea);
        if (touchArea == null) {
            touchArea = view.findViewById(ViewIds.touchAreaFallback);
        }
        // A pinch-out or a single tap requests page 0 with the dialog. Swipes right and left step
        // to the previous and next issue through the presenter.
        touchArea.setOnTouchListener(new GestureTouchListener() {
            @Override
            public void onPinchOut() {
                loadPage(0);
            }

            @Override
            public void onSingleTap(MotionEvent e) {
                loadPage(0);
            }

            @Override
            public void onSwipeRight() {
                presenter.selectPrevious();
            }

            @Override
            public void onSwipeLeft() {
                presenter.selectNext();
            }
        });

        // Called only after contentView and coverImage are bound, since showEmpty reads both.
        showEmpty();

        calendarView.setListener(new CalendarView.SelectionListener() {

            @Override
            public boolean isCollapsible() {
                // The calendar reports itself collapsible only while the presenter is loading.
                return presenter.isLoading();
            }

            @Override
            public void onDateSelected(Date date) {
                // The chosen date is wrapped in an IssueDateInfo and passed on with the flag
                // false.
                presenter.onDateSelected(new IssueDateInfo(date), false);
            }
        });

        // Both switches are bound before their listeners are set below. setProgress later reads
        // their visibility to decide whether optionsRow shows.
        primarySwitch = view.findViewById(ViewIds.primarySwitch);
        optionsRow = view.findViewById(ViewIds.optionsRow);

        titleView.setOnClickListener(this::onTitleTextClick);
        accountText.setOnClickListener(this::onAccountClick);
        primarySwitch.setOnCheckedChangeListener(this::onPrimaryToggled);
        notifySwitch.setOnCheckedChangeListener(this::onNotifyToggled);

        serviceSpinner = view.findViewById(ViewIds.serviceSpinner);
        serviceContainer = view.findViewById(ViewIds.serviceContainer);

        sectionsHeader = view.findViewById(ViewIds.sectionsHeader);
        sectionsContainer = view.findViewById(ViewIds.sectionsContainer);
    }

    /**
     * Lays out screenMetrics for the height left after the status bar and the theme's toolbar
     * size. For example, 1920 - 63 - 168 gives 1689 pixels. The attribute is resolved with
     * references followed and converted to pixels with the display metrics.
     */
    protected void initMetrics(Context context) {
        Point screenSize = DisplayUtils.getScreenSize(context);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y - DisplayUtils.getStatusBarHeight(context);
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(LayoutIds.toolbarSize, typedValue, true);
        int topBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());

        screenMetrics.layout(screenWidth, screenHeight - topBarHeight, 1);
    }

    /**
     * The toolbar navigation icon closes the screen through the presenter.
     */
    private void onNavigationClick(View view) {
        presenter.close();
    }

    /**
     * Click handler for favoriteButton: it toggles the favorite state.
     */
    private void onBackClick(View view) {
        presenter.toggleFavorite();
    }

    /**
     * Forwards user toggles of notifySwitch as presenter.setOffline, and skips changes made by
     * setCheckedSilently.
     */
    private void onNotifyToggled(CompoundButton button, boolean checked) {
        if (ignoreCheckChanges) return;
        presenter.setOffline(checked);
    }

    /**
     * Click handler for shareButton: it also toggles the favorite state.
     */
    private void onMenuClick(View view) {
        presenter.toggleFavorite();
    }

    private void onTitleClick(View view) {
        presenter.downloadCurrentIssue();
    }

    private void onDateClick(View view) {
        presenter.downloadCurrentIssue();
    }

    /**
     * A download badge in the Disabled state ignores taps. Otherwise the tap requests page 2 with
     * the dialog.
     */
    private void onDownloadClick(View view) {
        if (downloadProgress.getState() != NewspaperDownloadProgress.ProgressState.Disabled) {
            loadPage(2);
        }
    }

    /**
     * Runs on each cover layout. While the cover is centred, the top margin is half the free
     * height of headerContainer after reserving 40dp. For example, container 1000 pixels at
     * density 2 gives 920; with a 600-pixel cover that is a margin of 160, and a cover taller than
     * 920 gives 0. issuesRemaining gets the same margin so it stays aligned with the cover.
     */
    private void onCoverLayout(OrderImageView coverView) {
        if (isCoverCentered() && headerContainer != null) {
            int coverHeight = coverView.getMeasuredHeight();
            int containerHeight = headerContainer.getMeasuredHeight() - DisplayUtils.dpToPx(40);

            // Center the cover vertically only until the first scroll
            int topMargin = initialLayout ? (int) Math.max(0, (containerHeight - coverHeight) / 2.0f) : 0;

            ((ViewGroup.MarginLayoutParams) coverView.getLayoutParams()).topMargin = topMargin;
            ((ViewGroup.MarginLayoutParams) issuesRemaining.getLayoutParams()).topMargin = topMargin;
            coverView.requestLayout();
        }

        // The logo placeholder stays visible only while the cover has no image; the progress is
        // always shown.
        if (logoLoader != null) {
            logoLoader.setLogoProgressVisibility(View.VISIBLE);
            logoLoader.setLogoVisibility(coverImage.isEmptyImage() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Opens page 0 with the dialog, then tracks the screen name held in titleView's tag by
     * setMenuItem. A missing or non-String tag is tracked as "".
     */
    private void onTitleTextClick(View view) {
        loadPageAt(0, true);
        Object tag = titleView.getTag();
        String screenName = "";
        if (tag instanceof String) {
            screenName = (String) tag;
        }
        AppContainer.peekInstance().getPermissionsAdapter().trackScreen(screenName);
    }

    /**
     * A tap on the account text runs reloadData.
     */
    private void onAccountClick(View view) {
        reloadData();
    }

    /**
     * Forwards user toggles of primarySwitch as presenter.setBookmarked, and skips changes made by
     * setCheckedSilently.
     */
    private void onPrimaryToggled(CompoundButton button, boolean checked) {
        if (ignoreCheckChanges) {
            return;
        }
        presenter.setBookmarked(checked);
    }

    /**
     * Acts only for the Supplements section. It builds an all-items filter titled after the
     * header, with a parent item and the publication's service when that name resolves, then opens
     * it through the theme holder.
     */
    private void openSupplementFilter(SectionsModel.Section section, PublicationsHeaderView headerView, Publication publication) {
        if (section.type == SectionsModel.Section.SectionType.Supplements) {
            NewspaperFilter filter = NewspaperFiltersKt.createAllFilter();
            filter.setTitle(String.valueOf(headerView.getTitle()));
            // The parent is the publication itself when it has supplements; otherwise it is the
            // first issue in the section.
            if (publication.hasSupplements()) {
                filter.setParentItem(publication);
            } else {
                filter.setParentItem(section.issues.get(0));
            }

            if (publication.getServiceName() != null) {
                Service service = AppContainer.peekInstance().getAccount().findByName(publication.getServiceName());
                if (service != null) {
                    filter.setService(service);
                }
            }

            // The filter fills countries, hides its filter panel and sorts by rate.
            filter.setFillCountries(true);
            filter.setAllowDisplayFilterPanel(false);
            filter.setSort(NewspaperFilter.SortOrder.Rate);

            AppContainer.peekInstance().getThemeHolder().openFilteredWithFlags(ScreenNavigator.findRouter(context), filter, true, false);
        }
    }

    /**
     * A cancelled progress dialog is forgotten, so the next showProgress builds a fresh one, and
     * the screen is closed.
     */
    private void onDialogCancelled(DialogInterface dialogInterface) {
        progressDialog = null;
        presenter.close();
    }

    /**
     * Enables or disables notifySwitch.
     */
    @Override
    public void setShareEnabled(boolean enabled) {
        notifySwitch.setEnabled(enabled);
    }

    /**
     * Dismisses the dialog but keeps the reference, so a later showProgress shows the same dialog
     * again.
     */
    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Switches the calendar between full-date and short display.
     */
    @Override
    public void setSchedule(boolean fullDate) {
        calendarView.setFullDate(fullDate);
    }

    @Override
    public void clear() {
        // The views are detached from sectionsContainer and the maps emptied, so a later
        // showIssues adds new ones for each type.
        if (loadSubscription != null) {
            loadSubscription.dispose();
        }

        // Each section view drops its subscriptions and loses its adapter before it is removed
        // from the container.
        for (SectionsModel.Section.SectionType type : sectionViews.keySet()) {
            PublicationsSectionView sectionView = sectionViews.get(type);
            sectionView.clearSubscriptions();
            sectionView.itemsRecycler.setAdapter(null);
            sectionsContainer.removeView(sectionView);
        }
        for (PublicationsHeaderView headerView : headerViews.values()) {
            sectionsContainer.removeView(headerView);
        }

        // The maps are emptied only after both loops, since removing entries while iterating their
        // key set or values would fail.
        sectionViews.clear();
        headerViews.clear();

        // A pending position listener is dropped as well, so it never fires for content that has
        // been cleared.
        resultCallback = null;
    }

    /**
     * Builds the loading dialog once through the cache provider. Touches outside it do not close
     * it, and a cancel goes through onDialogCancelled. The isShowing check keeps repeated calls
     * from showing it again.
     */
    @Override
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = AppContainer.peekInstance().getCacheProvider()
                    .createProgressDialog(context,
                            "",
                            getStringRes(StringRes.loadingMessage),
                            true,
                            true,
                            null);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(this::onDialogCancelled);
        }

        if (progressDialog.isShowing()) {
            return;
        }

        progressDialog.show();
    }

    /**
     * Only accountText is shown or hidden here: GONE when false.
     */
    @Override
    public void setProgressVisible(boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        accountText.setVisibility(vis);
    }

    /**
     * Passes the access state to the issues-remaining view.
     */
    @Override
    public void showAccessInfo(IssueAccessState state) {
        issuesRemaining.setRemainingIssues(state);
    }

    /**
     * Replaces any pending one-shot listener.
     */
    @Override
    public void setOnPositionListener(IssueListView.PositionListener listener) {
        resultCallback = listener;
    }

    /**
     * Does nothing if the cover view, the publication or the date info is null. Otherwise it sets
     * the date, version and schedule on publication.clone() and requests a thumbnail of that issue
     * for the cover.
     */
    @Override
    public void bindIssue(Publication publication, IssueDateInfo info) {
        if (coverImage != null && publication != null && info != null) {
            Publication issue = (Publication) publication.clone();
            issue.issueDate = info.date;
            issue.issueVersion = info.version;
            issue.expungeVersion = info.schedule;
            ThumbnailRequest request = new ThumbnailRequest(issue);
            // Before the cover is laid out its width is 0, so the screen width picks the size
            // bucket instead.
            if (coverImage.getWidth() > 0) {
                request.width = ImageSizeBuckets.nearestLargeSize(coverImage.getWidth());
            } else {
                request.width = ImageSizeBuckets.nearestLargeSize(screenMetrics.getScreenWidth());
            }
            request.scaleMode = ImageLoaderManager.ImageScaleMode.None;
            request.aspectRatioFit = false;
            // The placeholder size uses the preview dimensions of the original publication.
            updatePreviewSize(publication, request);
            if (logoLoader != null) {
                logoLoader.setLogoProgressVisibility(View.VISIBLE);
                logoLoader.setLogoVisibility(coverImage.isEmptyImage() ? View.VISIBLE : View.INVISIBLE);
            }
            // The thumbnail task loads into coverImage using the request built above.
            ImageLoaderManager.getInstance().execute(new LoadIssueThumbnailTask(coverImage, request, null));
        }
    }

    /**
     * Hides both the service container and its spinner.
     */
    @Override
    public void hideServices() {
        serviceContainer.setVisibility(View.GONE);
        serviceSpinner.setVisibility(View.GONE);
    }

    /**
     * The tag is read back by onTitleTextClick as the screen name for tracking.
     */
    @Override
    public void setMenuItem(String title, String tag) {
        titleView.setText(title);
        titleView.setTag(tag);
    }

    /**
     * Sets the download badge state with -1 as the second argument.
     */
    @Override
    public void setDownloadState(NewspaperDownloadProgress.ProgressState state) {
        downloadProgress.setState(state, -1);
    }

    /**
     * Returns the same download progress view, typed as MyLibraryGroupHolder.
     */
    @Override
    public MyLibraryGroupHolder getDownloadProgress() {
        return downloadProgress;
    }

    @Override
    public void setHotzoneVisibility(int visibility) {
        hotZoneLogo.setVisibility(visibility);
    }

    /**
     * Checks primarySwitch without calling presenter.setBookmarked.
     */
    @Override
    public void setOpenedChecked(boolean checked) {
        setCheckedSilently(primarySwitch, checked);
    }

    /**
     * The visibility is applied to the issues-remaining view.
     */
    @Override
    public void setDownloadButtonVisibility(int visibility) {
        issuesRemaining.setVisibility(visibility);
    }

    /**
     * Only the first call does anything. It ends centring, zeroes the top margins of the cover and
     * issuesRemaining, and requests a new layout only if the cover actually had a margin. From
     * then on, onCoverLayout computes a margin of 0.
     */
    @Override
    public void showHotzoneContainer() {
        if (initialLayout) {
            initialLayout = false;
            int coverTop = ((ViewGroup.MarginLayoutParams) coverImage.getLayoutParams()).topMargin;
            ((ViewGroup.MarginLayoutParams) coverImage.getLayoutParams()).topMargin = 0;
            ((ViewGroup.MarginLayoutParams) issuesRemaining.getLayoutParams()).topMargin = 0;
            if (coverTop != 0) {
                coverImage.requestLayout();
            }
        }
    }

    @Override
    public void setSingleIssueChecked(boolean checked) {
        // This goes through setCheckedSilently, so onNotifyToggled does not forward the change
        // to the presenter.
        setCheckedSilently(notifySwitch, checked);
    }

    /**
     * Scrolls the parallax scroll and the content view back to the top, each only if present in
     * the layout.
     */
    @Override
    public void refreshContent() {
        if (parallaxScroll != null) {
            parallaxScroll.scrollTo(0, 0);
        }
        if (contentView != null) {
            contentView.scrollTo(0, 0);
        }
    }

    /**
     * Shows a string resource in titleView, replacing the text set by setMenuItem.
     */
    @Override
    public void showMessage(int resId) {
        titleView.setText(resId);
    }

    @Override
    public void setHotzoneText(HotZoneText hotZone) {

        hotZoneLogo.bindHotZone(hotZone);
    }

    /**
     * While loading, the progress bar is visible, the title and download badge are INVISIBLE and
     * the account text is GONE. When loading ends, this is reversed.
     */
    @Override
    public void setLoading(boolean loading) {
        int progressVis = loading ? View.VISIBLE : View.INVISIBLE;
        int viewVis = loading ? View.INVISIBLE : View.VISIBLE;
        progressBar.setVisibility(progressVis);
        titleView.setVisibility(viewVis);
        setProgressVisible(!loading);
        downloadProgress.setVisibility(viewVis);
    }

    @Override
    public void showPublicationHeader(Publication publication, boolean hasIssues) {
        // hasIssues is passed as baseImage: true shows the title text only, and false loads the
        // masthead logo.
        loadCover(publication, hasIssues);
        if (titleLayout != null) {
            // Joins the country and language name with " / ". For example, "Canada" and
            // "English" give "Canada / English". With only a language you get "English", and with
            // neither you get an empty string.
            StringBuilder info = new StringBuilder();
            if (publication.getCountry() != null) {
                info.append(publication.getCountry());
            }

            if (publication.getLanguage() != null) {
                if (info.length() > 0) {
                    info.append(" / ");
                }
                info.append(publication.getLanguage().getName());
            }
            titleLayout.setData(info.toString());
        }
    }

    /**
     * Enables or disables the title text and its click.
     */
    @Override
    public void setActionEnabled(boolean enabled) {
        titleView.setEnabled(enabled);
    }

    /**
     * Forwards today, the dates, the title and haveLatest to the calendar; calendarOpen is not
     * passed on.
     */
    @Override
    public void showDateIssues(Date today, List<IssueDateInfo> dates, boolean calendarOpen, String title, boolean haveLatest) {
        calendarView.setData(today, dates, title, haveLatest);
    }

    /**
     * A null list leaves the service row as it was. Otherwise the row is shown and filled with an
     * adapter over activeServices, and active is selected.
     */
    @Override
    public void showServices(List<Service> activeServices, Service active) {
        if (activeServices == null) {
            return;
        }
        serviceContainer.setVisibility(View.VISIBLE);
        serviceSpinner.setVisibility(View.VISIBLE);
        // The old listener is removed before the adapter and selection are set, so this setup does
        // not send the initial selection to the presenter.
        serviceSpinner.setOnItemSelectedListener(null);

        ArrayAdapter<Service> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item,
                activeServices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serviceSpinner.setAdapter(adapter);
        // The false argument selects without animation.
        serviceSpinner.setSelection(adapter.getPosition(active), false);
        // Each user selection after setup is passed to presenter.onServiceSelected; clearing the
        // selection does nothing.
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Service service = adapter.getItem(position);
                presenter.onServiceSelected(service);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Switches the calendar icon between open and closed, and swaps dateText between hide and show
     * text with the active or secondary colour.
     */
    @Override
    public void setFavoriteChecked(boolean checked) {

        navigationLogo.setImageResource(checked ? DrawableIds.calendarOpenIcon : DrawableIds.calendarClosedIcon);
        dateText.setText(checked ? StringRes.hideCalendar : StringRes.showCalendar);
        dateText.setTextColor(checked ? context.getResources().getColor(ColorRes.activeColor) : context.getResources().getColor(ColorRes.secondaryColor));
    }

    /**
     * Read in bindViews to hide the calendar header, and in onCoverLayout to decide whether to
     * centre the cover; it returns true here.
     */
    public boolean isCoverCentered() {
        return true;
    }
}
