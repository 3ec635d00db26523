/*
 * Shows one newspaper as a card: a cover image that either pans or cross-fades, a horizontal list
 * of the block's other issues, and a favorite toggle. bindModel stores the service, issues, sizer
 * and callbacks, sizes the layout, then calls loadCover, which fetches a thumbnail base URL and
 * passes it to loadImage. While the cover's pixel size is unknown, imageBounds stays zero and the
 * list is hidden; the first image callback records the size and runs resizeLayout again to show
 * it. bind drops pending image requests and subscriptions and zeroes imageBounds, so the next
 * bindModel starts from an empty card.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Optional;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets;
import com.evsanor.pressreader.android.core.glide.ThumbnailRequest;
import com.evsanor.pressreader.android.core.glide.util.GlideRequestCleaner;
import com.evsanor.pressreader.android.core.glide.util.ThumbnailKey;
import com.evsanor.pressreader.android.core.net.NewspaperFavorites;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.core.utils.ErrorLogger;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.AdBlockItem;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.views.NewspaperListView;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.animatedimage.AnimatedImageSwitcher;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import pdf.odyssey.PdfDocumentController;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class NewspaperCard extends FlowItemHolder<AdBlockItem> {

    private final String TAG = NewspaperCard.class.getSimpleName();
    /**
     * Intrinsic pixel size of the cover; only right and bottom are ever set, so width() and
     * height() equal them, and zero means the size is not known yet.
     */
    private final Rect imageBounds = new Rect();
    /**
     * Fixed bar heights in pixels; resizeLayout adds both to the cover height to get the card
     * height.
     */
    private final int bottomBarHeight = DisplayUtils.dp(62);
    private final int topBarHeight = DisplayUtils.dp(108);
    private AnimatedImageSwitcher imageSwitcher;
    private View contentContainer;
    private Target<Drawable> imageRequest;
    private Target<Drawable> preloadRequest;
    private NewspaperListView newspaperList;

    private Publication newspaper;
    private boolean favorite;
    private List<Publication> items;

    private View favoriteButton;
    private ImageView favoriteIcon;
    private TextView favoriteLabel;
    private ProgressBar loadingBar;

    private PageSizer pageSizer;
    private FlowCallbacks flow;
    private Service service;
    /**
     * Holds the URL, favorite and catalog subscriptions; bind clears it, so callbacks from an
     * earlier model are disposed and do not reach this card.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The new state flips the field and shows right away. The
     * publication's own flag changes only in saveFavorite, once the request completes.
     */
    private void toggleFavorite() {
        favorite = !favorite;
        // The request runs on the io scheduler and reports back on the main thread; a failure is
        // only logged, so saveFavorite does not run and the publication's flag keeps its old
        // value.
        disposables.add(new NewspaperFavorites().setFavoriteByCid(service, newspaper.getCid(), favorite)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> saveFavorite(), ErrorLogger.logErrorFor(TAG)));
        // The icon and label switch at once, before the request finishes.
        updateFavoriteUi();
    }

    public static NewspaperCard create(ViewGroup parent) {
        // The parent supplies layout params, but the view is not attached here; attaching is left
        // to the caller.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.newspaperCard, parent, false);
        return new NewspaperCard(itemView);
    }

    /**
     * Fed by the catalog lookup started in bindModel; an empty result changes nothing, otherwise
     * the catalog's flag overwrites both the publication's flag and the field.
     */
    private void onFavoriteLoaded(Optional mayBePublication) {
        final Publication publication = (Publication) mayBePublication.getValue();
        if (publication != null) {
            newspaper.setFavorite(publication.isFavorite());
            favorite = newspaper.isFavorite();
            updateFavoriteUi();
        }
    }

    /**
     * Runs on the main thread once the favorite request completes, copying the already flipped
     * field onto the publication.
     */
    private void saveFavorite() {
        newspaper.setFavorite(favorite);
        updateFavoriteUi();
    }

    private NewspaperCard(View itemView) {
        super(itemView);
        this.imageSwitcher = itemView.findViewById(ViewIds.imageSwitcher);
        this.newspaperList = itemView.findViewById(ViewIds.newspaperList);
        favoriteIcon = itemView.findViewById(ViewIds.favoriteIcon);
        favoriteLabel = itemView.findViewById(ViewIds.favoriteLabel);
        loadingBar = itemView.findViewById(ViewIds.loadingBar);
        contentContainer = itemView.findViewById(ViewIds.contentContainer);
        favoriteButton = itemView.findViewById(ViewIds.favoriteButton);

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });

        newspaperList.setListener(new NewspaperListView.PositionListener() {
            @Override
            public void onPositionChanged(int pos) {
                // The list position indexes items, which bindModel must set before the user can
                // scroll; a cover picked from the list fades in rather than panning.
                loadCover(items.get(pos), true);
            }
        });
    }

    private void loadImage(Context context, final ThumbnailRequest pressReaderGlideRequest, final boolean animate, final String baseUrl) {
        // An empty base URL loads nothing; loadCover has already cleared the previous cover
        // request by this point.
        if (TextUtils.isEmpty(baseUrl)) {
            return;
        }
        GlideRequestCleaner.clearTarget(context, preloadRequest);
        preloadRequest = null;

        // while the cover size is unknown, a tiny preload measures it and a small copy serves as thumbnail
        GlideUrl key = null;
        if (imageBounds.width() == 0) {
            // The clone lets the preload and thumbnail use their own widths while the full-size
            // request keeps the width loadCover set.
            final ThumbnailRequest thumbRequest = (ThumbnailRequest) pressReaderGlideRequest.clone();
            thumbRequest.width = ImageSizeBuckets.nearestLargeSize(1);
            // buildQuery is read into the key here, so setting a new width on thumbRequest
            // afterwards does not change this preload.
            preloadRequest = Glide.with(context).load(ThumbnailKey.create(baseUrl, thumbRequest.buildQuery()))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            if (resource != null) {
                                // Whichever of the preload and the main image arrives first sets
                                // the size; the check keeps the later one from resizing again.
                                if (imageBounds.width() == 0 || imageBounds.height() == 0) {
                                    imageBounds.right = resource.getIntrinsicWidth();
                                    imageBounds.bottom = resource.getIntrinsicHeight();
                                    resizeLayout();
                                }
                            }
                        }
                    });
            thumbRequest.width = ImageSizeBuckets.nearestLargeSize(80);
            // When the size is already known, no preload is made and key stays null.
            key = ThumbnailKey.create(baseUrl, thumbRequest.buildQuery());
        }

        imageRequest = Glide
                .with(context)
                .load(ThumbnailKey.create(baseUrl, pressReaderGlideRequest.buildQuery()))
                .thumbnail(Glide.with(context).load(key))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        if (resource != null) {
                            if (imageBounds.width() == 0 || imageBounds.height() == 0) {
                                imageBounds.right = resource.getIntrinsicWidth();
                                imageBounds.bottom = resource.getIntrinsicHeight();
                                resizeLayout();
                            }

                            // A cover chosen from the list fades in; the first cover of a bind is
                            // set directly and then panned.
                            if (animate) {
                                imageSwitcher.setDrawableAnimated(resource);
                            } else {
                                imageSwitcher.setDrawable(resource);
                                imageSwitcher.startPanning();
                            }
                        }
                    }
                });
    }

    private void loadCover(Publication pub, final boolean animate) {
        final Context context = itemView.getContext();
        // Only one main cover request is kept; the previous one is cleared before the URL fetch
        // begins.
        GlideRequestCleaner.clearTarget(context, imageRequest);
        imageRequest = null;

        final ThumbnailRequest request = new ThumbnailRequest(pub);
        // Covers are requested at half the screen width, e.g. 540 px on a 1080 px screen.
        request.width = pageSizer.screenWidth / 2;
        // Without a service no URL is fetched, so the card keeps no cover.
        if (this.service != null) {
            disposables.add(ServiceContentClient.fetchThumbnailUrl(service)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(url -> loadImage(context, request, animate, url), ErrorLogger.logErrorFor(TAG)));
        }
    }

    private void resizeLayout() {
        int width = pageSizer.screenWidth;
        Rect padding = new Rect();
        Context context = itemView.getContext();
        context.getResources().getDrawable(DrawableIds.cardBackground).getPadding(padding);
        // E.g. with a 1080 px screen and dp(20) = 40 px: (1080 - 80) / 1.25 = 800 px wide.
        int imageWidth = (int)((width - DisplayUtils.dp(20) * 2) / 1.25f);
        // Fallback height while the cover size is unknown, e.g. 1080 - 216 - 124 = 740 px when
        // dp(108) = 216 and dp(62) = 124.
        int imageHeight = width - topBarHeight - bottomBarHeight;
        if (imageBounds.width() > 0 && imageBounds.height() > 0) {
            // Keeps the cover's aspect ratio, e.g. a 600×900 cover at 800 px wide gives 800 × 900
            // / 600 = 1200 px.
            imageHeight = (int) (imageWidth * 1.0f * imageBounds.height() / imageBounds.width());
        }

        // Card height is both bars plus the cover plus the background drawable's vertical padding,
        // so the content fits inside the card frame.
        int height = topBarHeight + bottomBarHeight + imageHeight + (padding.top + padding.bottom);
        imageSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        contentContainer.getLayoutParams().width = width;
        contentContainer.getLayoutParams().height = height;
        contentContainer.requestLayout();

        // The issue list is filled only after the real cover size is known, using the same image
        // width and height as the cover.
        if (imageBounds.width() > 0 && imageBounds.height() > 0) {
            newspaperList.setVisibility(View.VISIBLE);
            newspaperList.showNewspapers(items, imageWidth, imageHeight, flow, pageSizer);
        } else {
            newspaperList.setVisibility(View.INVISIBLE);
        }
    }

    private void updateFavoriteUi() {
        // Clears any loading state and enables the button again; both the icon and the label
        // follow the favorite field.
        loadingBar.setVisibility(View.INVISIBLE);
        favoriteButton.setEnabled(true);
        favoriteIcon.setImageResource(favorite ? DrawableIds.favoriteOn : DrawableIds.favoriteOff);
        favoriteLabel.setText(favorite ? StringIds.removeFromFavorites : StringIds.addToFavorites);
    }

    @Override
    public void bind() {
        final Context context = itemView.getContext();
        // Disposing pending subscriptions first stops URL, favorite or catalog results for the old
        // model from updating this card.
        disposables.clear();
        GlideRequestCleaner.clearView(context, imageSwitcher.getBackgroundImage());
        GlideRequestCleaner.clearView(context, imageSwitcher.getForegroundImage());
        GlideRequestCleaner.clearTarget(context, imageRequest);
        imageRequest = null;

        GlideRequestCleaner.clearTarget(context, preloadRequest);
        preloadRequest = null;

        newspaperList.clearNewspapers();
        // Resetting the size makes the next loadImage run its measuring preload again and keeps
        // the list hidden until then.
        imageBounds.right = 0;
        imageBounds.bottom = 0;
    }

    // shifts the list by half the offset, only ever to a smaller value
    @Override
    public void updateHeight(int heightPosition) {
        // E.g. 300 gives 150; a later 400 gives 200, which is larger and is ignored. A stored
        // value of -1 always accepts the new offset.
        int position = heightPosition / 2;
        if (getLastHeight() == -1 || getLastHeight() > position) {
            setLastHeight(position);
            newspaperList.setTranslationX(position);
        }
    }

    /**
     * pageSizer, flow and items must be set before resizeLayout and loadCover, which read
     * screenWidth, items and flow.
     */
    @Override
    public void bindModel(Service service, AdBlockItem item, FlowCallbacks flow, PdfDocumentController pdfController, PageSizer pageSizer, ArticleHtmlController.ViewMode viewMode) {
        this.service = service;
        this.newspaper = item.getIssue();
        this.items = item.getIssues();
        // The catalog's favorite flag may arrive after the card is drawn and then overrides the
        // one set below.
        disposables.add(AppContainer.peekInstance().getCatalogMetaProvider()
                .observeFirstByCid(item.getIssue().getCid())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFavoriteLoaded, ErrorLogger.logErrorFor(TAG)));

        this.pageSizer = pageSizer;
        this.flow = flow;
        // The card shows the publication's own flag until the catalog result arrives.
        favorite = newspaper.isFavorite();
        updateFavoriteUi();
        // Right after bind the size is zero, so this pass uses the fallback height and hides the
        // list.
        resizeLayout();
        loadCover(newspaper, false);
    }
}
