/*
 * A toolbar panel that slides horizontally on and off screen over a newspaper issue. setItem must
 * be called first: it stores the issue and inflates and wires the layout, and most methods read
 * that issue's direction and id or the views it created. Position is the view's translationX: 0 is
 * open, and closed is maxWidth for right-to-left issues or -maxWidth otherwise. Programmatic
 * opening, finger drags and the auto-snap all share one animator and cancel any running animation
 * first. Button taps post ToolbarButton events on RxBus, and loadIssueDates fills the calendar
 * first from the local library and then from the latest-issues repository.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.google.android.material.button.MaterialButton;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.events.ToolbarButton;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.catalogsearch.LatestIssuesRepository;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.view.CalendarView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public class NewspaperViewNavigationPanel extends LinearLayout {
    /**
     * Read once when the class loads; on tablets it serves as the slide distance instead of the
     * screen width.
     */
    private static final int screenMode = NewspaperView.getNavigationBarOffset();

    private MyLibraryItem issue;
    private View moreButton;
    private View textViewButton;
    private View pageViewButton;
    private TextView titleView;
    private View textViewGroup;
    private View pageViewGroup;
    /**
     * Off by default, so animateToEdge does nothing until setAutoScrollEnabled(true) is called.
     */
    private boolean autoScrollEnabled;
    /**
     * True from any touch event until up or cancel; while it is set, moveBy does not snap the
     * panel closed.
     */
    private boolean touching;
    private SearchView searchView;
    /**
     * moveBy ignores drags while this is true; only onUserTouch changes it, setting it to false.
     */
    private boolean animationsEnabled = true;
    private CalendarView calendarView;
    private ObjectAnimator animator;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Animation target whose scrollX property drives translationX, so the animators move the panel
     * without touching the View's own scroll position.
     */
    private final MyAnimation animationProxy = new MyAnimation();
    /**
     * Ensures the local-library dates seed the calendar only on the first loadIssueDates call.
     */
    private boolean issueDatesLoaded;

    private View favoritesButton;
    private View header;
    private View fontDecreaseButton;
    private View fontIncreaseButton;
    private View fontButton;
    private View radioButton;
    /**
     * The five action buttons that hideActionViews hides together; it is filled by initViews.
     */
    private View[] actionViews;

    public NewspaperViewNavigationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Snaps the panel to its closed edge after a drag, never back to open. For example, with
     * left-to-right, maxWidth 1080 and translation -400, it waits 200 ms and then decelerates to
     * -1080 over 200 ms. Any running animation is cancelled even when the method returns early.
     */
    private void animateToEdge() {
        int maxWidth = getMaxWidth();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        if (!autoScrollEnabled) {
            return;
        }

        // The exact float comparison works because closed positions are always set from the same
        // integer width.
        if (issue.isRightToLeft()) {
            if (getTranslationX() == maxWidth)
                return;
        } else {
            if (getTranslationX() == -maxWidth) {
                return;
            }
        }

        animator = ObjectAnimator.ofFloat(animationProxy, "scrollX", getTranslationX(),
                issue.isRightToLeft() ? maxWidth : -maxWidth);

        animator
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator());

        animator.setStartDelay(200);
        animator.start();
    }

    /**
     * Requires issue to be set, because the tablet back arrow and layout depend on its reading
     * direction. It inflates into this panel and builds phone and tablet variants of the title,
     * back control and search.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.pr_view_newspaper_navigation_panel, this);

        header = findViewById(R.id.bar_group);

        setBackgroundColor(DisplayUtils.isTablet() ? Color.BLACK : getResources().getColor(R.color.pr_main_panel_bg));

        View fitSystemWindowSpacer = findViewById(R.id.ntfSpacer);
        fitSystemWindowSpacer.getLayoutParams().height = DisplayUtils.getStatusBarHeight(getContext());
        // The status-bar spacer is shown only on tablets where the app draws behind the status
        // bar; its height is set regardless.
        fitSystemWindowSpacer.setVisibility(DisplayUtils.isTablet() && AppContainer.peekInstance().getUserProvider().isDrawBehindStatusBar()
                ? VISIBLE : GONE);

        findViewById(R.id.titleSpacer).setVisibility(DisplayUtils.isTablet() ? VISIBLE : GONE);

        if (DisplayUtils.isTablet()) {
            // The back arrow sits on the side that matches the issue's reading direction.
            ImageView backImageView = findViewById(this.issue.isRightToLeft()
                    ? R.id.ic_back_right : R.id.ic_back_left);
            backImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenNavigator.findActivity(getContext()).onBackPressed();
                }
            });

            backImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        if (DisplayUtils.isTablet()) {
            searchView = findViewById(R.id.search_layout);
            searchView.inflateLayout();
        }

        calendarView = findViewById(R.id.calendar_view);

        if (DisplayUtils.isTablet()) {
            titleView = findViewById(R.id.tv_icp);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView = findViewById(R.id.tv_toolbar_title);
            View headerBackView = findViewById(R.id.iv_toolbar_back);
            headerBackView.setVisibility(VISIBLE);
            headerBackView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenNavigator.findActivity(getContext()).onBackPressed();
                }
            });
        }

        radioButton = findViewById(R.id.radio);
        radioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                postAction(ToolbarButton.ToolbarItemType.Radio);
            }
        });

        favoritesButton = findViewById(R.id.iv_favorites);

        fontButton = findViewById(R.id.font);
        fontButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                postAction(ToolbarButton.ToolbarItemType.Font);
            }
        });

        fontIncreaseButton = findViewById(R.id.iv_font_increase);
        fontIncreaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                postAction(ToolbarButton.ToolbarItemType.FontIncrease);
            }
        });

        fontDecreaseButton = findViewById(R.id.iv_font_decrease);
        fontDecreaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                postAction(ToolbarButton.ToolbarItemType.FontDecrease);
            }
        });

        moreButton = findViewById(R.id.more_group);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                postAction(ToolbarButton.ToolbarItemType.More);
            }
        });

        // This array must be built before hideActionViews runs below.
        actionViews = new View[]{radioButton, fontButton, fontDecreaseButton, fontIncreaseButton, moreButton};

        pageViewButton = findViewById(R.id.rb_pageview);

        textViewButton = findViewById(R.id.rb_textview);
        textViewButton.setContentDescription(getContext().getString(R.string.cd_fullpage_view));

        pageViewGroup = findViewById(R.id.action_bar_panel_controls);
        textViewGroup = findViewById(R.id.action_bar_panel_controls_text);

        View navButton = findViewById(R.id.bar_title_group);
        // The exit button is hidden but still wired and labelled, so showing it later needs no
        // further setup.
        navButton.setVisibility(View.GONE);
        navButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RxBus.getInstance().post(new BaseActivity.FinishEvent());
            }
        });

        TextView navTitleTextView = navButton.findViewById(R.id.tv_title);
        navTitleTextView.setText(getAppConfiguration().getSdkModeOptions().getExitButtonText());

        ((ImageView) findViewById(R.id.ic_arrow_left)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.ic_arrow_right)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Starts with the optional actions hidden and the page-view controls shown.
        hideActionViews();
        setPageViewMode(true);
        pageViewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPageViewMode(true);
                postAction(ToolbarButton.ToolbarItemType.PageView);
            }
        });

        textViewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPageViewMode(false);
                postAction(ToolbarButton.ToolbarItemType.TextView);
            }
        });

        favoritesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                postAction(ToolbarButton.ToolbarItemType.Favorites);
            }
        });

        setIsFavorite(false);
        updateHeight();
        // Places the panel closed at once, with no animation.
        setOpenWithDuration(false, 0);

    }

    private AppConfig getAppConfiguration() {

        return AppContainer.peekInstance().getCoreServices();
    }

    /**
     * Builds calendar dates from every library item that shares the issue's id; duplicate dates
     * are kept.
     */
    private List<IssueDateInfo> getIssueCatalogDates() {
        List<IssueDateInfo> result = new ArrayList<>();
        for (MyLibraryItem dateItem : AppContainer.peekInstance().getLibrary().getByCid(issue.getCid())) {
            result.add(new IssueDateInfo(dateItem.getIssueDate()));
        }

        return result;
    }

    /**
     * Loading states are ignored. A null or empty result falls back to the local library dates, so
     * the calendar is never cleared by an empty response.
     */
    private void onIssueDatesLoaded(Resource<List<Publication>> resource) {
        if (resource instanceof Resource.Loading) {
            return;
        }

        List<Publication> publications = resource.getData();
        List<IssueDateInfo> dates = new ArrayList<>();

        if (publications == null || publications.size() == 0) {
            dates = getIssueCatalogDates();
        } else {
            for (Publication item : publications) {
                dates.add(new IssueDateInfo(item));
            }
        }

        calendarView.setData(issue.getIssueDate(), dates, "", false);
        calendarView.resetToDefault();
    }


    private void postAction(ToolbarButton.ToolbarItemType download) {
        RxBus.getInstance().post(new ToolbarButton(download));
    }

    /**
     * Fixes the header to the current action-bar height; onLayout calls it again whenever the size
     * changes.
     */
    private void updateHeight() {
        header.getLayoutParams().height = DisplayUtils.getActionBarHeight(getContext());
    }

    public CalendarView getCalendarView() {
        return calendarView;
    }

    /**
     * Tablets slide by the fixed offset. Phones slide by the full screen width, so a closed panel
     * sits entirely off screen; for example, a width of 1080 closes at -1080 for left-to-right
     * issues.
     */
    public int getMaxWidth() {
        if (DisplayUtils.isTablet()) {
            return screenMode;
        }

        Point screenSize = DisplayUtils.getScreenSize(getContext());
        return screenSize.x;
    }

    public View getMoreView() {
        return moreButton;
    }

    public SearchView getSearchView() {
        return searchView;
    }

    /**
     * The lookup key pairs the issue's service, or the default service, with its id; the
     * repository gives the answer.
     */
    public boolean isIssueAvailable(LatestIssuesRepository latestIssuesRepository) {
        Service service = AppContainer.peekInstance().getAccount().getServiceOrDefault(issue.getServiceName());
        Pair<Service, String> key = new Pair<>(service, issue.getCid());
        return latestIssuesRepository.loadAllIssues(key);
    }

    /**
     * Any touch permanently turns on drag tracking through animationsEnabled and marks a touch in
     * progress. Only up or cancel ends the touch and triggers the snap to the closed edge.
     */
    public void onUserTouch(MotionEvent event) {
        animationsEnabled = false;
        touching = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                animateToEdge();
                break;
        }
    }

    public void setOpen(boolean value) {
        setOpenWithDuration(value, 200);
    }

    /**
     * Moves to 0 when opening, or to the closed edge, animating only when the duration is
     * positive. If the panel is already at the target, only search focus is cleared on a close.
     * Focus is cleared as soon as a close starts, not when its animation ends.
     */
    public void setOpenWithDuration(boolean value, int duration) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        int targetX = 0;
        int maxWidth = getMaxWidth();
        if (value) {
            targetX = 0;
        } else {
            targetX = issue.isRightToLeft() ? maxWidth : -maxWidth;
        }

        if (getTranslationX() == targetX) {
            if (!value && searchView != null)
                searchView.clearFocus();
            return;
        }

        if (duration > 0) {
            animator = ObjectAnimator
                    .ofFloat(animationProxy, "scrollX", getTranslationX(), targetX);

            animator
                    .setDuration(duration)
                    .setInterpolator(new DecelerateInterpolator());
            animator.start();
        } else {
            setTranslationX(targetX);
        }

        if (!value && searchView != null)
            searchView.clearFocus();
    }

    @Override
    protected void onDetachedFromWindow() {
        // clear disposes the current subscriptions but leaves the container usable, so a later
        // loadIssueDates can subscribe again.
        disposables.clear();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed)
            updateHeight();

        // On phones the screen width can change, for example on rotation, so any panel that is not
        // fully open is pinned again to the new closed edge.
        if (changed && !DisplayUtils.isTablet() && !isOpen())
            setOpenWithDuration(false, 0);
    }

    public boolean isOpen() {
        // Only an exact 0 counts as open; a partly dragged panel is reported as closed.
        return getTranslationX() == 0;
    }

    public void hideActionViews() {
        for (View view : actionViews) {
            view.setVisibility(GONE);
        }
    }


    /**
     * Positive dx opens the panel in both directions: left-to-right adds it within [-maxWidth, 0],
     * and right-to-left subtracts it within [0, maxWidth]. For example, with maxWidth 1080 a
     * closed panel moved by 300 ends at -780 or 780. Drags are ignored until onUserTouch has run,
     * but a running animation is cancelled even then. Once the finger is up, the panel snaps
     * closed again.
     */
    public void moveBy(float dx) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (animationsEnabled)
            return;

        int maxWidth = getMaxWidth();
        setTranslationX(issue.isRightToLeft() ? Math.min(maxWidth, Math.max(0, getTranslationX() - dx))
                : Math.max(-maxWidth, Math.min(0, getTranslationX() + dx)));

        if (!touching)
            animateToEdge();
    }

    /**
     * Maps a fraction from 0 (closed) to 1 (open) onto an absolute position by giving moveBy the
     * difference from the current translation. For example, with maxWidth 1000 a value of 0.25
     * ends at -750 for left-to-right or 750 for right-to-left. Values outside the range are
     * clamped first.
     */
    public void setSlideFraction(float value) {
        value = Math.max(0, Math.min(1, value));

        setVisibility(VISIBLE);

        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        int maxWidth = getMaxWidth();
        float dx = -maxWidth + value * maxWidth;
        if (issue.isRightToLeft()) {
            moveBy(dx + getTranslationX());
        } else {
            moveBy(dx - getTranslationX());
        }
    }

    /**
     * Does nothing until an issue is set. It replaces any earlier subscription, requests the first
     * page and then subscribes. Work runs on the io scheduler and results reach onIssueDatesLoaded
     * on the main thread; errors are only printed.
     */
    public void loadIssueDates(LatestIssuesRepository latestIssuesRepository) {

        if (issue == null) {
            return;
        }

        if (!issueDatesLoaded) {
            issueDatesLoaded = true;

            List<IssueDateInfo> dates = getIssueCatalogDates();
            calendarView.setData(issue.getIssueDate(), dates, "", false);
            calendarView.resetToDefault();
        }

        disposables.clear();

        Service service = AppContainer.peekInstance().getAccount().getServiceOrDefault(issue.getServiceName());
        Pair<Service, String> key = new Pair<>(service, issue.getCid());
        Observable<Resource<List<Publication>>> issueDatesObservable = latestIssuesRepository.obtainLatestIssuesSubject(key);
        latestIssuesRepository.loadFirstPage(key, null);
        disposables.add(
                issueDatesObservable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                resource -> onIssueDatesLoaded(resource),
                                throwable -> throwable.printStackTrace()
                        )
        );
    }

    /**
     * INVISIBLE rather than GONE keeps both groups' layout space, so switching modes does not
     * shift the toolbar.
     */
    public void setPageViewMode(boolean pageViewMode) {
        pageViewGroup.setVisibility(pageViewMode ? VISIBLE : INVISIBLE);
        textViewGroup.setVisibility(pageViewMode ? INVISIBLE : VISIBLE);
    }

    /**
     * Types not listed here are ignored, and a hidden button is set to GONE so it frees its space.
     */
    public void setActionVisibility(ToolbarButton.ToolbarItemType actionId, boolean isVisible) {
        if (ToolbarButton.ToolbarItemType.Radio.equals(actionId)) {
            radioButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        } else if (ToolbarButton.ToolbarItemType.Font.equals(actionId)) {
            fontButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        } else if (ToolbarButton.ToolbarItemType.FontIncrease.equals(actionId)) {
            fontIncreaseButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        } else if (ToolbarButton.ToolbarItemType.FontDecrease.equals(actionId)) {
            fontDecreaseButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        } else if (ToolbarButton.ToolbarItemType.More.equals(actionId)) {
            moreButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        } else if (ToolbarButton.ToolbarItemType.PageView.equals(actionId)) {
            pageViewButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        } else if (ToolbarButton.ToolbarItemType.TextView.equals(actionId)) {
            textViewButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        } else if (ToolbarButton.ToolbarItemType.Favorites.equals(actionId)) {
            favoritesButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setAutoScrollEnabled(boolean autoScrollEnabled) {
        this.autoScrollEnabled = autoScrollEnabled;
    }

    /**
     * The favourites control may be an image or a material button depending on the inflated
     * layout; any other view type is left unchanged.
     */
    public void setIsFavorite(boolean isFavorite) {

        if (favoritesButton instanceof ImageView)
            ((ImageView)favoritesButton).setImageResource(isFavorite ? R.drawable.pr_ic_favorites_solid_orange_100 :  R.drawable.pr_ic_favorites_regular_white_100);
        else if (favoritesButton instanceof MaterialButton) {
            MaterialButton mbFavoritesButton = (MaterialButton)favoritesButton;

            if (isFavorite) {
                mbFavoritesButton.setText(getResources().getString(R.string.unfavorite_current_issue));
                mbFavoritesButton.setTextColor(getResources().getColor(R.color.pr_favoriteUnfavorite));
            } else {
                mbFavoritesButton.setText(getResources().getString(R.string.favorite_current_issue));
                mbFavoritesButton.setTextColor(getResources().getColor(R.color.pr_favorite));
            }
        }
    }


    /**
     * Must come before any other call, because initViews reads the issue and creates every view
     * the other methods use.
     */
    public void setItem(MyLibraryItem issue) {

        this.issue = issue;
        initViews();
    }

    public void setTitle(String title) {

        titleView.setText(title);
    }

    /**
     * Kept through code shrinking because ObjectAnimator finds setScrollX by reflection from the
     * property name "scrollX".
     */
    @Keep
    private class MyAnimation {
        public void setScrollX(float value) {
            setTranslationX(value);
        }
    }
}
