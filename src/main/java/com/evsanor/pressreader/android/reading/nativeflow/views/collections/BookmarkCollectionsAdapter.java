/*
 * Shows bookmark collections as tickable rows in a RecyclerView, optionally preceded by a row for
 * the selected issue pages. That row is either an editable page grid or a read-only summary with a
 * stacked thumbnail. Rows are placed by position arithmetic: an optional page row, a header row,
 * the collections counted in otherCollectionsCount, a title row when hasOtherCollections is set,
 * then the rest. getItemCount, getItemViewType, bindItem and removeCollection must all agree on
 * that arithmetic. Selection lives in two sets plus a read-later default flag; setCollections
 * builds them, checkbox clicks change them, and changes are posted on RxBus. Thumbnail jobs and
 * page loads are tracked so dispose can cancel them.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.evsanor.pressreader.android.AttrIds;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.PageBitmaps;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.reading.nativeflow.markers.ArticleMarker;
import com.evsanor.pressreader.android.reading.nativeflow.markers.CollectionAction;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.reading.nativeflow.model.IssuePage;
import com.evsanor.pressreader.android.ui.theme.ThemeUtils;
import com.evsanor.pressreader.android.view.BaseViewHolder;
import com.evsanor.pressreader.android.view.PagesView;
import com.evsanor.pressreader.android.view.SafeRecyclerAdapter;

import io.reactivex.functions.Consumer;
import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

public class BookmarkCollectionsAdapter extends SafeRecyclerAdapter {

    /**
     * Fixed to Locale.US, so the summary date always uses English month abbreviations whatever the
     * device locale, unlike the pages title, which uses the default locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    private Issue publication;
    private com.evsanor.pressreader.android.reading.nativeflow.model.Issue issueSet;
    protected List<Collection> collections;
    protected final com.chauthai.swipereveallayout.ViewBinderHelper swipeHelper;
    /**
     * True once any collection is neither type 2 nor system type; it adds the title row that
     * separates those collections from the leading group.
     */
    private boolean hasOtherCollections;
    /**
     * Number of collections that are type 2 or system type; they fill the rows straight after the
     * header row, so the title row sits at 1 + this count + the page-row offset.
     */
    private int otherCollectionsCount;
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int itemType = 0;
    private final int headerType = 1;
    private final int titleType = 2;
    private final int pagesType = 3;
    private final int summaryType = 4;
    /**
     * The one PagesHolder ever created, kept so onCreateViewHolder can hand it out again and
     * dispose can cancel its page loads.
     */
    private PagesHolder pagesHolder;
    /**
     * When true, position 0 is the page row (grid or summary) and every other row moves down by
     * one.
     */
    private boolean showHeader;
    /**
     * Picks the read-only summary over the editable pages grid for position 0.
     */
    private boolean hasNoIssueSet;
    /**
     * This is the same set object the constructor received; the pages grid listener clears and
     * refills it in place, so whoever passed it in sees the new selection.
     */
    private Set<Integer> selectedPages;
    /**
     * True while the read-later collection is selected only because nothing else was; bindItem
     * ticks that collection while it is set, and unticking the collection clears it.
     */
    private boolean hasDefaultSelection;
    /**
     * setCollections rebuilds both selectedCollections and selectedSet. Membership uses
     * Collection's equals and hashCode.
     */
    private Set<Collection> selectedCollections = new HashSet<>();
    private Set<Collection> selectedSet = new HashSet<>();
    /**
     * Holds the thumbnail jobs started by bindSummary; dispose clears it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();


    protected class BookmarkItemHolder extends RecyclerView.ViewHolder {

        public BookmarkItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.collection_name);
            dateView = itemView.findViewById(ViewIds.collection_subtitle);
            separatorView = itemView.findViewById(ViewIds.separator);
            checkBox = itemView.findViewById(ViewIds.checkbox);
            groupView = itemView.findViewById(ViewIds.group_button);
            moreView = itemView.findViewById(ViewIds.swipe_action);
            swipeLayout = itemView.findViewById(ViewIds.swipe_layout);
            actionView = itemView.findViewById(ViewIds.action_button);
            iconView = itemView.findViewById(ViewIds.icon);
        }

        private TextView titleView;
        private TextView dateView;
        protected View separatorView;
        private View groupView;
        private View moreView;
        protected View actionView;
        protected CheckBox checkBox;
        private SwipeRevealLayout swipeLayout;
        protected ImageView iconView;

        /**
         * Maps the adapter position to a list index by subtracting the header row and any page
         * row, then one more for rows past the title. Example with a page row and 3 leading
         * collections: position 6 gives 6-1-1 = 4, and since 6 > 3+1 it becomes 3, the first
         * collection after the title. The position is also stored as the sort order.
         */
        public void bindItem(int position, com.chauthai.swipereveallayout.ViewBinderHelper swipeHelper) {
            int i = position - 1 - getHeaderCount();
            if (hasOtherCollections && position > otherCollectionsCount + 1) {
                i--;
            }

            Collection collection = collections.get(i);
            collection.setSortOrder(position);
            titleView.setText(collection.getName());
            dateView.setText(collection.getContentCount());

            // default selection
            checkBox.setChecked(selectedSet.contains(collection) ||
                    (collection.isReadLater() && hasDefaultSelection));

            //  separator
            separatorView.setVisibility(((i > 0) && collection.getType() == 3 &&
                    collections.get(i - 1).getType() == 2) ? View.INVISIBLE : View.VISIBLE);

            // checkbox listener
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled when this runs. Both sets change together:
                    // selectedSet drives the tick on rebind, and getSelectedCollections reports
                    // the same contents.
                    if (checkBox.isChecked()) {
                        selectedCollections.add(collection);
                        selectedSet.add(collection);
                    } else {
                        selectedCollections.remove(collection);
                        selectedSet.remove(collection);
                        if (collection.isReadLater()) {
                            // Clearing the flag stops the default rule from ticking read-later
                            // again on the next bind; ticking it again goes through the sets
                            // instead.
                            hasDefaultSelection = false;
                        }
                    }

                    RxBus.getInstance().post(CollectionAction.selectionChanged());
                }
            });

            // lock swipe for items that can't be swiped
            if (!isItemSwipeable(collection) ||
                    collection.isAll() || collection.getType() == 3) {
                // Collections the subclass marks unswipeable, those where isAll() is true, and
                // type 3 collections are locked by id before bind attaches the layout.
                swipeHelper.lockSwipe(collection.getId());
            }

            // The helper keeps open/closed state per collection id. With setOpenOnlyOne, opening
            // this row closes any other open row.
            swipeHelper.bind(swipeLayout, collection.getId());

            // group button
            groupView.setVisibility(collection.getType() == 2 ? View.VISIBLE : View.GONE);
            // The button shows only for type 2 collections, but the listener is attached on every
            // bind.
            groupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RxBus.getInstance().post(CollectionAction.groupButtonClicked(collection));
                }
            });

            // swipe action
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the revealed actions with animation, then rebinds the row at the
                    // position captured when it was bound, then announces the action.
                    swipeLayout.close(true);
                    BookmarkCollectionsAdapter.this.notifyItemChanged(position);
                    RxBus.getInstance().post(CollectionAction.swipeActionClicked(collection));
                }
            });

            // actions
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onActionClicked(collection);
                }
            });

            // icon
            iconView.setVisibility(showsIcon(collection) ? View.VISIBLE : View.GONE);
        }

        /**
         * Empty here, so the action button does nothing unless a subclass overrides this.
         */
        protected void onActionClicked(Collection collection) {

        }
    }

    /**
     * Returning false locks swiping for that collection. The header row also calls this with null
     * to decide whether it is shown, so overrides must accept null.
     */
    protected boolean isItemSwipeable(Collection collection) {
        return true;
    }

    /**
     * Controls the per-row icon; it is never shown in this adapter.
     */
    protected boolean showsIcon(Collection collection) {
        return false;
    }

    /**
     * No publication, no issue set and no selected pages; showHeader is false, so bindSummary and
     * bindPages are never reached.
     */
    public BookmarkCollectionsAdapter(List<Collection> list) {
        this(list, null, null, null, false);
    }

    public BookmarkCollectionsAdapter(List<Collection> list,
                                      Issue publication,
                                      Set<Integer> selectedPages, com.evsanor.pressreader.android.reading.nativeflow.model.Issue issueSet, boolean showHeader) {

        // setCollections reads none of the fields assigned after it, so calling it first is
        // harmless.
        setCollections(list);
        this.publication = publication;
        this.selectedPages = selectedPages;
        this.issueSet = issueSet;
        this.hasNoIssueSet = (issueSet == null);
        this.showHeader = showHeader;

        swipeHelper = new com.chauthai.swipereveallayout.ViewBinderHelper();
        // Only one row may have its swipe actions revealed at a time.
        swipeHelper.setOpenOnlyOne(true);
    }

    private String getUpperString(int resId) {
        // toUpperCase() without arguments uses the default locale, so the result can differ with
        // the device language.
        return AppContainer.peekInstance().getAppContext().getString(resId).toUpperCase();
    }

    private int getHeaderCount() {
        return showHeader ? 1 : 0;
    }

    /**
     * Rebuilds all selection and layout state from the list. Ticks come from isSelected, and the
     * two layout values are tallied in the same pass. If nothing is pre-selected and a read-later
     * collection exists, it becomes the default selection; with several, the last one wins. An
     * empty list leaves both sets empty and both flags false.
     */
    private void setCollections(List<Collection> list) {
        collections = list;
        selectedCollections.clear();
        selectedSet.clear();

        otherCollectionsCount = 0;
        hasOtherCollections = false;
        Collection readLaterCollection = null;

        for (Collection collection : collections) {
            // default selection

            if (collection.isSelected()) {
                selectedCollections.add(collection);
                selectedSet.add(collection);
            }

            if (collection.getType() == 2 || collection.isSystemType()) {
                otherCollectionsCount++;
            } else {
                hasOtherCollections = true;
            }

            if (collection.isReadLater()) {
                readLaterCollection = collection;
            }
        }

        if (readLaterCollection != null && selectedCollections.size() == 0) {
            hasDefaultSelection = true;
        } else {
            hasDefaultSelection = false;
        }

        if (hasDefaultSelection) {
            selectedCollections.add(readLaterCollection);
            selectedSet.add(readLaterCollection);
        }
    }

    /**
     * Cancels pending thumbnails, then calls the pages holder's bind, which in PagesHolder cancels
     * the grid's page loads rather than showing data. The composite is cleared, not disposed, so
     * later bindSummary calls can still add to it.
     */
    public void dispose() {
        disposables.clear();

        if (pagesHolder != null) {
            pagesHolder.bind();
        }
    }

    protected RecyclerView.ViewHolder createItemHolder(LayoutInflater inflater, ViewGroup parent) {
        return new BookmarkItemHolder(inflater.inflate(ResIdsMain.collection_item, parent, false));
    }

    /**
     * Returns the live set, not a copy; later ticks and setCollections calls change what the
     * caller holds.
     */
    public Set<Collection> getSelectedCollections() {
        return selectedCollections;
    }

    protected int getTitleResId() {
        return StringIds.bookmark_collections_title;
    }

    /**
     * The remaining collections are renumbered starting at the first item row. The removed one
     * keeps the sort order from its last bind, and that value is what gets passed to notifyItemRemoved.
     */
    public void removeCollection(Collection collection) {
        // The count only drops when the item was actually removed and belonged to the leading
        // group; hasOtherCollections keeps its old value.
        if (collections.remove(collection)
                && (collection.getType() == 2 || collection.isSystemType())) {
            otherCollectionsCount--;
        }
        // Renumbers from the first collection row and jumps over the title position. Example with
        // no page row, 2 leading collections and others present: sort orders run 1, 2, then 4, 5,
        // because 3 is the title.
        int i = getHeaderCount() + 1;
        for (Collection c : collections) {
            if (hasOtherCollections && i == getHeaderCount() + 1 + otherCollectionsCount) {
                i++;
            }
            c.setSortOrder(i++);
        }
        notifyItemRemoved(collection.getSortOrder());
    }

    public void updateCollections(List<Collection> list) {
        setCollections(list);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        // One header row always, plus the title row and page row when present. Example: 5
        // collections, others present, page row on gives 5 + 1 + 1 + 1 = 8; an empty list still
        // yields the header row.
        return collections.size() + 1 + (hasOtherCollections ? 1 : 0) + getHeaderCount();
    }

    @Override
    public int getItemViewType(int position) {

        // Example with a page row and 3 leading collections: 0 is the page row, 1 the header, 2–4
        // items, 5 the title, 6 onward items. Position 0 is the page row only when showHeader is
        // set.
        int offset = getHeaderCount();
        if (position == 0 && showHeader) {
            return hasNoIssueSet ? summaryType : pagesType;
        }

        if (hasOtherCollections && position == (1 + otherCollectionsCount + offset)) {
            return titleType;
        }

        if (position == offset) {
            return headerType;
        }

        return itemType;
    }

    @Override
    public String toString() {
        return " Adapter " + getClass().getName() + " BookmarkCollectionsAdapter"
                + " Count " + getItemCount();
    }

    private class TitleHolder extends RecyclerView.ViewHolder {

        private TextView titleText;

        public TitleHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView;
        }

        /**
         * The row starts as a bare TextView, so all styling is reapplied on every bind.
         */
        public void bindTitle(String title) {
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            titleText.setText(title);
            titleText.setTextColor(ThemeUtils.getAttrColor(titleText.getContext(), android.R.attr.textColorSecondary));
            titleText.setBackgroundColor(ThemeUtils.getAttrColor(titleText.getContext(), AttrIds.titleBackground));

            final int horizontalPadding = DisplayUtils.dpToPx(20);
            final int verticalPadding = DisplayUtils.dpToPx(8);
            titleText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT values: full width, height fitted to
            // the text.
            titleText.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Read-only page row: the selected page count, the publication title and date, and a thumbnail
     * of the lowest selected page.
     */
    private class SummaryHolder extends BaseViewHolder {
        private TextView countView;
        private TextView titleView;
        private TextView dateView;
        private ImageView thumbnailView;

        public SummaryHolder(View itemView) {
            super(itemView);
            countView = itemView.findViewById(ViewIds.pages_label);
            titleView = itemView.findViewById(ViewIds.publication_title);
            dateView = itemView.findViewById(ViewIds.publication_date);
            thumbnailView = itemView.findViewById(ViewIds.thumbnail);
        }

        /**
         * Text is set at once. The thumbnail is built on an io thread and applied on the main
         * thread. selectedPages must not be null, because its size is read before any work starts.
         */
        public void bindSummary() {
            countView.setText(AppContainer.peekInstance().getAppContext()
                    .getString(StringIds.selected_pages_count, selectedPages.size()));

            // Without a publication, the title and date views keep whatever text they already had.
            if (publication != null) {

                titleView.setText(publication.getTitle());
                dateView.setText(DATE_FORMAT.format(publication.getDate()));
            }

            Disposable disposable = Single.fromCallable(new Callable<Bitmap>() {
                @Override
                public Bitmap call() {

                    // Picks the lowest selected page number. An empty set makes next() throw, and
                    // a null publication fails the load below; both reach the empty error handler
                    // and leave the thumbnail unchanged.
                    int page = selectedPages.iterator().next();
                    for (Integer p : selectedPages) {
                        if (p < page) {
                            page = p;
                        }
                    }

                    // Layer 0 sets the canvas size and pixel format; all non-null layers are then
                    // drawn over it in array order, with no offset.
                    Bitmap[] bitmaps = PageBitmaps.loadPageLayers(
                            publication.getLibraryItem().getPagesDir(), page);
                    if (bitmaps == null || bitmaps.length == 0 || bitmaps[0] == null) {
                        // RxJava 2 turns a null from fromCallable into an error, so this path also
                        // ends in the silent error handler.
                        return null;
                    }

                    Bitmap bitmap = Bitmap.createBitmap(bitmaps[0].getWidth(),
                            bitmaps[0].getHeight(), bitmaps[0].getConfig());

                    final Canvas canvas = new Canvas(bitmap);
                    final Matrix matrix = new Matrix();
                    for (Bitmap b : bitmaps) {
                        if (b != null) {
                            canvas.drawBitmap(b, matrix, null);
                        }
                    }

                    // A single page is shown flat; more pages get the stacked frames below.
                    if (selectedPages.size() == 1) {
                        return bitmap;
                    }

                    // draw the page over a stack of frames for a multi-page selection
                    int inset = DisplayUtils.dpToPx(3);
                    // Frames are drawn back to front from one drawable by moving its bounds.
                    // Example: a 100x140 page with a 6px inset gives a 160x152 canvas. The back
                    // frame spans x 124–154, the middle 88–130 and the front 0–112. The page is
                    // drawn at (6,6) inside the front frame.
                    Bitmap stacked = Bitmap.createBitmap(bitmap.getWidth() + inset * 10,
                            bitmap.getHeight() + inset * 2, Bitmap.Config.ARGB_8888);

                    final Canvas stackCanvas = new Canvas(stacked);

                    Drawable foreground = AppContainer.peekInstance().getAppContext()
                            .getResources().getDrawable(DrawableIds.page_frame).mutate();

                    foreground.setBounds(bitmap.getWidth() + inset * 4, inset * 5,
                            bitmap.getWidth() + inset * 9, bitmap.getHeight() + inset * 2);
                    foreground.draw(stackCanvas);

                    foreground.setBounds(bitmap.getWidth() - inset * 2,
                            inset * 3, bitmap.getWidth() + inset * 5,
                            bitmap.getHeight() + inset * 2);
                    foreground.draw(stackCanvas);

                    foreground.setBounds(0, 0, bitmap.getWidth() + inset * 2,
                            bitmap.getHeight() + inset * 2);
                    foreground.draw(stackCanvas);

                    stackCanvas.drawBitmap(bitmap, inset, inset, null);
                    // Once copied onto the stack, the composed page's pixel memory is released;
                    // only the stacked bitmap leaves the callable.
                    bitmap.recycle();

                    return stacked;
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) {
                            ViewGroup.LayoutParams lp = thumbnailView.getLayoutParams();
                            // Keeps the aspect ratio at the view's current height. Example: a view
                            // height of 120 and a 160x152 bitmap give a scale of about 0.789 and a
                            // width of 126.
                            float scale = 1f * thumbnailView.getHeight() / bitmap.getHeight();
                            lp.width = (int) ((int) bitmap.getWidth() * scale);
                            thumbnailView.setLayoutParams(lp);
                            thumbnailView.setImageBitmap(bitmap);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                        }
                    });

            if (disposables == null) {
                disposables = new CompositeDisposable();
            }

            // Tracked so dispose can cancel a thumbnail that is still loading.
            disposables.add(disposable);
        }

        @Override
        public void bind() {

        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView headerView;

        public HeaderHolder(View itemView) {
            super(itemView);
            headerView = (TextView) itemView;
        }

        /**
         * The row starts as a bare TextView, so text, colour, size and padding are reapplied on
         * every bind.
         */
        public void bindHeader() {
            headerView.setTextColor(AppContainer.peekInstance().getAppContext()
                    .getResources().getColor(ColorIds.header_text));
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            headerView.setText(StringIds.collections_header);

            int padding = DisplayUtils.dpToPx(20);
            int paddingVert = DisplayUtils.dpToPx(16);
            headerView.setPadding(padding, paddingVert, padding, paddingVert);
            headerView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            // A click only posts an event; what happens next is up to RxBus subscribers.
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RxBus.getInstance().post(CollectionAction.headerClicked());
                }
            });

            // The header row's visibility follows isItemSwipeable(null). When hidden, it gets zero
            // height as well as GONE.
            if (isItemSwipeable(null)) {
                headerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                headerView.setVisibility(View.VISIBLE);
            } else {
                headerView.getLayoutParams().height = 0;
                headerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Editable page grid for position 0 when an issue set is given; onCreateViewHolder shares a
     * single instance of it.
     */
    private class PagesHolder extends BaseViewHolder {

        private PagesView pagesView;
        private TextView titleView;
        private TextView selectionLabel;
        private String cachedPath;

        public PagesHolder(View itemView) {
            super(itemView);
            pagesView = itemView.findViewById(ViewIds.pages_view);
            titleView = itemView.findViewById(ViewIds.issue_title);
            selectionLabel = itemView.findViewById(ViewIds.pages_label);

            // Copies every grid change into the shared selectedPages set, refreshes the label and
            // posts an ArticleMarker.
            pagesView.setListener(new PagesView.SelectionListener() {
                @Override
                public void onSelectionChanged(Set<Integer> selection) {
                    selectedPages.clear();
                    selectedPages.addAll(selection);
                    updateSelectionText(selection);
                    RxBus.getInstance().post(new ArticleMarker());
                }
            });
        }

        @Override
        public void bind() {
            // Here bind only cancels the grid's page loads; dispose calls it for that reason, not
            // to show data.
            pagesView.disposeLoads();
        }

        public void bindPages() {

            String title;

            // The title comes from the publication if there is one, else from the issue set's
            // first article, else it is empty.
            if (publication != null) {
                title = publication.getTitle().toUpperCase() +
                        ", " + publication.formatDate("dd MMM yyyy", Locale.getDefault());
            } else if (issueSet == null || issueSet.getArticles() == null
                    || issueSet.getArticles().get(0) == null) {
                title = "";
            } else {
                IssuePage issuePage = issueSet.getArticles().get(0);
                title = issuePage.getPublicationName().toUpperCase() +
                        ", " + issuePage.getDisplayDate();
            }

            titleView.setText(title);
            // With an issue set, its pages are shown rather than selectedPages until the user
            // changes the grid.
            Set<Integer> selection = issueSet != null ? issueSet.getPages() : selectedPages;
            updateSelectionText(selection);
            pagesView.setSelectedPages(selection);

            // An already-loaded grid returns here, so neither a load nor the ArticleMarker post
            // follows.
            if (pagesView.isLoaded()) {
                return;
            }

            if (publication != null) {
                pagesView.loadPath(publication.getIssueId());
            } else {
                if (cachedPath != null) {
                    // A cached path returns early as well, skipping the ArticleMarker post at the
                    // end.
                    pagesView.loadPath(cachedPath);
                    return;
                } else {
                    IssuePage issuePage = issueSet.getArticles().get(0);
                    // Builds the load path from the first article: cid, issue date, a fixed run of
                    // zeros, the version padded to two digits (7 becomes 07) and a fixed suffix.
                    // It is cached for later binds.
                    cachedPath = String.format(Locale.US, "%s%s000000%02d001001",
                            issuePage.getCid(),
                            issuePage.getIssueDate(),
                            issuePage.getIssueVersion());
                    pagesView.loadPath(cachedPath);
                }
            }

            RxBus.getInstance().post(new ArticleMarker());
        }

        protected void updateSelectionText(Set<Integer> selection) {
            // Three wordings: none selected, one selected, or the count inserted as text.
            if (selection.isEmpty()) {
                selectionLabel.setText(StringIds.no_pages_selected);
            } else if (selection.size() == 1) {
                selectionLabel.setText(StringIds.one_page_selected);
            } else {
                selectionLabel.setText(AppContainer.peekInstance().getAppContext()
                        .getString(StringIds.pages_selected, String.valueOf(selection.size())));
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == headerType) {
            ((HeaderHolder) holder).bindHeader();
        } else if (holder.getItemViewType() == titleType) {
            // The text depends on position: getTitleResId at the header offset, the
            // other-collections title everywhere else.
            String str = getUpperString((position == getHeaderCount()) ? getTitleResId() : StringIds.other_collections_title);
            ((TitleHolder) holder).bindTitle(str);
        } else if (holder.getItemViewType() == pagesType) {
            ((PagesHolder) holder).bindPages();
        } else if (holder.getItemViewType() == summaryType) {
            ((SummaryHolder) holder).bindSummary();
        } else {
            ((BookmarkItemHolder) holder).bindItem(position, swipeHelper);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == headerType) {
            holder = new HeaderHolder(new TextView(parent.getContext()));
        } else if (viewType == titleType) {
            holder = new TitleHolder(new TextView(parent.getContext()));
        } else if (viewType == pagesType) {
            // Only one PagesHolder is ever created; any later request for the page type gets that
            // same holder back.
            if (pagesHolder == null) {
                pagesHolder = new PagesHolder(inflater.inflate(
                        ResIdsMain.pages_selection, parent, false));
            }

            holder = pagesHolder;
        } else if (viewType == summaryType) {
            holder = new SummaryHolder(inflater.inflate(
                    ResIdsMain.pages_summary, parent, false));
        } else {
            // createItemHolder lets subclasses supply their own item holder type.
            holder = createItemHolder(inflater, parent);
        }

        return holder;
    }
}
