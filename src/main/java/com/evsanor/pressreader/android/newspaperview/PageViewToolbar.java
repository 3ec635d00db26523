/*
 * Builds the page viewer's toolbar from an inflated layout and turns taps on its buttons into
 * ToolbarButton events posted on the RxBus singleton. Only the back and close buttons act
 * directly, by triggering the hosting activity's back handling. The host pushes state the other
 * way: setItem stores the current library item, works out the publication title, shows a masthead
 * image and fills the page label, while updateControls, setDoublePage and the visibility setters
 * adjust single controls. Which controls exist depends on the layout and on whether the device is
 * a tablet, so most members skip a view that is missing.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.events.ToolbarButton;
import com.evsanor.pressreader.android.core.events.ToolbarButton.ToolbarItemType;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.pageslider.PageSliderCompact;
import com.evsanor.pressreader.android.search.SearchView;

import java.io.File;
import java.util.Locale;

public class PageViewToolbar extends RelativeLayout {

    private final View topBar;
    private final SearchView searchView;
    private final TextView titleView;
    private final ImageView mastHeadView;
    private final TextView pageNumberView;
    private final PageSliderCompact pageSlider;
    private final ImageView doublePageButton;
    private final ImageView radioButton;
    private final ImageView textButton;

    private final ImageView shareButton;

    /**
     * Bottom-bar overflow button (more_bottom); the top-bar more button is only looked up locally
     * in setupMoreButton, which shadows this field.
     */
    private final ImageView moreButton;
    private final View textDivider;
    /**
     * Null until setItem runs; updatePageLabel dereferences it without a check.
     */
    private MyLibraryItem currentItem;
    /**
     * Issue title built in setItem and put in front of the page label when it is not empty.
     */
    private String publicationTitle;
    private final ImageView bookmarkButton;
    private View bottomBar;

    public PageViewToolbar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this view itself, so every findViewById below searches the new children.
        LayoutInflater.from(context).inflate(LayoutIds.page_view_toolbar, this);
        // toolbar_top is used without a null check, so every layout variant inflated here must
        // contain it.
        topBar = findViewById(ViewIds.toolbar_top);
        topBar.setBackgroundResource(DrawableIds.toolbar_background);
        searchView = findViewById(ViewIds.search_view);
        if (searchView != null) {
            searchView.setIconifiedByDefault(true);
        }
        titleView = findViewById(ViewIds.title);
        mastHeadView = findViewById(ViewIds.masthead);
        pageNumberView = findViewById(ViewIds.page_number);
        pageSlider = findViewById(ViewIds.page_slider);
        // double_page also gets its listener without a check, unlike the optional buttons further
        // down.
        doublePageButton = findViewById(ViewIds.double_page);
        doublePageButton.setOnClickListener(this::onPageModeClicked);
        setupMoreButton();

        // Tablets wire the title button and an optional slider toggle; phones get a back button
        // instead.
        if (DisplayUtils.isTablet()) {
            setupTitleButton();
            if (findViewById(ViewIds.page_slider_toggle) != null) {
                findViewById(ViewIds.page_slider_toggle).setOnClickListener(this::onPageSliderToggleClicked);
            }
        } else {
            setupBackButton();
        }
        bottomBar = findViewById(ViewIds.toolbar_bottom);
        View pageSliderButton = findViewById(ViewIds.page_slider_button);
        if (pageSliderButton != null) {
            pageSliderButton.setOnClickListener(this::onPageSliderClicked);
        }
        radioButton = findViewById(ViewIds.radio);
        if (radioButton != null) {
            radioButton.setOnClickListener(this::onRadioClicked);
        }
        textButton = findViewById(ViewIds.text_view_button);
        if (textButton != null) {
            textButton.setOnClickListener(this::onTextClicked);
        }
        textDivider = findViewById(ViewIds.text_divider);
        moreButton = findViewById(ViewIds.more_bottom);
        if (moreButton != null) {
            moreButton.setOnClickListener(this::onMoreButtonClicked);
        }
        shareButton = findViewById(ViewIds.share);
        if (shareButton != null) {
            shareButton.setOnClickListener(this::onShareClicked);
        }
        bookmarkButton = findViewById(ViewIds.bookmark);
        if(bookmarkButton != null) {
            bookmarkButton.setOnClickListener(this::onBookmarkClicked);
        }
        // Shows the off icon until the host reports the real mode through setDoublePage.
        setDoublePage(false);
    }    
    
    private void onBookmarkClicked(View v){
        // Posts the view found again by id, which is the same view the listener was set on, rather
        // than v.
        postActionWithView(ToolbarItemType.Bookmarks, findViewById(ViewIds.bookmark));
    }
    
    private void postToolbarAction(ToolbarItemType type) {
        // A null view means subscribers get only the item type.
        postActionWithView(type, null);
    }
    
    private void postActionWithView(ToolbarItemType type, View v) {
        RxBus.getInstance().post(new ToolbarButton(type, v));
    }
    
    private void setupBackButton() {
        ImageView backButton = findViewById(ViewIds.back);
        if (backButton != null) {
            // The int -1 is opaque white; SRC_ATOP paints it over the icon's opaque pixels only.
            backButton.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
            backButton.setOnClickListener(this::onBackClicked);
        }
    }

    /**
     * Runs from the constructor on tablets and again from enableNavigationButton.
     */
    private void setupTitleButton() {
        ImageView storeButton = findViewById(ViewIds.title_button);
        if (storeButton != null) {
            storeButton.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
            storeButton.setOnClickListener(this::onTitleClicked);
        }
    }

    /**
     * Wires the title button to open the navigation drawer.
     */
    public void enableNavigationButton() {
        // Calling this again replaces the click listener and white tint; after setupCloseButton it
        // restores the title action but keeps the close icon.
        setupTitleButton();
    }

    private void setupMoreButton() {
        ImageView moreButton = findViewById(ViewIds.more);
        if (moreButton != null) {
            moreButton.setOnClickListener(this::onMoreClicked);
        }
    }

    private void onCloseClicked(View view) {
        // Close and back do the same thing: find the activity behind this view's context and call
        // its back handling.
        ScreenNavigator.findActivity(getContext()).onBackPressed();
    }

    private void onBackClicked(View view) {
        ScreenNavigator.findActivity(getContext()).onBackPressed();
    }

    private void onTitleClicked(View view) {
        postToolbarAction(ToolbarItemType.Title);
    }

    private void onMoreClicked(View view) {
        // Posts the tapped top-bar view, while onMoreButtonClicked sends the same More type with
        // the bottom-bar view.
        postActionWithView(ToolbarItemType.More, view);
    }

    private void onPageModeClicked(View view) {
        postToolbarAction(ToolbarItemType.PageMode);
    }

    private void onPageSliderToggleClicked(View view) {
        // The tablet toggle and the slider button post the same PageSlider event, each with its
        // own view.
        postActionWithView(ToolbarItemType.PageSlider, view);
    }
    
    private void onPageSliderClicked(View view) {
        postActionWithView(ToolbarItemType.PageSlider, view);
    }

    private void onRadioClicked(View view) {
        postToolbarAction(ToolbarItemType.Radio);
    }

    private void onTextClicked(View view) {
        postToolbarAction(ToolbarItemType.TextView);
    }
    
    private void onMoreButtonClicked(View view) {
        postActionWithView(ToolbarItemType.More, findViewById(ViewIds.more_bottom));
    }
    
    private void onShareClicked(View view) {
        postActionWithView(ToolbarItemType.Share, findViewById(ViewIds.share));
    }

    public void setToolbarVisible(boolean visible) {
        // INVISIBLE keeps the toolbar's space in the layout, unlike the GONE used for the bottom
        // bar.
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void updateControls(boolean textAvailable, boolean audioSupported, boolean shareAvailable, boolean canBookmark, boolean isBookmarked) {
        if (radioButton != null) {
            // Both flags are needed: textAvailable true with audioSupported false hides and
            // disables the radio button.
            boolean textToSpeechVisible = textAvailable && audioSupported;
            radioButton.setEnabled(textToSpeechVisible);
            radioButton.setVisibility(textToSpeechVisible ? VISIBLE : GONE);
            final Service service = AppContainer.peekInstance().getAccount().getCurrentService();
            // The tint depends only on the account's current service and the radio setting,
            // separate from the visibility chosen above; a visible button can still look disabled.
            boolean disabled = service == null || !AppContainer.peekInstance().getCoreServices().getSettingsOptions().isRadioSupport();
            if (disabled) {
                DrawableCompat.setTint(radioButton.getDrawable(), ContextCompat.getColor(getContext(), ColorIds.icon_disabled));
            } else {
                DrawableCompat.setTint(radioButton.getDrawable(), ContextCompat.getColor(getContext(), ColorIds.icon_tint));
            }
        }
        // Text button and divider show and hide together, and only when both exist in the layout.
        if (textButton != null && textDivider != null) {
            if (textAvailable) {
                textButton.setVisibility(VISIBLE);
                textDivider.setVisibility(VISIBLE);
            } else {
                textButton.setVisibility(GONE);
                textDivider.setVisibility(GONE);
            }
        }
        if (shareButton != null) {
            shareButton.setVisibility(shareAvailable ? VISIBLE : GONE);            
        }
        if(bookmarkButton != null) {
            bookmarkButton.setVisibility(canBookmark ? VISIBLE : GONE);
            // Icon and tint are worked out every time but applied only when bookmarking is
            // possible, so a hidden button keeps its old image.
            final int drawableId = isBookmarked ? DrawableIds.bookmark_filled : DrawableIds.bookmark_empty;
            final int colorId = isBookmarked ? ColorIds.bookmarked_tint : ColorIds.icon_tint;
            if(canBookmark) {
                bookmarkButton.setImageResource(drawableId);
                bookmarkButton.setColorFilter(ContextCompat.getColor(getContext(), colorId));
            }
        }
    }

    public void updatePageLabel(boolean showSection) {
        if (pageNumberView != null) {
            pageNumberView.setVisibility(View.VISIBLE);
            // With no layout or an empty page list, the else branch shows just the publication
            // title.
            if (currentItem.getLayout() != null && currentItem.getLayout().getPages() != null && currentItem.getLayout().getPages().size() > 0
            ) {
                // getCurrentPage() is 1-based and must lie within the page list; page 3 reads index
                // 2. currentItem must already be set through setItem, or this line throws.
                Page page = currentItem.getLayout().getPages().get(currentItem.getCurrentPage() - 1);
                String pageLabel;
                // A two-page spread shows both page numbers, in reading order
                if (!showSection || page.isLastPage() || page.isFirstPage()) {
                    pageLabel = String.format(getContext().getString(StringIds.page_number_format), page.getNumber(), currentItem.getPageCount());
                } else if (currentItem.isRightToLeft()) {
                    pageLabel = String.format(getContext().getString(StringIds.double_page_number_format), page.getNumber() + 1, page.getNumber(), currentItem.getPageCount());
                } else {
                    pageLabel = String.format(getContext().getString(StringIds.double_page_number_format), page.getNumber(), page.getNumber() + 1, currentItem.getPageCount());
                }
                // With a title the text reads "title · label"; with a null or empty title only the
                // label is shown.
                pageNumberView.setText(!TextUtils.isEmpty(publicationTitle) ? String.format("%1$s · %2$s", publicationTitle, pageLabel) : pageLabel);

                if (pageSlider != null) {
                    // Every label update also resets the slider.
                    pageSlider.resetSlider();
                }
            } else {
                pageNumberView.setText(publicationTitle);
            }
        }
    }

    public void setupCloseButton() {
        // Reuses the title button slot, swapping its icon, click action and accessibility text for
        // close.
        ImageView closeButton = findViewById(ViewIds.title_button);
        if (closeButton != null) {
            closeButton.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.close));
            closeButton.setOnClickListener(this::onCloseClicked);
            closeButton.setContentDescription(getContext().getString(StringIds.close));
        }
    }

    public SearchView getSearchView() {
        return searchView;
    }

    /**
     * The bar uses the first flag and the slider the second, so the slider can be hidden while the
     * bar stays visible.
     */
    public void setBottomVisibility(boolean visible, boolean visibleSlider) {
        if (bottomBar != null) {
            bottomBar.setVisibility(visible ? VISIBLE : GONE);
        }

        if (pageSlider != null) {
            pageSlider.setVisibility(visibleSlider ? VISIBLE : GONE);
        }
    }

    public void setDoublePage(boolean isDoublePage) {
        if (doublePageButton != null) {
            doublePageButton.setImageResource(isDoublePage ? DrawableIds.double_page_on : DrawableIds.double_page_off);
        }
    }

    public void setDoublePageVisibility(boolean visible) {
        if (doublePageButton != null) {
            doublePageButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setItem(MyLibraryItem item) {
        currentItem = item;
        if (DisplayUtils.isTablet()) {
            // Right-to-left issues pin the title button to the right edge, other issues pin the
            // right-hand button group there.
            View bottomRight = findViewById(currentItem.isRightToLeft() ? ViewIds.title_button : ViewIds.right_buttons);
            if (bottomRight != null) {
                ((LayoutParams) bottomRight.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }


        // Without a white masthead file, masthead and title keep whatever visibility they had.
        if (currentItem.getWhiteMastheadFile().exists()) {
            setMastHead(currentItem.getWhiteMastheadFile());
        }
        // Must be set before updatePageLabel, which reads publicationTitle.
        publicationTitle = currentItem.formatIssueDate(getResources().getString(StringIds.publication_title_format), Locale.getDefault());
        // false forces a single-page label for the first display.
        updatePageLabel(false);
    }

    public void setMastHead(File masthead) {
        if (mastHeadView != null) {
            try {
                // decodeFile returns null when the file can't be decoded, which falls back to the
                // text title.
                Bitmap bitmap = BitmapFactory.decodeFile(masthead.getAbsolutePath());
                if (bitmap == null) {
                    mastHeadView.setVisibility(GONE);
                    titleView.setVisibility(VISIBLE);
                    return;
                }
                mastHeadView.setImageBitmap(bitmap);
                mastHeadView.setVisibility(VISIBLE);
                titleView.setVisibility(GONE);
            } catch (Throwable ignored) {
                mastHeadView.setVisibility(GONE);
                titleView.setVisibility(VISIBLE);
            }
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTopVisibility(boolean visible) {
        // INVISIBLE, so the top bar keeps its space.
        topBar.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setBottomVisibility(boolean visible) {
        // Shows or hides the slider together with the bottom bar.
        setBottomVisibility(visible, visible);
    }
}
