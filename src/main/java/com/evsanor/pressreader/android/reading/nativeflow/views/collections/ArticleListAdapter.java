/*
 * Feeds a RecyclerView with article rows that are pulled page by page from a DataProvider.
 * requestPage subscribes to source.load(), turns the raw blocks2 items into view rows through
 * toFlowItems/convertItems, and sizes them with arrangeItems. onItemsLoaded then appends the rows
 * to items and notifies the view, and onLoadError finishes the same way without rows. The loading
 * flag from LoadingAdapter and a trailing HeaderItem footer together stop a second load from
 * starting while one runs. In multi-column mode, loadedItems carries source items the layout
 * distributor did not place, and they go in ahead of the next page. Loads also start from binding
 * near the end of the list and from onScrolled, and release() cancels them when the adapter is
 * detached.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.EmptyItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.HeaderItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.LoadingItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.PlainItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.TypedItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleItem;
import com.evsanor.pressreader.android.reading.nativeflow.feed.CategoryFeed;
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider;
import com.evsanor.pressreader.android.reading.nativeflow.feed.SearchFeed;
import com.evsanor.pressreader.android.reading.nativeflow.feed.IssueFlowProvider;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder;
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.TitleHolder;
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ViewHolderFactory;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.ArticleLayoutDistributor;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController.ViewMode;
import com.evsanor.pressreader.android.view.paging.LoadingAdapter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import pdf.odyssey.PdfDocumentController;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ArticleListAdapter extends LoadingAdapter<FlowItemHolder> {

    protected final FlowCallbacks flowConfig;
    /**
     * Source items that the layout distributor held back in multi-column mode, fed in ahead of the
     * next page's items. clearItems and reload(true) empty it.
     */
    protected final List<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem> loadedItems = new ArrayList<>();
    /**
     * The rows the adapter counts and binds. A trailing HeaderItem (LoadingItem is one) counts as
     * the loading footer.
     */
    protected final List<ListItem> items = new LinkedList<>();
    protected DataProvider source;
    /**
     * Holds every load subscription so that release() can cancel loads still in flight.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();
    protected PdfDocumentController pdfController;
    protected PageSizer viewSettings;
    protected ViewMode mode;
    protected ViewHolderFactory holderFactory;
    /**
     * Runs once after the next load finishes or fails, and is then set to null, so each action
     * fires at most once.
     */
    protected Runnable pendingAction;
    /**
     * Runs after every failed load, following the toast, and is never cleared.
     */
    protected Runnable errorAction;
    /**
     * Optional row shown in place of a page once the source is exhausted and is empty or starts
     * with a type-6 item. appendPage also stops when the last row has this row's type.
     */
    protected com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem headEntry = null;
    /**
     * Emits (first position, count) for each page that onItemsLoaded appends. appendPage and
     * prependArticle emit nothing.
     */
    public PublishSubject<Pair<Integer, Integer>> pageRelay = PublishSubject.create();
    private ArticleLayoutDistributor layoutDistributor;
    /**
     * Binding a row with fewer than this many rows from its position to the end starts a load.
     * With 20 and 50 rows, positions 31 to 49 trigger it.
     */
    private int prefetchCount = 20;

    /**
     * Uses the default ViewHolderFactory, with no initial load and no pending action, error action
     * or head row.
     */
    public ArticleListAdapter(DataProvider source, FlowCallbacks flowConfig, PdfDocumentController pdfController, PageSizer viewSettings, ViewMode mode) {
        this(source, flowConfig, pdfController, viewSettings, mode, false, null);
    }

    public ArticleListAdapter(DataProvider source, FlowCallbacks flowConfig, PdfDocumentController pdfController, PageSizer viewSettings, ViewMode mode, boolean loadOnCreate, Runnable pendingAction) {
        this(source, new ViewHolderFactory(), flowConfig, pdfController, viewSettings, mode, loadOnCreate, pendingAction, null, null);
    }


    public ArticleListAdapter(DataProvider source, ViewHolderFactory factory, FlowCallbacks flowConfig, PdfDocumentController pdfController, PageSizer viewSettings, ViewMode mode, boolean loadOnCreate, Runnable pendingAction) {
        this(source, factory, flowConfig, pdfController, viewSettings, mode, loadOnCreate, pendingAction, null, null);
    }

    /**
     * The layout distributor is built before loadOnCreate can start a load, because converting a
     * multi-column page needs it. Stable ids come from each row's getItemId.
     */
    public ArticleListAdapter(DataProvider source,
                              ViewHolderFactory factory,
                              FlowCallbacks flowConfig,
                              PdfDocumentController pdfController,
                              PageSizer viewSettings,
                              ViewMode mode,
                              boolean loadOnCreate,
                              Runnable pendingAction, Runnable errorAction, com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem headItem) {
        this.source = source;
        this.holderFactory = factory;
        this.flowConfig = flowConfig;
        this.pdfController = pdfController;
        this.viewSettings = viewSettings;
        this.mode = mode;
        this.pendingAction = pendingAction;
        this.errorAction = errorAction;
        headEntry = headItem;
        createLayoutAdapter();
        setHasStableIds(true);

        if (loadOnCreate) {
            loadMore();
        }

    }

    /**
     * Resets the holder after the base recycling so a reused holder carries no state from its last
     * row.
     */
    @Override
    public void onViewRecycled(FlowItemHolder holder) {
        super.onViewRecycled(holder);
        holder.reset();
    }

    /**
     * Full reload: clears rows and source, shows a footer and loads the first page.
     */
    public void refresh() {
        reload(false);
    }

    /**
     * With dataOnly the old rows stay on screen and only the source and loadedItems are cleared.
     * The load then runs with addOnly, so no footer is added, and onItemsLoaded swaps out the old
     * rows only when the new page arrives.
     */
    public void reload(boolean dataOnly) {
        if (!dataOnly) {
            resetAll();
        } else {
            source.clearItems();
            source.refresh();
            loadedItems.clear();
        }
        // requestPage only starts a load when none is running and source.isExhausted() is false, or
        // when withFooter is set.
        requestPage(false, dataOnly);
    }

    /**
     * action runs once, through runPendingAction, after the reload's page arrives or fails.
     */
    public void reloadThen(Runnable action, boolean dataOnly) {
        pendingAction = action;
        reload(dataOnly);
    }

    /**
     * Rows go first, then the source is cleared and refreshed, and notifyDataSetChanged tells the
     * view every position is gone.
     */
    private void resetAll() {
        clearItems();
        source.clearItems();
        source.refresh();
        notifyDataSetChanged();
    }

    /**
     * Loading is cleared before the action runs so the action can start a load itself. The field
     * is set to null before run(), so an action that queues a new pendingAction keeps it.
     */
    private void runPendingAction() {
        setLoading(false);

        if (pendingAction != null) {
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
    }

    /**
     * Removes the last row only while a load is marked running and that row is a HeaderItem.
     * onLoadError and appendPage set loading to true first for this reason.
     */
    protected void removeLoadingIfShown() {
        if (isLoading() && hasLoadingFooter()) {
            removeLastItem();
        }
    }

    /**
     * Drops any existing footer first, so there is at most one. An empty list gets a LoadingItem
     * and a non-empty one a plain HeaderItem. The notify goes through runSafely, so an exception
     * from it is only logged.
     */
    protected void appendFooter() {
        if (hasLoadingFooter()) {
            removeLastItem();
        }
        if (items.isEmpty()) {
            items.add(new LoadingItem());
        } else {
            items.add(new HeaderItem());
        }
        runSafely(this::notifyLastInserted);

    }

    // item state 1 is a half-width tile, state 2 a full-width one
    protected List<ListItem> arrangeItems(List<ListItem> itemList) {
        // SmartFlow, Profile and Bookmarks skip both passes, and the list comes back as given.
        if (mode != ViewMode.SmartFlow && mode != ViewMode.Profile && mode != ViewMode.Bookmarks) {
            // stretchRight is true while the previous half-width item opened a pair, so the
            // current half-width item closes it. Any item not in state 1 resets it.
            boolean stretchRight = false;

            int j;
            for (int i = 0; i < itemList.size(); ++i) {
                ListItem left;
                if (i > 0) {
                    left = itemList.get(i - 1);
                } else {
                    left = null;
                }

                ListItem item = itemList.get(i);
                // A TypedItem that directly follows a row of type 10 or 12 is forced to full width
                // with view type 101.
                if (item instanceof TypedItem && left != null && (left.getType() == 10 || left.getType() == 12)) {
                    item.setState(2);
                    ((TypedItem) item).setViewType(101);
                }

                if (item.getState() != 1) {
                    stretchRight = false;
                } else if (i == itemList.size() - 1) {
                    if (!stretchRight) {
                        // this one is lonely, force it fullscreen
                        item.setState(2);
                    }
                } else if (item.getState() == 1) {
                    j = i + 1;
                    // A pair opener whose neighbour is full width cannot pair, so it is widened.
                    // An item with stretchRight already true keeps half width as the pair's
                    // closer.
                    if (itemList.get(j).getState() == 2 && !stretchRight) {
                        item.setState(2);
                    } else {
                        // Example with states 1,1,1,2: item 0 opens a pair, item 1 closes it, item
                        // 2 opens a new one but its neighbour is 2, so it becomes 2. The result is
                        // 1,1,2,2.
                        stretchRight = !stretchRight;
                    }
                }
            }

            // Second pass: half-width pairs get row-start flags, and full-width items get the
            // whole screen width. Only TypedItem rows are touched.
            for (int i = 0; i < itemList.size(); ++i) {
                ListItem model = itemList.get(i);
                if (!(model instanceof TypedItem)) {
                    continue;
                }

                if (model.getState() == 1 && i < itemList.size() - 1 && itemList.get(i + 1).getState() == 1) {
                    ArticleBlock blockLeftItem = (ArticleBlock) model.getItem();
                    ArticleBlock blockRightItem = (ArticleBlock) itemList.get(i + 1).getItem();
                    blockLeftItem.setRowStart(true);
                    blockRightItem.setRowStart(false);

                    // Labels, widths and column counts are set only when both articles have a
                    // lead. Otherwise only the row-start flags change. The two lead texts are
                    // swapped as labels.
                    if (blockLeftItem.getArticle().getLead() != null && blockRightItem.getArticle().getLead() != null) {
                        String labelLeft = blockLeftItem.getArticle().getLead().getText();
                        blockLeftItem.setLabel(blockRightItem.getArticle().getLead().getText());
                        blockRightItem.setLabel(labelLeft);

                        // Example: a screenWidth of 1080 gives each tile 540. Integer division
                        // drops the extra pixel of an odd width.
                        j = viewSettings.screenWidth / 2;

                        blockLeftItem.setWidth(j);
                        blockRightItem.setWidth(j);
                        blockLeftItem.setColumns(1);
                        blockRightItem.setColumns(1);
                    }
                    i++; // skip next item (already handles pairing)
                } else if (model.getState() == 2) {
                    // full-width item spans the whole screen
                    ArticleBlock block = (ArticleBlock) model.getItem();
                    block.setWidth(viewSettings.screenWidth);
                }
            }
        }
        return itemList;
    }

    /**
     * Does not notify the view; callers notify afterwards.
     */
    protected void clearItems() {
        items.clear();
        loadedItems.clear();
    }

    public boolean containsArticle(String name) {
        return source.containsItem(name);
    }

    /**
     * Adds a row only when source.addArticle returns true. Tablets get a TypedItem and phones a
     * plain ListItem, inserted at position 0 without passing through arrangeItems.
     */
    public void prependArticle(Article article) {
        if (article == null) {
            return;
        }

        boolean added = source.addArticle(article);
        if (added) {
            if (DisplayUtils.isTablet()) {
                items.add(0, new TypedItem(new ArticleBlock(article)));
            } else {
                items.add(0, new ListItem(new ArticleBlock(article)));
            }
            notifyItemInserted(0);
        }
    }

    /**
     * Rebuilds rows from every source item and appends those from position items.size() - size
     * onward. It returns early when the last row has headEntry's type, when that offset is zero or
     * less, or when the rebuilt list is not longer than the offset. Example: 30 rows without a
     * footer and size 10 give offset 20. A 35-row rebuild appends rows 20 to 34 and notifies 15
     * inserted from position 30.
     */
    public void appendPage(int size) {
        List<ListItem> clone = arrangeItems(toFlowItems(source.getItems()));
        if (lastMatchesHead()) {
            return;
        }
        int offset = items.size() - size;
        if (offset <= 0 || clone.size() <= offset) {
            return;
        }

        // Loading is set to true so removeLoadingIfShown drops a trailing footer, and it is
        // cleared again once the rows are in.
        setLoading(true);
        removeLoadingIfShown();
        for (int i = offset; i < clone.size(); ++i) {
            items.add(clone.get(i));
        }

        appendEndMarker();

        notifyItemRangeInserted(offset + size, items.size() - offset - size);
        setLoading(false);
    }

    /**
     * Converts with an empty slug and no notes.
     */
    protected List<ListItem> toFlowItems(List<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem> newItems) {
        return convertItems(newItems, "", null);
    }

    /**
     * Picks one of four conversions by mode and device. && binds tighter than ||, so the first
     * branch covers SmartFlow and Profile on any device but Bookmarks only on phones. Tablet
     * Bookmarks takes the second branch.
     */
    protected List<ListItem> convertItems(List<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem> newItems, String slug, List<String> notes) {
        List<ListItem> converted;

        if (mode == ViewMode.SmartFlow || mode == ViewMode.Profile || mode == ViewMode.Bookmarks && !DisplayUtils.isTablet()) {
            converted = new ArrayList<>(newItems.size());
            for (com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem li : newItems) {
                converted.add(new ListItem(li));
            }
        } else if (mode == ViewMode.Bookmarks) {
            converted = new ArrayList<>(newItems.size());

            for (com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem li : newItems) {
                ListItem listItem;
                TypedItem typedItem;
                // In tablet Bookmarks, a type-2 ArticleBlock becomes a full-width TypedItem and an
                // ArticleItem of another type becomes a PlainItem. Everything else becomes a
                // ListItem.
                if (li.getType() == 2) {
                    if (li instanceof ArticleBlock) {
                        ArticleBlock block = (ArticleBlock) li;
                        // A primary block is picked only when the article has none, so an existing
                        // choice is kept.
                        if (block.getArticle().getPrimaryBlock() == null) {
                            block.getArticle().setPrimaryBlock(viewSettings.pickBestPage(block.getArticle()));
                        }

                        typedItem = new TypedItem(block);
                        typedItem.setState(2);
                        converted.add(typedItem);
                        continue;
                    }
                } else if (li instanceof ArticleItem) {
                    converted.add(new PlainItem(li));
                    continue;
                }
                listItem = new ListItem(li);
                converted.add(listItem);
            }
        } else if (!isMultiColumn()) {
           converted = new ArrayList<>(newItems.size());
            for (com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem li : newItems) {
                ListItem listItem;
                TypedItem typedItem;
                if (li.getType() == 2 && li instanceof ArticleBlock) {
                    ArticleBlock block = (ArticleBlock) li;
                    if (block.getArticle().getPrimaryBlock() == null) {
                        block.getArticle().setPrimaryBlock(viewSettings.pickBestPage(block.getArticle()));
                    }

                    // A SearchFeed's query text wins. slug and notes are only used otherwise, and
                    // toFlowItems passes "" and null for them.
                    if (source instanceof SearchFeed) {
                        block.getArticle().slug = ((SearchFeed) source).getQueryText();
                    } else {
                        block.getArticle().slug = slug;
                        block.getArticle().notes = notes;
                    }

                    typedItem = new TypedItem(block);
                    converted.add(typedItem);
                } else {
                    listItem = new ListItem(li);
                    converted.add(listItem);
                }
            }
        } else {

            // With at most one row (empty, or just the footer), a CategoryFeed passes its section
            // items for the current orientation as the layout. Later pages pass null.
            int size = items.size();

            boolean hasHeader = false;
            for (com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem item : newItems) {
                // Any type-6 item in the new page sets hasHeader, which is also forced for an
                // IssueFlowProvider source.
                if (item.getType() == 6) {
                    hasHeader = true;
                }
            }

            List layout = null;

            if (source instanceof CategoryFeed && size <= 1) {

                int i = AppContainer.peekInstance().getAppContext().getResources().getConfiguration().orientation;
                layout = ((CategoryFeed) source).getSection().getItems(i);
            }

            List<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem> leftovers = new ArrayList<>();
            List<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem> listCopy = new ArrayList<>(); // any calculations with returned should not mess with loaded list
            listCopy.addAll(loadedItems);
            listCopy.addAll(newItems);

            loadedItems.clear();
            // Items the distributor does not place go into leftovers. Example: 3 held back plus 10
            // new give 13 inputs. If 11 are placed, 2 return to loadedItems for the next page.
            converted = layoutDistributor.buildLayout(listCopy, leftovers, layout, hasHeader || source instanceof IssueFlowProvider);

            // back items to loaded list
            loadedItems.addAll(leftovers);
        }

        return converted;
    }

    /**
     * True for no rows, or for a single row that is a footer.
     */
    protected boolean isEmptyOrFooterOnly() {
        return items.size() == 0 || items.size() == 1 && hasLoadingFooter();
    }

    /**
     * Hook that wraps a loaded list as a one-element stream. requestPage flatMaps through it, so a
     * subclass can reshape the list here.
     */
    protected Observable<List<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem>> toObservable(List<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem> items) {
        return Observable.just(items);
    }

    public synchronized void loadMore() {
        requestPage(false, false);
    }

    /**
     * withFooter skips the loading and exhausted guard and adds no footer, as onItemsLoaded's
     * retry needs. addOnly leaves the loading flag alone and adds no footer.
     */
    public synchronized void requestPage(boolean withFooter, boolean addOnly) {
        if ((!isLoading() && !source.isExhausted()) || withFooter) {

            if (!addOnly) {
                setLoading(true);
                if (!withFooter) {
                    appendFooter();
                }
            }

            // toObservable runs off the main thread. Conversion and arrangement run on the main
            // thread, where items and loadedItems are otherwise changed, and results and errors
            // also arrive there.
            disposables.add(source.load()
                    .observeOn(Schedulers.computation())
                    .flatMap(this::toObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(this::toFlowItems)
                    .map(this::arrangeItems)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(newItems -> onItemsLoaded(addOnly, newItems), this::onLoadError));
        }
    }

    /**
     * Cancels pending loads and tells the source it is cleared. CompositeDisposable.clear leaves
     * the container usable, so later loads can still subscribe.
     */
    public void release() {
        disposables.clear();
        source.onCleared();
    }

    /**
     * ArticleBlock rows match by root article id and are removed from the source by display name.
     * ArticleItem rows match by bookmark id. Only the first match is removed.
     */
    public void removeArticle(String name) {
        ListItem foundItem = null;

        for (ListItem item : items) {
            if ((item.getItem() instanceof ArticleBlock)) {
                Article article = ((ArticleBlock) item.getItem()).getArticle();
                if (article.getRootArticleId().equals(name)) {
                    source.removeItem(article.getDisplayName());
                    foundItem = item;
                    break;
                }
            }

            if ((item.getItem() instanceof ArticleItem)) {
                String id = ((ArticleItem) item.getItem()).getModel().getBookmarkId();
                if (id.equals(name)) {
                    source.removeItem(id);
                    foundItem = item;
                    break;
                }
            }
        }

        if (foundItem != null) {
            // The index is read before removal so the view is told the row's old position.
            int index = items.indexOf(foundItem);
            items.remove(foundItem);
            notifyItemRemoved(index);
        }
    }

    private void onItemsLoaded(boolean addOnly, List<ListItem> newItems) {

        if (addOnly) {
            // clearItems also empties loadedItems, which convertItems just refilled with this
            // page's leftovers. They are copied out and put back so they still lead the next page.
            List<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem> leftovers = new ArrayList<>(loadedItems);
            clearItems();
            loadedItems.clear();
            loadedItems.addAll(leftovers);
            notifyDataSetChanged();
        }

        // An empty multi-column page when source.isExhausted() is false requests again, past the
        // loading guard. This repeats until a page yields rows.
        if (isMultiColumn() && newItems.size() == 0 && !source.isExhausted()) {
            requestPage(true, addOnly);
            return;
        }

        removeLoadingIfShown();
        setLoading(false);

        // headEntry replaces the page when the source is exhausted and has no items or starts with
        // a type-6 item. The page's own rows are then not added.
        if (headEntry != null && source.isExhausted() && (source.getItems().size() == 0 || ((com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem) source.getItems().get(0)).getType() == 6)) {
            items.add(new ListItem(headEntry));
            notifyItemInserted(items.size() - 1);
        } else {
            onPrepare(newItems);
            items.addAll(newItems);

            // The rows were appended at the end, so items.size() - newItems.size() is their first
            // position. Example: 20 rows plus 10 new give start 20 and count 10.
            notifyItemRangeInserted(Math.max(0, items.size() - newItems.size()), newItems.size());
            pageRelay.onNext(new Pair<>(Math.max(0, items.size() - newItems.size()), newItems.size()));
        }

        appendEndMarker();
        runPendingAction();
    }

    /**
     * Hook called with a page's rows before they join items; it does nothing here.
     */
    protected void onPrepare(List<ListItem> items) {

    }

    /**
     * Logs the error and shows a short toast, then drops the footer and finishes like a success:
     * end marker, pending action, then errorAction.
     */
    private void onLoadError(Throwable e) {
        e.printStackTrace();
        Context context = AppContainer.peekInstance().getAppContext();
        Toast.makeText(context, context.getString(StringIds.loading_failed), Toast.LENGTH_SHORT).show();

        // removeLoadingIfShown only acts while loading is true, so the flag is raised just to let
        // it remove the footer.
        setLoading(true);
        removeLoadingIfShown();
        setLoading(false);

        appendEndMarker();
        runPendingAction();
        if (errorAction != null) {
            errorAction.run();
        }
    }

    /**
     * Returns null for positions out of range and for rows that are neither an ArticleBlock nor an
     * ArticleGroupModel. A group gives its first block's article.
     */
    public Article getArticleAt(int index) {
        if (index >= 0 && index < items.size()) {
            ListItem item = items.get(index);
            com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem model = item.getItem();
            if (model instanceof ArticleBlock) {
                return ((ArticleBlock) model).getArticle();
            }
            if (model instanceof ArticleGroupModel) {
                return ((ArticleBlock) ((ArticleGroupModel) model).getBlocks().get(0)).getArticle();
            }
        }
        return null;
    }

    /**
     * Matches by display name, including inside groups. It returns 0 for a null article and for no
     * match, so 0 does not prove the article is at the top.
     */
    public int indexOfArticle(Article article) {
        if (article == null) {
            return 0;
        }
        for (int i = 0; i < items.size(); i++) {
            com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem model = items.get(i).getItem();
            if (model instanceof ArticleBlock) {
                if (article.getDisplayName().equals(((ArticleBlock) model).getArticle().getDisplayName())) {
                    return i;
                }
            } else if (model instanceof ArticleGroupModel) {
                for (ArticleBlock block : ((ArticleGroupModel) model).getBlocks()) {
                    if (article.getDisplayName().equals(block.getArticle().getDisplayName())) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Gives the position in source.getSavedArticles() matched by display name, or -1 if there is
     * none. This is a source index, not an adapter position.
     */
    public int indexInSource(Article article) {
        int index = -1;
        for (int i = 0; i < source.getSavedArticles().size(); ++i) {
            if (article.getDisplayName().equals(((Article) source.getSavedArticles().get(i)).getDisplayName())) {
                index = i;
                break;
            }
        }
        return index;
    }

    public List<ListItem> getItems() {
        return items;
    }

    public ListItem getItem(int position) {
        return items.get(position);
    }

    public DataProvider getSource() {
        return source;
    }

    public boolean hasLoadingFooter() {
        return items.size() > 0 && items.get(items.size() - 1) instanceof HeaderItem;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getItemId();
    }

    /**
     * Reads display size and orientation once. The distributor keeps those values until this is
     * called again.
     */
    public void createLayoutAdapter() {
        Context context = AppContainer.peekInstance().getAppContext();
        layoutDistributor = new ArticleLayoutDistributor(context, DisplayUtils.getDisplaySize(context), context.getResources().getConfiguration().orientation);
    }

    /**
     * Tablets use the grid in every mode but Search. convertItems and appendPage's path through it
     * branch on this.
     */
    protected boolean isMultiColumn() {
        return DisplayUtils.isTablet() && mode != ViewMode.Search;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public FlowItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return holderFactory.createViewHolder(parent, viewType);
    }

    /**
     * Binds only when the source has a service and the row has a model. Rows without a model still
     * get the retry click listener.
     */
    @Override
    public void onBindViewHolder(FlowItemHolder holder, int position) {
        Service service = source.getService();
        com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem data = items.get(position).getItem();
        if (service != null && data != null) {
            holder.bindModel(service, data, flowConfig, pdfController, viewSettings, mode);

            // Posting defers loadMore, which adds a footer and notifies, until binding has
            // finished.
            if (items.size() - position < prefetchCount && !isLoading()) {
                holder.itemView.post((this::loadMore));
            }
        }

        bindClickListener(holder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        release();
        super.onDetachedFromRecyclerView(view);
    }

    /**
     * Loads when pos is within the last 3 of the source's saved articles. With 30 saved, any pos
     * of 27 or more triggers it.
     */
    public void onScrolled(View r, int pos) {
        if (pos >= source.getSavedArticles().size() - 3) {
            r.post(this::loadMore);
        }
    }

    /**
     * Tapping a TitleHolder's title retries by calling loadMore.
     */
    private void bindClickListener(FlowItemHolder holder) {
        if (holder instanceof TitleHolder) {
            TextView title = ((TitleHolder) holder).titleView;
            if (title != null) {
                title.setOnClickListener(this::onRetryClick);
            }
        }
    }

    /**
     * True when the last row has headEntry's type, so appendPage leaves a list that ends with the
     * head row alone.
     */
    private boolean lastMatchesHead() {
        if (headEntry == null || items.size() <= 0) {
            return false;
        }

        com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem model = headEntry;
        return items.get(items.size() - 1).getType() == model.getType();

    }

    /**
     * Runs a notify call and only logs any exception, so the caller carries on.
     */
    private void runSafely(Runnable action) {
        try {
            action.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyLastInserted() {
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Always drops a loading footer. The EmptyItem end marker needs a negative prefetchCount and
     * source.isExhausted() false.
     */
    private void appendEndMarker() {
        if (hasLoadingFooter()) {
            removeLastItem();
        }
        if (prefetchCount < 0 && !source.isExhausted()) {
            items.add(new EmptyItem());
            notifyItemInserted(items.size() - 1);
        }
    }

    /**
     * The list must not be empty. When a single row remains afterwards, the whole set is refreshed
     * as well.
     */
    protected void removeLastItem() {
        int index = items.size() - 1;
        items.remove(index);
        runSafely(() -> notifyRemoved(index));

        if (items.size() == 1) {
            notifyDataSetChanged();
        }
    }

    private void onRetryClick(View v) {
        loadMore();
    }

    private void notifyRemoved(int index) {
        notifyItemRemoved(index);
    }
}
