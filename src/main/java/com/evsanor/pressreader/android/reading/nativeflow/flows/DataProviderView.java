/*
 * Shows a data provider's feed as a list under a collapsing header. The constructor looks up the
 * header views and decides whether to show the upgrade badge, and bindData builds the article
 * adapter, sets up the app bar, tints the icons from theme attributes and attaches the adapter.
 * After the first layout of the header, a one-shot listener measures the gap to the navigation
 * icon and registers an offset listener that fades the logo and action button and slides and
 * shrinks the header as the bar collapses.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.evsanor.pressreader.android.AttrIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.feed.BaseFeed;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.ViewUtils;
import pdf.odyssey.PdfDocumentController;

public class DataProviderView extends FlowBlockListView {
    private final ImageView logoView;
    private final ImageView upgradeBadge;
    private final TextView titleText;
    private final TextView subtitleText;
    private final LinearLayout headerContainer;
    private final View separatorView;
    /**
     * Becomes true only when the fade value reaches zero, which happens when the vertical offset
     * equals the full scroll range.
     */
    private boolean isCollapsed = false;

    public DataProviderView(NativeSmartFlow flow, ArticleHtmlController.ViewMode mode, FlowCallbacks callback, PdfDocumentController pdfController, PageSizer sizer, boolean isTitleScroll) {
        super(flow, mode, callback, pdfController, sizer);
        logoView = findViewById(ViewIds.logo);
        upgradeBadge = findViewById(ViewIds.upgrade_badge);
        // The theme holder decides per flow whether the badge is shown.
        if (AppContainer.peekInstance().getThemeHolder().shouldHideBadge(getContext(), flow)) {
            upgradeBadge.setVisibility(GONE);
        } else {
            upgradeBadge.setVisibility(VISIBLE);
        }
        titleText = findViewById(ViewIds.title);
        headerContainer = findViewById(ViewIds.header_container);
        subtitleText = findViewById(ViewIds.subtitle);
        separatorView = findViewById(ViewIds.separator);
        searchView.setVisibility(GONE);
    }

    public void bindData(BaseFeed feed) {
        // A new adapter replaces any earlier one on each call.
        adapter = new ArticleListAdapter(feed, flowCallback, pdfController, pageSizer, mode, true, null);
        setTitleWithListener(null, null);
        AppBarLayout appBar = findViewById(ViewIds.app_bar);
        CollapsingToolbarLayout toolbar = findViewById(ViewIds.collapsing_toolbar);
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        Button actionButton = findViewById(ViewIds.action_button);
        findViewById(ViewIds.header_extra).setVisibility(GONE);

        // The bar scrolls away only down to its collapsed height and snaps to fully open or fully
        // collapsed when scrolling stops.
        layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        menuButton.setVisibility(VISIBLE);
        separatorView.setVisibility(VISIBLE);
        headerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Fades the logo and action button and shrinks the header towards the navigation icon as the app bar collapses
            private void applyScrollFade(AppBarLayout appBarLayout, int offsetX, Button actionButton, AppBarLayout toolbar, int offsetY) {
                float offsetMax = Math.abs(appBarLayout.getTotalScrollRange());
                // This is 1 when the bar is expanded and 0 when it is fully collapsed; with a
                // range of 200 and an offset of -50 it is 1 - 0.25 = 0.75.
                float value = 1 - Math.abs(offsetY / offsetMax);
                // Scale runs from 1 down to 0.6; at value 0.75 it is 0.6 + 0.4 * 0.75 = 0.9.
                float scale = 0.6f + (1 - 0.6f) * value;
                // This equals offsetX * (1 - value), so with offsetX 40 and value 0.75 the header
                // moves 10 pixels left, and the full 40 when collapsed.
                float translationX = -offsetX * value + offsetX;
                isCollapsed = value == 0;
                toolbar.findViewById(ViewIds.logo).setAlpha(value);
                toolbar.findViewById(ViewIds.logo).setScaleX(value);
                toolbar.findViewById(ViewIds.logo).setScaleY(value);
                actionButton.setAlpha(value);
                headerContainer.setTranslationX(-translationX);
                headerContainer.setScaleX(scale);
                headerContainer.setScaleY(scale);
            }

            @Override
            public void onGlobalLayout() {
                // A left, vertically centred pivot keeps the left edge in place while scaling, so
                // only the translation moves that edge towards the icon.
                headerContainer.setPivotX(0);
                headerContainer.setPivotY(headerContainer.getHeight() / 2.0f);
                // Both frames are taken in the same coordinates, so offsetX is the horizontal gap
                // between the header's left edge and the icon's right edge; the context must be an
                // Activity for the cast.
                int pos0 = ViewUtils.getVisibleFrame(headerContainer, (Activity) getContext()).left;
                int offsetX = pos0 - ViewUtils.getVisibleFrame(navIcon, (Activity) getContext()).right;
                // offsetX is measured once here and captured for every later offset change.
                appBar.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> applyScrollFade(appBar, offsetX, actionButton, appBarLayout, verticalOffset));
                // Removing the listener makes this run once, since each further layout pass would
                // add another offset listener.
                headerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The single TypedValue is overwritten by each resolveAttribute, so each colour is read
        // right after it is resolved.
        TypedValue typedValue = new TypedValue();

        getContext().getTheme().resolveAttribute(AttrIds.headerBackgroundColor, typedValue, true);
        appBar.setBackgroundColor(typedValue.data);

        getContext().getTheme().resolveAttribute(AttrIds.headerIconColor, typedValue, true);
        DrawableCompat.setTint(navIcon.getDrawable(), typedValue.data);
        DrawableCompat.setTint(menuButton.getDrawable(), typedValue.data);
        DrawableCompat.setTint(upgradeBadge.getDrawable(), typedValue.data);

        logoView.setVisibility(GONE);
        titleText.setText(feed.getDisplayTitle());
        subtitleText.setVisibility(GONE);
        // With both scrims cleared, collapsing shows the background colour set above rather than a
        // scrim.
        toolbar.setContentScrim(null);
        toolbar.setStatusBarScrim(null);
        hideSubtitle();
        // The adapter is attached only after the header is fully configured.
        recyclerView.setAdapter(adapter);

    }
}
