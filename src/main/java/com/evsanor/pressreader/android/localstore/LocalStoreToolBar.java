/*
 * Custom toolbar that inflates its own layout, wires its buttons, and switches between a profile
 * state and a navigable state through setState. The back button and the close area both call the
 * host activity's onBackPressed. The close button, edit, more and logo taps call empty protected
 * hooks for subclasses. Tablets use different back and more views, show the logo, and get a
 * transparent background.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.resources.ColorRes;
import com.evsanor.pressreader.android.resources.DrawableIds;
import com.evsanor.pressreader.android.resources.LayoutRes;
import com.evsanor.pressreader.android.resources.ViewIds;

public class LocalStoreToolBar extends RelativeLayout {
    private View leftView;
    private ImageView backButton;
    private View closeButton;
    private ImageView logoView;
    private ImageView titleMoreIcon;
    private ImageView searchIcon;
    private ImageView editButton;
    private View moreButton;
    private TextView titleView;
    private ViewGroup titleContainer;
    private ViewGroup actionContainer;
    private HorizontalScrollView scrollView;

    public LocalStoreToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(LayoutRes.localStoreToolbar, this);

        this.leftView = findViewById(ViewIds.toolbarLeft);
        actionContainer = findViewById(ViewIds.actionContainer);
        titleView = findViewById(ViewIds.centerTitle);
        titleContainer = findViewById(ViewIds.titleContainer);
        // Tablet and phone layouts hold separate back and more buttons, so the device type decides
        // which id is looked up.
        backButton = (ImageView) findViewById(DisplayUtils.isTablet() ? ViewIds.backButtonTablet : ViewIds.backButton);
        moreButton = findViewById(DisplayUtils.isTablet() ? ViewIds.moreButtonTablet : ViewIds.moreButton);
        scrollView = findViewById(ViewIds.scrollView);
        logoView = findViewById(ViewIds.homeLogo);
        editButton = findViewById(ViewIds.editButton);
        editButton.setImageResource(DrawableIds.editIcon);
        titleMoreIcon = findViewById(ViewIds.titleMoreIcon);

        logoView.setVisibility(DisplayUtils.isTablet() ? VISIBLE : GONE);
        backButton.setOnClickListener(v -> onBackClicked(v));

        editButton.setOnClickListener(v -> onEditClicked(v));

        searchIcon = findViewById(ViewIds.searchIcon);
        searchIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        closeButton = findViewById(ViewIds.closeButton);
        // Unlike the close area, which goes back, the close button only calls the onClose hook.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });

        // Starts in profile state without back navigation: left view and back hidden, title and
        // actions cleared, more button gone.
        setState(true, false);

        if (DisplayUtils.isTablet()) {
            findViewById(ViewIds.toolbarBackground).setBackgroundColor(Color.TRANSPARENT);
        }

        moreButton.setOnClickListener(v -> onMoreClicked(v));
        findViewById(ViewIds.closeArea).setOnClickListener(v -> onCloseClicked(v));
        logoView.setOnClickListener(v -> onHomeClicked(v));
    }

    private void onBackClicked(View v) {
        ScreenNavigator.findActivity(getContext()).onBackPressed();
    }

    private void onEditClicked(View v) {
        onEdit();
    }

    private void onMoreClicked(View v) {
        // Passes the more button itself, not the tapped view, to the hook.
        onMore(moreButton);
    }

    private void onCloseClicked(View v) {
        ScreenNavigator.findActivity(getContext()).onBackPressed();
    }

    private void onHomeClicked(View v) {
        onHome();
    }

    protected void onMore(View v) {
    }

    public void clearContent() {
        actionContainer.removeAllViews();
        titleView.setText("");
    }

    public View getMoreView() {
        return moreButton;
    }

    public void setCenterTitle(String title) {
        titleView.setText(title);
    }

    public void setCenterTitleMoreIconVisibility(int visibility) {
        titleMoreIcon.setVisibility(visibility);
    }

    public void setEditEnabled(boolean enabled) {
        // A disabled edit button is only recoloured; its visibility and click listener are
        // unchanged.
        int color = enabled ? Color.WHITE : getResources().getColor(ColorRes.disabledColor);
        editButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void setEditVisibility(boolean visible) {
        editButton.setVisibility(visible ? VISIBLE : GONE);
    }

    protected void onEdit() {}

    protected void onClose(){}

    public void setHomeButtonAlpha(float alpha) {
        logoView.setAlpha(alpha);
    }

    public void setHotSpotVisibility(boolean visible) {
        findViewById(ViewIds.hotSpot).setVisibility(visible ? VISIBLE : GONE);
    }

    protected void onHome() {}

    public void setState(boolean profile, boolean canNavigateBack) {
        // The left view appears only on tablets outside the profile state; INVISIBLE, unlike GONE,
        // keeps its space in the layout.
        leftView.setVisibility(!profile && DisplayUtils.isTablet() ? VISIBLE : INVISIBLE);
        backButton.setVisibility(canNavigateBack ? VISIBLE : INVISIBLE);
        if (profile) {
            clearContent();
        }
        moreButton.setVisibility(profile ? GONE : VISIBLE);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
        // The close button moves right, to 61dp instead of 14dp, whenever the back button is
        // visible.
        params.leftMargin = DisplayUtils.dp(canNavigateBack ? 61 : 14);
        closeButton.setLayoutParams(params);
    }

    /**
     * Shifts the title and action containers to x plus 8dp, but never left of the logo's right
     * edge plus 8dp. For example, with x = 10, dp(8) = 16 and the logo's right edge at 100, the
     * result is max(26, 116) = 116.
     */
    public void setTitleLeftMargin(float x) {
        x = Math.max(x + DisplayUtils.dp(8), logoView.getRight() + DisplayUtils.dp(8));

        actionContainer.setTranslationX(x);
        titleContainer.setTranslationX(x);
    }
}
