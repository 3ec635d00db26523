/*
 * Bookmarks screen built on FlowBlockListView. It lists the articles of a chosen bookmark
 * collection, or of any feed, in a recycler view. The constructor lays out either a tablet header
 * with a grid and dividers or a phone toolbar title. It then subscribes to four RxBus event types
 * on the main thread, so that bookmark, section, collection-membership and filter changes edit the
 * current adapter in place. The adapter is replaced by setCollections, bindCollection or
 * showItems, and each event handler works on whichever one was installed last. After each edit,
 * updateEmptyState swaps the list for an empty message when only rows of types 12 and 6 remain.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.evsanor.pressreader.android.AttrIds;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ResIdsStyle;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.events.CatalogHolder;
import com.evsanor.pressreader.android.core.events.TitledItem;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.CollectionPickerDialog;
import com.evsanor.pressreader.android.reading.nativeflow.feed.BaseFeed;
import com.evsanor.pressreader.android.reading.nativeflow.feed.BookmarksFlowSource;
import com.evsanor.pressreader.android.reading.nativeflow.feed.CollectionFlowProvider;
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider;
import com.evsanor.pressreader.android.reading.nativeflow.gridspans.SpanLookupFactoryKt;
import com.evsanor.pressreader.android.reading.nativeflow.markers.PageSetCollections;
import com.evsanor.pressreader.android.reading.nativeflow.markers.PageSetHolder;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleAdapterFactory;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.ViewUtils;
import com.evsanor.pressreader.android.view.decoration.DividerDecoration;

import pdf.odyssey.PdfDocumentController;

import java.util.List;
import java.util.Set;

public class BookmarksView extends FlowBlockListView {
    private final ImageView menuButton2;
    private final TextView moreLabel;
    private final ImageView filterIcon;
    private final TextView titleView3;
    private final View headerDivider;
    /**
     * Read once at construction; it decides between the tablet grid header and the phone toolbar
     * layout in every method below.
     */
    boolean tabletLayout;

    public BookmarksView(NativeSmartFlow flowController, FlowCallbacks flowCallback, PdfDocumentController pdfController,
                         PageSizer sizer) {
        // Defaults to hiding the back navigation icon.
        this(flowController, flowCallback, pdfController, sizer, false);
    }

    public BookmarksView(NativeSmartFlow flowController, FlowCallbacks flowCallback, PdfDocumentController pdfController,
                         PageSizer sizer, boolean back) {
        super(flowController, ArticleHtmlController.ViewMode.Bookmarks, flowCallback, pdfController, sizer);
        tabletLayout = DisplayUtils.isTablet();
        moreLabel = findViewById(ViewIds.moreLabel);
        filterIcon = findViewById(ViewIds.filterIcon);
        titleView3 = findViewById(ViewIds.titleView3);
        headerDivider = findViewById(ViewIds.headerDivider);

        // back only sets the starting visibility; bindCollection later shows the icon for any
        // collection other than the all collection.
        navIcon.setVisibility(back ? VISIBLE : GONE);
        menuButton2 = toolbar.findViewById(ViewIds.menuButton2);

        if (tabletLayout) {
            TypedValue value = new TypedValue();
            // Resolves the themed header color; passing true follows references, so value.data
            // holds the final color.
            getContext().getTheme().resolveAttribute(AttrIds.headerBackground, value, true);
            findViewById(ViewIds.headerBackground).setBackgroundColor(value.data);

            CollapsingToolbarLayout collapsingToolbarLayout = findViewById(ViewIds.collapsingToolbar);
            AppBarLayout.LayoutParams params =
                    (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
            // Clears the toolbar title, because on tablets the header text lives in titleView3
            // instead.
            setTitleWithListener(null, null);
            // Flags of 0 stop the collapsing toolbar from scrolling away with the list, which
            // keeps the tablet header fixed.
            params.setScrollFlags(0);

            menuButton.setVisibility(VISIBLE);
            headerDivider.setVisibility(VISIBLE);
            DividerDecoration decoration = new DividerDecoration(getContext(), DrawableIds.divider);
            recyclerView.addItemDecoration(decoration);

            // Removing both scrims keeps the themed header background from being tinted while the
            // toolbar moves.
            collapsingToolbarLayout.setContentScrim(null);
            collapsingToolbarLayout.setStatusBarScrim(null);

            filterIcon.setVisibility(VISIBLE);
            moreLabel.setVisibility(VISIBLE);
        } else {
            // On phones the toolbar shows the bookmarks title, the more label stays hidden, and
            // the second menu button opens the collection picker instead.
            setTitle(navIcon.getResources().getString(StringIds.bookmarks));
            filterIcon.setVisibility(VISIBLE);
            moreLabel.setVisibility(GONE);
            menuButton.setVisibility(VISIBLE);
            menuButton2.setVisibility(VISIBLE);
        }

        // The cast requires titleView to sit directly in a LinearLayout.
        LinearLayout.LayoutParams tParam = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        tParam.gravity = Gravity.CENTER;
        titleView.setLayoutParams(tParam);

        ViewUtils.setMargins(recyclerView, 0, 0, 0, 0);

        // Search is not offered on this screen.
        searchView.setVisibility(View.GONE);
        // Handlers touch views, so each subscription observes on the main thread; all four are
        // collected in disposables.
        disposables.add(RxBus.getInstance()
                .ofType(CatalogHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(catalogHolder -> onBookmarkEvent(catalogHolder)));

        disposables.add(RxBus.getInstance()
                .ofType(TitledItem.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(titledItem -> onSectionEvent(titledItem)));

        disposables.add(RxBus.getInstance()
                .ofType(PageSetCollections.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item -> onItemSelected(item)));

        disposables.add(RxBus.getInstance()
                .ofType(PageSetHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> onFilterEvent(event)));
    }

    private void onBookmarkEvent(CatalogHolder catalogHolder) {
        // Scrolls to the top first so that a prepended row is in view.
        recyclerView.scrollToPosition(0);
        // A catalog that belongs to the shown collection is added at the top; otherwise any row
        // with its display name is removed.
        if (matchesCollection(getShownCollection(), catalogHolder.catalog.getIds())) {
            adapter.prependArticle(catalogHolder.catalog);
        } else {
            adapter.removeArticle(catalogHolder.catalog.getDisplayName());
        }
        updateEmptyState();
    }

    private void onItemSelected(PageSetCollections item) {
        recyclerView.scrollToPosition(0);
        // A page set already listed is dropped once it leaves the shown collection. An unlisted
        // page set makes the whole list reload instead of being inserted locally.
        if (adapter.containsArticle(item.getPageSet().getId())) {
            if (!matchesCollection(getShownCollection(), item.getCollectionIds())) {
                adapter.removeArticle(item.getPageSet().getId());
            }
            updateEmptyState();
        } else {
            adapter.refresh();
        }
    }

    private void onFilterEvent(PageSetHolder event) {
        // A filter event always removes the page set, whatever collection is shown.
        adapter.removeArticle(event.getPageSet().getId());
        updateEmptyState();
    }

    private Collection getShownCollection() {
        // Only collection providers carry a collection; feeds from showItems give null here, which
        // makes matchesCollection false.
        if (adapter.getSource() instanceof CollectionFlowProvider) {
            return ((CollectionFlowProvider) adapter.getSource()).getCollection();
        }
        return null;
    }

    private boolean matchesCollection(Collection currentCollection, Set<String> ids) {
        // Worked cases: ids {a} with collection a gives true; ids {b} with a collection whose
        // isAll() is true gives true; empty ids never match that collection; a null collection
        // never matches.
        return currentCollection != null && (ids.contains(currentCollection.getId()) || (!ids.isEmpty() && currentCollection.isAll()));
    }

    private void bindCollection(Service service, String userId, Collection collection) {
        // The adapter field is assigned before configureGrid, because the span lookup is built
        // from it.
        adapter = createCollectionAdapter(service, userId, collection);
        recyclerView.setAdapter(adapter);
        if (tabletLayout) {
            configureGrid();
            // The all collection shows the plain bookmarks title flush left with the more label; a
            // named collection is indented 38 dp and hides the label.
            if (collection.getId().equals("all")) {
                titleView3.setText(navIcon.getResources().getString(StringIds.bookmarks));
                titleView3.setPadding(0, 0, 0, 0);
                moreLabel.setText(navIcon.getResources().getString(StringIds.more));
                moreLabel.setVisibility(VISIBLE);
            } else {
                titleView3.setText(collection.getName());
                titleView3.setPadding(DisplayUtils.dpToPx(38), 0, 0, 0);
                moreLabel.setVisibility(GONE);
            }
        } else {
            // Phones show the collection in the toolbar title instead of titleView3.
            setTitle(getCollectionTitle(collection));
        }
        // Back navigation is offered only inside a specific collection.
        navIcon.setVisibility(collection.isAll() ? GONE : VISIBLE);
    }

    private void updateEmptyState() {
        // True when the adapter holds only rows of view types 12 and 6
        boolean allSpecial = true;
        // An adapter with zero rows also counts as empty, because the loop never clears the flag.
        int itemCount = adapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            int viewType = adapter.getItemViewType(i);
            if (viewType != 12 && viewType != 6) {
                allSpecial = false;
                break;
            }
        }

        // Text, a 120-pixel icon and the color are reapplied on every call, not only when the
        // empty state is first shown.
        TextView emptyTextView = findViewById(ViewIds.emptyText);
        emptyTextView.setText(StringIds.noBookmarks);
        Drawable empty = ContextCompat.getDrawable(getContext(), DrawableIds.emptyIcon);
        empty.setBounds(0, 0, 120, 120);
        emptyTextView.setCompoundDrawables(null, empty, null, null);
        emptyTextView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.emptyText));
        emptyTextView.setVisibility(allSpecial ? VISIBLE : GONE);

        // The more label appears only for the all collection, and only when real rows remain.
        if (getShownCollection() != null
                && getShownCollection().getId().equals("all")) {
            moreLabel.setVisibility(allSpecial ? GONE : VISIBLE);
        } else {
            moreLabel.setVisibility(GONE);
        }
        // The list and the empty message are always shown opposite to each other.
        recyclerView.setVisibility(allSpecial ? GONE : VISIBLE);
    }

    private ArticleListAdapter createCollectionAdapter(Service service, String userId, Collection collection) {
        return createAdapter(new CollectionFlowProvider(service, userId, collection));
    }

    private ArticleListAdapter createAdapter(DataProvider dataProvider) {
        // Passes updateEmptyState as the adapter's callback, so changes the adapter reports itself
        // also refresh the empty view.
        return new ArticleListAdapter(dataProvider,
                ArticleAdapterFactory.Factory.create(),
                flowCallback,
                pdfController,
                pageSizer,
                mode,
                true,
                () -> updateEmptyState());
    }

    private String getCollectionTitle(Collection collection) {
        // Null, blank and all collections fall back to the generic bookmarks title.
        if (collection != null && !TextUtils.isEmpty(collection.getId()) && !collection.getId().equals("all")) {
            return collection.getName();
        }
        return navIcon.getResources().getString(StringIds.bookmarks);
    }

    private void onCollectionBarClick(Service service, String userId, Collection collection, View view) {
        // Both the nav icon and the picker go through bindCollection, so the tablet header, phone
        // title and icon visibility are refreshed in the same way.
        bindCollection(service, userId, collection);
    }

    private void onCollectionPicked(Service service, String userId, Collection collection) {
        bindCollection(service, userId, collection);
    }

    private void showCollectionPicker(Service service, String userId, View view) {
        // Wraps the view context so the picker uses its own theme.
        androidx.appcompat.view.ContextThemeWrapper context = new androidx.appcompat.view.ContextThemeWrapper(getContext(), StyleIds.pickerTheme);
        CollectionPickerDialog dialog = new CollectionPickerDialog(context,
                service,
                userId,
                ((BookmarksFlowSource) adapter.getSource()).getCollection());
        dialog.setOnCollectionSelectedListener(collection -> {
            onCollectionPicked(service, userId, collection);
        });
        dialog.show();
    }

    private void onSectionEvent(TitledItem titledItem) {
        // Removes the row keyed by the event's title.
        adapter.removeArticle(titledItem.getTitle());
        updateEmptyState();
    }

    /**
     * Installs the first collection adapter and wires the nav icon, the more label and the second
     * menu button. Unlike bindCollection, it leaves the phone title and nav icon visibility as
     * they are.
     */
    public void setCollections(Service service, String userId, List<Collection> collections, Collection current) {
        // Without a current collection, prefer "all", else the first one
        if (current == null) {
            // For example, [work, all, travel] picks all and [work, travel] picks work; an empty
            // list leaves current null, and that null is passed to the provider.
            for (Collection collection : collections) {
                if (current == null) {
                    current = collection;
                }
                if (collection.getId().equals("all")) {
                    current = collection;
                    break;
                }
            }
        }

        Collection finalCurrent = current;
        // The nav icon stays bound to the collection chosen here, not to any later pick.
        navIcon.setOnClickListener(view -> onCollectionBarClick(service, userId, finalCurrent, view));

        adapter = createCollectionAdapter(service, userId, current);
        recyclerView.setAdapter(adapter);
        // The grid and header are set only on tablets that have a collection to show.
        if (current != null && tabletLayout) {
            configureGrid();
            if (current.getId().equals("all")) {
                titleView3.setText(navIcon.getResources().getString(StringIds.bookmarks));
                titleView3.setPadding(0, 0, 0, 0);
                moreLabel.setText(navIcon.getResources().getString(StringIds.more));
                moreLabel.setVisibility(VISIBLE);
            } else {
                titleView3.setText(current.getName());
                titleView3.setPadding(DisplayUtils.dpToPx(38), 0, 0, 0);
                moreLabel.setVisibility(GONE);
            }
        }

        // On tablets the more label and on phones the second menu button both open the same
        // picker.
        View.OnClickListener listener = view -> showCollectionPicker(service, userId, view);
        moreLabel.setOnClickListener(listener);
        menuButton2.setOnClickListener(listener);
    }

    void configureGrid() {
        TypedValue typedValue = new TypedValue();
        // Reads the column count from a style resource; a value of 3, for example, gives a
        // three-column grid.
        getContext().getResources().getValue(ResIdsStyle.spanCount, typedValue, true);
        layoutManager = new GridLayoutManager(getContext(), typedValue.data);
        ((GridLayoutManager) layoutManager).setSpanSizeLookup(
                SpanLookupFactoryKt.createSpanLookup(tabletLayout, adapter, typedValue.data));
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected int getToolbarViewId() {
        return ResIdsMain.toolbar;
    }

    public void showItems(BaseFeed source) {
        // A feed has no collection, so while it is shown, bookmark and membership events remove
        // rows and never prepend them.
        adapter = createAdapter(source);

        if (tabletLayout) {
            titleView3.setText(source.getDisplayTitle());
            configureGrid();
        } else {
            setTitleWithListener(source.getDisplayTitle(), null);
        }
        // Attached last, after the tablet grid layout manager has been set.
        recyclerView.setAdapter(adapter);
    }
}
