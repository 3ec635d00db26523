/*
 * A single page tile in the slider. bind attaches a controller and a page, sizes the image
 * container to the page's computed width, and sets the label and indicators. It then activates the
 * tile, which shows a cached thumbnail from the controller or starts an asynchronous load
 * delivered on the main thread. Deactivating the tile, or rebinding it to a different page,
 * disposes any pending load. Subclasses change the layout and the width rule through getLayoutId
 * and computeWidth.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.PageBitmaps;
import com.evsanor.pressreader.android.newspaperview.DimenIds;
import com.evsanor.pressreader.android.newspaperview.LayoutIds;
import com.evsanor.pressreader.android.newspaperview.ViewIds;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class PageSliderPageView extends LinearLayout {

    /**
     * Shared by every instance: imageHeight is the thumbnail height requested from the controller,
     * and fallbackWidth stands in when PageBitmaps gives no options.
     */
    private static int imageHeight, fallbackWidth;
    static {
        // Class initialisation needs AppContainer to already hold an app context, or loading this
        // class fails.
        final Context context = AppContainer.peekInstance().getAppContext();
        final Resources resources = context.getResources();
        imageHeight = resources.getDimensionPixelOffset(DimenIds.pageImageHeight);
        int res = DimenIds.pageDefaultWidth;
        fallbackWidth = AppContainer.peekInstance().getAppContext().getResources().getDimensionPixelOffset(res);
    }

    /**
     * Holds the image; on each bind its layout width is set to the computed page width.
     */
    private final View container;

    public final TextView label;
    public final ImageView image;
    public final View indicator;
    public final View secondaryIndicator;
    public final View border;

    /**
     * Null while the tile is unbound, and updateState then does nothing.
     */
    public Page page;
    private int imageWidth;
    /**
     * The page numbers the controller groups with this tile; only the first and last are read, as
     * an inclusive range for the indicators.
     */
    private int[] pageNumbers;
    private boolean active;

    private View placeholder, progress;
    /**
     * The pending thumbnail load; null or disposed means no load is running, which updateState
     * checks before falling back to the cache.
     */
    private Disposable imageSubscription;
    private PageSliderController controller;

    public PageSliderPageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);
        // getLayoutId is called from the constructor, so a subclass override runs before that
        // subclass's own fields are initialised and must not depend on them.
        inflater.inflate(getLayoutId(), this);

        container = findViewById(ViewIds.pageContainer);
        border = findViewById(ViewIds.pageBorder);
        indicator = findViewById(ViewIds.pageIndicator);
        secondaryIndicator = findViewById(ViewIds.pageSecondaryIndicator);
        label = findViewById(ViewIds.pageLabel);
        image = findViewById(ViewIds.pageImage);

        progress = findViewById(ViewIds.pageProgress);
        placeholder = findViewById(ViewIds.pagePlaceholder);
    }

    public static int computePageWidth(Page page) {
        // Bounds are requested at the shared image height; a null options result falls back to the
        // fixed width.
        final BitmapFactory.Options options = PageBitmaps.createBoundsOptions(
                page.getIssueLayout().getLibraryItem(),
                page.getNumber(),
                0, imageHeight);
        if (options == null) {
            return fallbackWidth;
        }
        return options.outWidth;
    }

    public int getLayoutId() {
        return LayoutIds.pageSliderPage;
    }

    protected int computeWidth() {
        return computePageWidth(page);
    }

    public static int getImageHeight(){
        return imageHeight;
    }

    /**
     * Thumbnail requests use this height, so a subclass can change the requested size without
     * touching the static width rule.
     */
    protected int getPageImageHeight() {
        return imageHeight;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        updateState(active, false);
    }

    /**
     * When load is true the thumbnail is always fetched again. When it is false, a load already
     * running is left alone; otherwise a cached thumbnail is shown at once, or a load starts if
     * nothing is cached.
     */
    public void updateState(boolean active, boolean load) {
        if (page == null)
            return;

        if (active) {
            this.active = true;

            if (load) {
                loadImage();
            } else {
                if (imageSubscription == null || imageSubscription.isDisposed()) {
                    final PageSliderController.CachedPage cached =
                            controller.getCachedThumbnail(page);
                    if (cached != null) {
                        setImage(cached);
                    } else {
                        loadImage();
                    }
                }
            }
        } else {
            // Deactivating stops any pending load but leaves the current bitmap on screen.
            this.active = false;
            cancelLoad();
        }
    }

    private void loadImage() {
        // The previous subscription is disposed first, so only the newest load can update the
        // image.
        cancelLoad();

        imageSubscription = controller.getThumbnail(page, getPageImageHeight())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PageSliderController.CachedPage>() {
                    @Override
                    public void accept(PageSliderController.CachedPage cached) {
                        PageSliderPageView.this.setImage(cached);
                    }
                });
    }

    private void setImage(PageSliderController.CachedPage cached) {
        image.setImageBitmap(cached.bitmap);
        // The progress view stays visible while the delivered thumbnail still needs rendering.
        progress.setVisibility(cached.needsRender ? VISIBLE : INVISIBLE);
        // The placeholder hides only when a real, non-placeholder bitmap is present; a null bitmap
        // or a placeholder flag keeps it visible.
        placeholder.setVisibility(!cached.placeholder && cached.bitmap != null ? INVISIBLE : VISIBLE);
    }

    public void bind(PageSliderController controller, Page newPage, Page currentPage) {
        final Page prevPage = page;

        page = newPage;
        setVisibility(newPage == null ? GONE : VISIBLE);

        if (page == null) {
            // An unbound tile reports zero width and drops its pending load; the previous
            // controller reference is kept.
            imageWidth = 0;
            cancelLoad();
        } else {
            // The controller is stored before setActive, because updateState reads the cache and
            // starts loads through it.
            this.controller = controller;
            pageNumbers = controller.getPageNumbers(newPage);
            // Issues laid out right to left align the label to the right.
            label.setGravity(newPage != null && newPage.getIssueLayout().isRightToLeft() ? Gravity.RIGHT : Gravity.LEFT);
            imageWidth = computeWidth();
            this.container.getLayoutParams().width = imageWidth;

            if (DisplayUtils.showsPageNames() && newPage != null) {
                label.setText(newPage.getName());
            }
            updateIndicators(currentPage);
            // The placeholder width is the image width minus 10dp, capped at 60dp; e.g. with 10dp
            // = 20px and 60dp = 120px, a 100px image gives 80px and a 300px image gives 120px.
            placeholder.getLayoutParams().width = Math.min(imageWidth - DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(60));

            // Only a change of page clears the bitmap and cancels the load. Rebinding the same
            // page keeps the current image until setActive replaces it from the cache or from a
            // new load.
            if (prevPage == null || !prevPage.equals(newPage)) {
                cancelLoad();
                image.setImageBitmap(null);
            }

            setActive(true);
        }
    }

    public void updateIndicators(Page currentPage) {
        // The tile counts as current when the current page number lies in the inclusive range from
        // its first to its last page number; e.g. numbers {4, 5} match pages 4 and 5 but not 6.
        // pageNumbers must be non-empty, or the indexing throws.
        final boolean onThisPage = currentPage != null
                && currentPage.getNumber() >= pageNumbers[0]
                && currentPage.getNumber() <= pageNumbers[pageNumbers.length - 1];

        indicator.setVisibility(onThisPage ? VISIBLE : INVISIBLE);
        // The secondary indicator is optional in the layout and shows the opposite of the main
        // indicator.
        if (secondaryIndicator != null) {
            secondaryIndicator.setVisibility(!onThisPage ? VISIBLE : INVISIBLE);
        }
    }

    public void cancelLoad() {
        if (imageSubscription != null && !imageSubscription.isDisposed()) {
            imageSubscription.dispose();
        }
        // The reference is cleared even when the subscription was already disposed, so updateState
        // sees that no load is running.
        imageSubscription = null;
    }

    public int getImageWidth() {
        return imageWidth;
    }
}
