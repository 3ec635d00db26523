/*
 * Builds a panel for choosing pages of an issue, with rows for matching page sets placed above the
 * caller's own popup items. The constructor inflates the layout first. It then collects page set
 * ids: the given page set alone, or every set in the issue's library layout. Two Singles are
 * zipped, one giving each set's sections and one giving the full section list. The combiner names
 * each section and stamps each set with its earliest section date, then the main thread rebuilds
 * the list for the initial page. Later PagesView selection changes rebuild the rows and the title,
 * and the listener hears about loaded JSON, new heights and clicks.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.net.CollectionApi;
import com.evsanor.pressreader.android.core.net.PageSetService;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.model.FeedTag;
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue;
import com.evsanor.pressreader.android.view.popup.CheckablePopupAdapter;
import com.evsanor.pressreader.android.view.popup.PopupItem;
import com.evsanor.pressreader.android.view.popup.PopupSelection;
import com.evsanor.pressreader.android.view.popup.TextPopupItem;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreatePageSetContextView extends FrameLayout {

    /**
     * Created over the items list, which rebuildItems changes in place before calling
     * notifyDataSetChanged.
     */
    private CheckablePopupAdapter adapter;
    /**
     * Caller's items; every rebuild appends them after the page set and create rows.
     */
    private List<PopupItem> extraItems;
    /**
     * Working row list; it starts as a copy of the caller's items and is cleared and refilled by
     * rebuildItems.
     */
    private List<PopupItem> items;
    private ListView pageList;
    private TextView selectionLabel;
    private com.evsanor.pressreader.android.core.article.Issue issue;
    private Issue pageSet;
    private int initialPage;
    private PagesView pagesView;
    private PageSetListener listener;

    /**
     * Static, so all instances share it; each initViews call sets it again to 2dp in pixels.
     */
    private static float cornerRadius;
    private CompositeDisposable disposables;
    private boolean showPageSets;
    private Service service;

    public CreatePageSetContextView(Context context, List<PopupItem> popupItems, com.evsanor.pressreader.android.core.article.Issue issue, final int initialPage, Issue pageSet, PageSetListener listener, Service service, boolean showPageSets) {
        super(context);
        this.issue = issue;
        this.initialPage = initialPage;
        this.pageSet = pageSet;
        this.listener = listener;
        this.service = service;
        this.showPageSets = showPageSets;
        this.extraItems = popupItems;
        items = new ArrayList<>();
        items.addAll(popupItems);
        disposables = new CompositeDisposable();

        // Runs after the fields are assigned, because initViews reads pageSet, issue and
        // initialPage. It also runs before the fetch, so the adapter and pagesView exist when the
        // load callback rebuilds the rows.
        initViews(context, items);

        Set<String> pageSetIds = new HashSet<>();
        // Without a fixed page set, issue must be non-null here. The ids go into a set, so a set
        // listed twice is requested once.
        if (pageSet == null) {
            if (issue.getLibraryItem() != null && issue.getLibraryItem().getLayout() != null) {
                List<Issue> sets = issue.getLibraryItem().getLayout().getIssues();
                if ((sets != null ? sets.size() : 0) > 0) {
                    for (Issue ps : sets) {
                        pageSetIds.add(ps.getId());
                    }
                }
            }
        } else {
            pageSetIds.add(pageSet.getId());
        }

        // Load the page set sections together with the section names and attach them to the page sets
        disposables.add(
            Single.zip(
                PageSetService.getCollectionsByIssue(service, pageSetIds),
                CollectionApi.getCollections(service),
                new BiFunction<HashMap<String, Set<FeedTag>>, JsonElement, HashMap<String, Set<FeedTag>>>() {
                    @Override
                    public HashMap<String, Set<FeedTag>> apply(HashMap<String, Set<FeedTag>> map, JsonElement json) {
                        // Gets the raw section list before parsing; this runs before the observeOn
                        // switch, so on the thread that delivers the zipped results.
                        CreatePageSetContextView.this.listener.onPageSetsLoaded(json);
                        JsonArray sections = json.getAsJsonArray();
                        Map<String, String> sectionIdToNameMap = new HashMap<>();
                        for (int i = 0; i < sections.size(); i++) {
                            JsonObject section = sections.get(i).getAsJsonObject();
                            // Each element must be an object with string "id" and "name"; anything
                            // else throws, and the error reaches the error consumer below.
                            sectionIdToNameMap.put(section.get("id").getAsString(), section.get("name").getAsString());
                        }

                        // Expects map to hold an entry for every page set id. minDate starts at
                        // the current time, so a set whose sections are all dated later keeps the
                        // current time as its date.
                        for (Issue ps : getPageSets()) {
                            Set<FeedTag> feedTags = map.get(ps.getId());
                            Date minDate = new Date();
                            for (FeedTag feedTag : feedTags) {
                                feedTag.setName(sectionIdToNameMap.get(feedTag.getId()));
                                if (feedTag.getDate().before(minDate)) {
                                    minDate = feedTag.getDate();
                                }
                            }
                            ps.setSections(feedTags);
                            ps.setDate(minDate);
                        }

                        return map;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HashMap<String, Set<FeedTag>>>() {
                    @Override
                    public void accept(HashMap<String, Set<FeedTag>> groupedByImageToSets) {
                        // Rebuilds for the single initial page, matching the selection that
                        // initViews gave PagesView.
                        rebuildItems(new HashSet<Integer>() {{
                            add(initialPage);
                        }});
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Failures are only printed, and the list keeps the items given at
                        // construction.
                        throwable.printStackTrace();
                    }
                })
        );
	}

    /**
     * Pushes the selection to PagesView and loads that issue's pages; the view stays disabled
     * while offline.
     */
    private void updateSelection(Set<Integer> pages, String issueId) {
        pagesView.setSelectedPages(pages);
        pagesView.loadPath(issueId);
        pagesView.setEnabled(NetworkMonitor.isNetworkConnected());
    }

    /**
     * A fixed page set wins. Otherwise the issue's layout list is used, and an empty list comes
     * back when any link in that chain is null.
     */
    private List<Issue> getPageSets() {
        List<Issue> res = new ArrayList<>();
        if (pageSet != null) {
            res.add(pageSet);

        } else if (issue != null && issue.getLibraryItem() != null
                && issue.getLibraryItem().getLayout() != null && issue.getLibraryItem().getLayout().getIssues() != null) {
            res.addAll(issue.getLibraryItem().getLayout().getIssues());
        }
        return res;
    }

    /**
     * With a fixed pageSet, the header and footer are hidden and no selection listener is set.
     * Otherwise the listener keeps rows, title and each item's action in step with the selection.
     */
    private void initViews(final Context context, final List<PopupItem> popupItems) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(ResIdsMain.createPageSetContextView, this);
        cornerRadius = DisplayUtils.dpToPx(2);
        pageList = findViewById(ViewIds.pageList);
        pagesView = findViewById(ViewIds.pagesView);
        selectionLabel = findViewById(ViewIds.selectionLabel);

        if (pageSet != null) {
            final View header = findViewById(ViewIds.headerContainer);
            header.setVisibility(View.GONE);
            final View footer = findViewById(ViewIds.footerContainer);
            footer.setVisibility(View.GONE);

            adapter = new CheckablePopupAdapter(context, popupItems);
            pageList.setAdapter(adapter);
        } else {
            pagesView.setListener(new PagesView.SelectionListener() {
                @Override
                public void onSelectionChanged(Set<Integer> selectedIds) {
                    rebuildItems(selectedIds);
                    updateTitle(selectedIds);
                    for (PopupItem item : popupItems) {
                        if (item.getAction() != null) {
                            item.getAction().setSelectedIds(selectedIds);
                        }
                    }
                }
            });

            // The initial page is preselected; the issue id tells PagesView which pages to load.
            final Set<Integer> pages = new HashSet<Integer>() {{
                add(initialPage);
            }};

            if (issue != null) {
                updateSelection(pages, issue.getIssueId());
            } else {
                disposables.add(
                        PageSetService.getPageSet(pageSet.getService(), pageSet.getId())
                            .subscribe(new Consumer<JsonElement>() {
                                @Override
                                public void accept(JsonElement json) {
                                    updateSelection(pages, json.getAsJsonObject().get("issue").getAsString());
                                }
                            })
                );
            }

            adapter = new CheckablePopupAdapter(context, popupItems);
            pageList.setAdapter(adapter);
        }
    }

    // Sum of the heights of all list rows measured at the list's width
    private int measureListHeight() {
        int height = pageList.getPaddingTop() + pageList.getPaddingBottom();
        // AT_MOST at the list width lets rows wrap to it; a height spec of 0 is UNSPECIFIED, so
        // each row takes its natural height.
        int hw = MeasureSpec.makeMeasureSpec(pageList.getWidth(), MeasureSpec.AT_MOST);

        ListAdapter adapter = pageList.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, measured
            // without being attached.
            View view = adapter.getView(i, null, pageList);
            if (view != null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(lp);
                view.measure(hw, 0);
                height += view.getMeasuredHeight();
            }
        }

        return height;
    }

    /**
     * Does nothing when showPageSets is false, which leaves the caller's items as the only rows.
     * Each matching set is inserted at index 0, and the create row goes above them. For example,
     * matching sets A then B give [create, B, A, extras...].
     */
    private void rebuildItems(Set<Integer> selectedIds) {
        if (!showPageSets) {
            return;
        }

        items.clear();
        boolean hasSamePageSet = false;
        boolean hasSimilarPageSet = false;

        for (final Issue ps : getPageSets()) {
            // && binds tighter than ||. With a fixed pageSet, every set qualifies, and getPageSets
            // returns only that one. Otherwise the selection must be non-empty, the set must
            // overlap it and the set must not be empty.
            if (!selectedIds.isEmpty() && ps.overlapsPages(selectedIds) && !ps.isEmpty() || pageSet != null) {
                 // Sets whose sections have not been attached yet are skipped, so no set rows
                 // appear before the zipped load completes.
                 if (ps.getSections() == null || ps.getSections().size() == 0) {
                    continue;
                }

                // Any added row marks a similar set; only an exact page match also marks a same
                // set.
                if (ps.hasSamePages(selectedIds)) {
                    hasSamePageSet = true;
                    hasSimilarPageSet = true;
                } else {
                    hasSimilarPageSet = true;
                }

                String sections = FeedTag.joinNames(ps.getSections());

                // The subtitle is the all-pages label on an exact match, otherwise the page count.
                // The pages label and the joined section names follow after ", " when the names
                // are not empty.
                TextPopupItem item = new TextPopupItem(0,
                        DrawableIds.popupIcon,
                        getContext().getString(StringIds.pageSetTitleFormat, ps.getDateText()),
                        (ps.hasSamePages(selectedIds) ? getContext().getString(StringIds.allPagesLabel) : getContext().getString(StringIds.pageCountFormat, ps.getPageCount()))
                                + (TextUtils.isEmpty(sections) ? "" : ", " + getContext().getString(StringIds.pagesLabel) + ": " + sections),
                        new PopupSelection(null, ps, null) {
                            @Override
                            public void execute() {
                                listener.onPageSetClicked(getModel());
                            }
                        });
                item.setChecked(true);
                item.setHighlighted(true);
                items.add(0, item);
            }
        }

        // True only for a fixed page set whose owner number is missing or differs from the current
        // user's nickname.
        boolean isDiffName = (pageSet != null && (pageSet.getOwnerAccountNumber() == null || !pageSet.getOwnerAccountNumber().equals(service.getUserInfo().getNickname())));

        // Offer to create a new page set unless one with exactly these pages exists
        if (!hasSamePageSet && (pageSet == null || (isDiffName && !hasSimilarPageSet))) {
            PopupItem item = new PopupItem(0,
                    DrawableIds.popupIcon,
                    getContext().getString(StringIds.createPageSetLabel),
                    new PopupSelection(null, pageSet, pageSet != null ? pageSet.getPages() : selectedIds) {
                        @Override
                        public void execute() {
                            // pageSet is null in selection mode, so the listener then gets only
                            // the chosen page ids.
                            listener.onPagesChosen(pageSet, getSelectedIds());
                        }
                    });
            item.setChecked(true);
            // Creating needs the network, so the row is disabled while offline.
            item.setEnabled(NetworkMonitor.isNetworkConnected());
            items.add(0, item);
        }

        items.addAll(extraItems);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Reports the new content height so the caller can resize the panel to the rebuilt
            // list.
            listener.onPageSelected(getContentHeight());
        }
    }

    // Clip the content to rounded corners
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Restoring to this save count removes the clip once the children are drawn, so later
        // drawing on the canvas is not clipped.
        int count = canvas.save();
        Path path = new Path();
        RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }

    /**
     * The list part is found by measuring each row; the header and footer add their current
     * laid-out heights.
     */
    public int getContentHeight() {
        return measureListHeight() +
                findViewById(ViewIds.footerContainer).getHeight() +
                findViewById(ViewIds.headerContainer).getHeight();
    }

    /**
     * Also enables or disables every adapter item, so no action can run with an empty selection.
     * Counts above one go through a format string, with the count passed as text.
     */
    protected void updateTitle(Set<Integer> selectedIds) {
        if (selectedIds.isEmpty()) {
            selectionLabel.setText(StringIds.noPagesSelected);
        } else if (selectedIds.size() == 1) {
            selectionLabel.setText(StringIds.onePageSelected);
        } else {
            selectionLabel.setText(AppContainer.peekInstance().getAppContext().getString(StringIds.pagesSelectedFormat, String.valueOf(selectedIds.size())));
        }
        adapter.setEnabledForAll(!selectedIds.isEmpty());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // clear() cancels pending loads so their callbacks no longer update this view, and it
        // leaves the container reusable.
        if (disposables != null) {
            disposables.clear();
        }
    }

    /**
     * Callbacks to the host; onPageSetsLoaded receives the raw section array before it is parsed.
     */
    public interface PageSetListener {
        void onPageSelected(int height);
        void onPagesChosen(Issue pageSet, Set<Integer> pages);
        void onPageSetClicked(Issue pageSet);
        void onPageSetsLoaded(JsonElement json);
    }
}
