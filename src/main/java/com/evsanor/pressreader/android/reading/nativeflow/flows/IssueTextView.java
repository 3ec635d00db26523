/*
 * Shows one issue's articles as a text list, with a page preview, a favourite toggle, a radio icon
 * and a subtitle giving the date and page. setIssue must come first: it stores the issue, builds
 * the ArticleListAdapter, binds the toolbar, and sets dateText, which updateSubtitle reads. When
 * the adapter calls back after loading, openCurrentPage scrolls to the issue's current page
 * through scrollToItem. It then passes that page's first article to showPage, which moves the
 * preview and refreshes the subtitle. The favourite icon follows a catalog lookup, and a tap on it
 * sends the flipped state to the server before changing the local state.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Optional;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.events.ToolbarButton;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.NewspaperFavorites;
import com.evsanor.pressreader.android.core.utils.ErrorLogger;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.TypedItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.LabelItem;
import com.evsanor.pressreader.android.reading.nativeflow.feed.ServiceArticleProvider;
import com.evsanor.pressreader.android.reading.nativeflow.views.AnimatedPagePreview;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import pdf.odyssey.PdfDocumentController;

import java.util.Locale;

public class IssueTextView extends FlowBlockListView {

    private final String tag = this.getClass().getSimpleName();
    /**
     * The page number last given to showPage. It starts at -1 so that the first page shown always
     * counts as a change and is treated as forward.
     */
    private int currentPage = -1;
    private final View pageSliderButton;
    private AnimatedPagePreview pagePreview;
    private ImageView radioIcon;
    private ImageView bookmarkIcon;
    private final ImageView thumbnailView;
    private final TextView subtitleView3;
    /**
     * The issue date text, set at the end of setIssue and reused by each updateSubtitle call.
     */
    private String dateText;

    public IssueTextView(NativeSmartFlow host,
                         FlowCallbacks flowListener,
                         PdfDocumentController pdfDocumentController,
                         PageSizer pageSizer) {
        super(host,
                ArticleHtmlController.ViewMode.SmartFlow,
                flowListener,
                pdfDocumentController,
                pageSizer);

        pageSliderButton = toolbar.findViewById(ViewIds.pageSliderButton);
        pagePreview = findViewById(ViewIds.pagePreview);
        pagePreview.setPdfDocumentController(pdfDocumentController);
        // This flow hides search, the menu button and the toolbar action, and leaves the
        // page-slider and favourite controls in their place.
        searchView.setVisibility(View.GONE);
        menuButton.setVisibility(View.GONE);
        toolbar.findViewById(ViewIds.toolbarAction).setVisibility(View.GONE);
        radioIcon = findViewById(ViewIds.radioButton);
        this.bookmarkIcon = findViewById(ViewIds.favoriteButton);
        // The favourite icon shows only when favourites are enabled and the account's service list
        // is not empty.
        if (AppContainer.peekInstance().getCoreServices().getFeatureFlags().isFavouriteEnabled() && !AppContainer.peekInstance().getAccount().getAllServices().isEmpty()) {
            this.bookmarkIcon.setVisibility(VISIBLE);
        } else {
            this.bookmarkIcon.setVisibility(GONE);
        }
        thumbnailView = toolbar.findViewById(ViewIds.mastheadImage);
        subtitleView3 = toolbar.findViewById(ViewIds.subtitle);
    }

    /**
     * Runs only after the server call succeeds. It flips the local favourite flag and the icon
     * together, so both stay in step with what was sent.
     */
    private void toggleFavorite(Publication publication) {
        boolean isFavorite = !publication.isFavorite();
        publication.setFavorite(isFavorite);
        bookmarkIcon.setImageResource(isFavorite ? DrawableIds.favoriteOn : DrawableIds.favoriteOff);
    }

    /**
     * Sends the inverse of the current flag, using the account service whose name matches the
     * library item. If the call fails, the error is logged and the local flag and icon stay as
     * they were.
     */
    private void setFavoriteRemote(MyLibraryItem myLibraryItem, Publication publication, View view) {
        disposables.add(new NewspaperFavorites()
                .setFavorite2(AppContainer.peekInstance().getAccount().findByName(myLibraryItem.getServiceName()),
                        publication,
                        !publication.isFavorite())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> toggleFavorite(publication),
                        ErrorLogger.logErrorFor(tag))
        );
    }

    /**
     * The catalog value is cast to Publication. Each emission resets the icon and binds a new
     * click listener to that publication.
     */
    private void bindFavoriteIcon(MyLibraryItem myLibraryItem, Optional optional) {
        Publication publication = (Publication) optional.getValue();
        bookmarkIcon.setImageResource(publication.isFavorite() ? DrawableIds.favoriteOn : DrawableIds.favoriteOff);
        bookmarkIcon.setOnClickListener(v -> setFavoriteRemote(myLibraryItem, publication, v));
    }

    /**
     * scrollToItem(null) scrolls to the first item of the current page and returns its index. The
     * page number is then taken from that item: from the article's layout number for article
     * items, and from the label depth for page labels. The first article of that page goes to
     * showPage without updating the cover list. When no item matches, nothing is shown.
     */
    private void openCurrentPage(MyLibraryItem myLibraryItem) {
        int firstVisibleItem = scrollToItem(null);
        int page = -1;
        if(firstVisibleItem != RecyclerView.NO_POSITION) {
            ListItem item = adapter.getItem(firstVisibleItem);

            if(item instanceof TypedItem) {
                page = ( (ArticleBlock) ( (TypedItem) item ).getItem() ).getArticle().getAltLayout().getNumber();
            }else if(item.getItem() instanceof LabelItem) {
                page = ( (LabelItem) item.getItem() ).getDepth();
            }else if(item.getItem() instanceof ArticleBlock) {
                page = ( (ArticleBlock) item.getItem() ).getArticle().getAltLayout().getNumber();
            }
            showPage(myLibraryItem.getLayout().getPage(page).articles.get(0), false);
        }
    }

    /**
     * The radio icon is enabled only when the issue has at least one page and supports radio. Its
     * tint follows the enabled state.
     */
    public void setIssue(MyLibraryItem myLibrary) {
        this.myLibrary = myLibrary;
        boolean hasPages = myLibrary != null && myLibrary.getLayout() != null && !myLibrary.getLayout().getPages().isEmpty();
        boolean hasAudio = myLibrary != null && myLibrary.isRadioSupported();

        radioIcon.setEnabled(hasPages && hasAudio);
        DrawableCompat.setTint(
                radioIcon.getDrawable(),
                radioIcon.isEnabled()
                        ? ContextCompat.getColor(getContext(), ColorIds.radioEnabled)
                        : ContextCompat.getColor(getContext(), ColorIds.radioDisabled)
        );

        // The favourite icon stays unbound until the catalog returns the publication for this
        // issue's cid.
        disposables.add(AppContainer.peekInstance().getCatalogMetaProvider()
                .observeFirstByCid(myLibrary.getCid())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(optional -> bindFavoriteIcon(myLibrary, optional),
                        ErrorLogger.logErrorFor(tag)
                )
        );

        Service service = AppContainer.peekInstance().getAccount().getServiceOrDefault(myLibrary.getServiceName());
        // The adapter's load callback is openCurrentPage, so the list jumps to the issue's current
        // page once the articles are in.
        adapter = new ArticleListAdapter(
                new ServiceArticleProvider(service, myLibrary.getLayout()),
                flowCallback,
                pdfController,
                pageSizer,
                mode,
                true,
                () -> openCurrentPage(myLibrary)
        );
        recyclerView.setAdapter(adapter);
        setTitleWithListener(myLibrary.getTitle(), v -> RxBus.getInstance().post(new ToolbarButton(ToolbarButton.ToolbarItemType.Title)));
        pageSliderButton.setVisibility(VISIBLE);
        // A tap posts two bus events in order: one to set the current page, then one to open the
        // page slider anchored on the button.
        pageSliderButton.setOnClickListener(v -> {
            RxBus.getInstance().post(new ToolbarButton(ToolbarButton.ToolbarItemType.SetCurrentPage));
            RxBus.getInstance().post(new ToolbarButton(ToolbarButton.ToolbarItemType.PageSlider, v));
        });

        // A masthead that fails to decode is turned into an exception on purpose. That way it
        // takes the same catch path as any other failure, which hides the image and shows the text
        // title instead.
        if (thumbnailView != null && myLibrary.getWhiteMastheadFile().exists()) {
            try {
                Bitmap masthead = BitmapFactory.decodeFile(myLibrary.getWhiteMastheadFile().getAbsolutePath());
                if (masthead == null) {
                    throw new IllegalStateException("Masthead could not be decoded");
                }
                thumbnailView.setImageBitmap(masthead);
                thumbnailView.setVisibility(VISIBLE);
                titleView.setVisibility(GONE);
            } catch (Throwable ex) {
                thumbnailView.setVisibility(GONE);
                titleView.setVisibility(VISIBLE);
            }

        }
        dateText = myLibrary.formatIssueDate(getResources().getString(StringIds.issueDateFormat), Locale.getDefault());
    }

    /**
     * With a target article, this stops at the block that holds that exact instance. Without one,
     * it stops at the first page label whose depth is at least the current page, or the first
     * article block whose alt-layout count is at least that page. With no issue set, the current
     * page counts as 1. For example, on page 3 with labels of depth 1, 2 and 3, it stops at the
     * depth-3 label. It scrolls there and returns the index, or NO_POSITION when nothing matches
     * or there is no adapter.
     */
    public int scrollToItem(Article targetArticle) {
        if (adapter == null) {
            return RecyclerView.NO_POSITION;
        }
        int positionToScroll = RecyclerView.NO_POSITION;
        int page = myLibrary != null ? myLibrary.getCurrentPage() : 1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            // view type 1 is a page label, 2 an article block
            boolean canBreak = targetArticle != null
                    ? (type == 2) && ((ArticleBlock) adapter.getItem(i).getItem()).getArticle() == targetArticle
                    : (type == 1) ? ((LabelItem) adapter.getItem(i).getItem()).getDepth() >= page
                    : (type == 2) && ((ArticleBlock) adapter.getItem(i).getItem()).getAltLayoutCount() >= page;
            if(canBreak) {
                positionToScroll = i;
                break;
            }
        }

        if(positionToScroll >= 0) {
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            if (manager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) manager).scrollToPositionWithOffset(positionToScroll, 0);
            } else {
                manager.scrollToPosition(positionToScroll);
            }
        }
        return positionToScroll;
    }

    /**
     * The subtitle is shown only once both the view and the issue exist. With a layout, it joins
     * the date text and the formatted page number with a middle dot. Without a layout, it shows
     * the date alone.
     */
    public void updateSubtitle() {
        if (subtitleView3 != null && myLibrary != null) {
            subtitleView3.setVisibility(View.VISIBLE);
            if (myLibrary.getLayout() != null) {
                // getCurrentPage is 1-based, so page 1 reads index 0 of the page list.
                Page page = (Page) myLibrary.getLayout().getPages().get(myLibrary.getCurrentPage() - 1);
                String pageNumberText = String.format(
                        getContext().getString(StringIds.pageNumberFormat),
                        page.getNumber(),
                        myLibrary.getPageCount());
                subtitleView3.setText(String.format("%1$s \u00b7 %2$s", dateText, pageNumberText));
            } else {
                subtitleView3.setText(dateText);
            }
        }
    }

    public void showArticle(Article article) {
        showPage(article, true);
    }

    /**
     * A page equal to the current one is skipped, so repeat calls cause no reload. Otherwise the
     * new number is compared with the old one to pick the preview's direction, the number is
     * stored, and the subtitle is rebuilt.
     */
    public void showPage(Article article, boolean updateCoverList) {
        int newPage = article.getAltLayout().getNumber();
        if (currentPage == newPage) {
            return;
        }
        boolean isNext = newPage > currentPage;
        currentPage = newPage;
        pagePreview.loadPage(article, "", isNext, updateCoverList);
        updateSubtitle();
    }
}
