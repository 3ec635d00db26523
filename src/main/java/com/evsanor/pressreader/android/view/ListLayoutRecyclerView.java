/*
 * A titled, vertical RecyclerView block that keeps its empty-state views, "see all" link and its
 * own visibility in step with the adapter's item count. The constructor builds a RecyclerViewEx
 * inside the list_root container, and setAdapter attaches adapterObserver so that item inserts,
 * removes and full changes run refresh. With hideWhenEmpty set, an empty adapter hides the whole
 * block, and showList brings it back on a later UI pass. While attached, the class registers a
 * memory-trim callback that resets a SafeRecyclerAdapter.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

public class ListLayoutRecyclerView extends LinearLayout {

    private final TextView seeAll;
    private final TextView title;
    private final TextView emptyHint;
    private final View toolbarTitle;
    /**
     * Last height given to setHeight; showList's posted runnable applies it again when it is above
     * zero.
     */
    private int height;
    /**
     * Stays null in the layout editor, because the constructor returns before creating it.
     */
    private RecyclerView currentList;
    private View emptyView;
    private ViewGroup stateParent;
    private ListUpdateListener listener;
    private boolean seeAllEnabled;
    private boolean hideWhenEmpty;

    /**
     * Registered only between onAttachedToWindow and onDetachedFromWindow; on a trim signal it
     * calls onReset on the adapter if it is a SafeRecyclerAdapter.
     */
    private final MemoryCallbacks trimMemoryCallback = new MemoryCallbacks() {
        @Override
        public void onTrimMemory(int i) {
            RecyclerView.Adapter adapter = getAdapter();
            if (adapter instanceof SafeRecyclerAdapter) {
                ((SafeRecyclerAdapter)adapter).onReset();
            }
        }
    };

    /**
     * Only onChanged, onItemRangeInserted and onItemRangeRemoved refresh; range-changed and moved
     * callbacks keep the base class's empty bodies.
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {

        private void refresh() {
            RecyclerView.Adapter adapter = getAdapter();
            if (adapter != null) {
                // emptyHint is left untouched when there is no adapter.
                emptyHint.setVisibility(adapter.getItemCount() > 0 ? GONE : View.VISIBLE);
            }
            // emptyView is shown only while the list has at least one item, and is INVISIBLE
            // rather than GONE otherwise, so it keeps its space.
            emptyView.setVisibility((adapter != null && adapter.getItemCount() > 0) ? VISIBLE : INVISIBLE);
            if (hideWhenEmpty) {
                updateEmptyState();
            }
            if (listener != null) {
                listener.onListUpdated();
            }
            updateSeeAllVisibility();
        }

        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refresh();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refresh();
        }
    };

    public ListLayoutRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(ResIdsMain.list_layout_recycler_view, this);
        stateParent = findViewById(ViewIds.state_parent);
        emptyHint = findViewById(ViewIds.empty_hint);
        emptyView = findViewById(ViewIds.empty_view);
        emptyHint.setVisibility(GONE);
        title = findViewById(ViewIds.title);
        seeAll = findViewById(ViewIds.see_all);
        toolbarTitle = findViewById(ViewIds.toolbar_title);

        // The layout editor gets the inflated views but no RecyclerView.
        if (isInEditMode())
            return;

        // The RecyclerViewEx is placed in list_root, so getAdapter and setCurrentListVisibility
        // act on that container's children.
        getRoot().addView(currentList = new RecyclerViewEx(getContext(), null));
        currentList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // After addView the list already has layout params from the root, and this edits that same
        // object to fill the root in both directions.
        ViewGroup.LayoutParams lp = currentList.getLayoutParams();
        lp.height = currentList.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * With hideWhenEmpty set, a null or empty adapter sets the whole view to GONE; every other
     * case goes to showList, which can turn it visible again.
     */
    private void updateEmptyState() {
        RecyclerView.Adapter adapter = getAdapter();
        emptyView.setVisibility((adapter != null && adapter.getItemCount() > 0) ? VISIBLE : INVISIBLE);
        if ((hideWhenEmpty) && (adapter == null || adapter.getItemCount() == 0)) {
            setVisibility(GONE);
        }
        else {
            showList();
        }
    }

    private void showList() {
        Activity activity = ScreenNavigator.findActivity(getContext());
        // A missing or finishing Activity skips all updates, including the posted re-show.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null && adapter.getItemCount() == 0) {
            emptyHint.setVisibility(View.VISIBLE);
        }
        else {
            emptyHint.setVisibility(GONE);
        }
        // Turns every child of list_root visible, not only the RecyclerView.
        setCurrentListVisibility(View.VISIBLE);

        // Posted so that the re-show and the height reapply happen after the current pass, after
        // any setVisibility(GONE) already made in this cycle.
        post(new Runnable() {
            @Override
            public void run() {
                if (hideWhenEmpty && getVisibility() != VISIBLE) {
                    setVisibility(VISIBLE);
                }
                if (height > 0) {
                    setHeight(height);
                }
            }
        });
    }

    /**
     * Acts only when a click listener was set, on non-tablet screens and with an adapter; for
     * example 2 items hide the link and 3 show it.
     */
    public void updateSeeAllVisibility() {
        RecyclerView.Adapter adapter = getAdapter();
        if (seeAllEnabled && !DisplayUtils.isTablet() && adapter != null) {
            seeAll.setVisibility(adapter.getItemCount() < 3 ? GONE : VISIBLE);
        }
    }

    public RecyclerView.Adapter getAdapter() {
        return currentList.getAdapter();
    }

    public RecyclerView getCurrentList() {
        return currentList;
    }

    public ViewGroup getRoot() {
        return (ViewGroup)findViewById(ViewIds.list_root);
    }

    public TextView getSeeAll() {
        return seeAll;
    }

    public ViewGroup getStateParent() {
        return stateParent;
    }

    /**
     * Returns the declared layout height, which can be a negative MATCH_PARENT or WRAP_CONTENT
     * constant rather than pixels when no fixed height is set; a hidden toolbar title counts as 0.
     */
    public int getToolbarHeight() {
        if (toolbarTitle.getVisibility() == VISIBLE) {
            return toolbarTitle.getLayoutParams().height;
        }
        return 0;
    }

    public View getToolbarTitle() {
        return toolbarTitle;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerComponentCallbacks(trimMemoryCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterComponentCallbacks(trimMemoryCallback);
        super.onDetachedFromWindow();
    }

    /**
     * Passing the adapter already set skips the observer swap, but it still reruns
     * updateEmptyState and notifies the listener.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        final boolean same = getAdapter() == adapter;
        // The old observer is removed only if the old adapter has observers; any error from
        // unregistering is swallowed.
        if (!same && getAdapter() != null && getAdapter().hasObservers()) {
            try {
                getAdapter().unregisterAdapterDataObserver(adapterObserver);
            }
            catch (Throwable ignored) {}
        }

        if (!same) {
            currentList.setAdapter(adapter);
        }

        if (!same && adapter != null) {
            try {
                adapter.registerAdapterDataObserver(adapterObserver);
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        updateEmptyState();
        if (listener != null) {
            listener.onListUpdated();
        }
    }

    /**
     * Applies one visibility to every direct child of list_root.
     */
    protected void setCurrentListVisibility(int visibility) {
        ViewGroup root = getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            root.getChildAt(i).setVisibility(visibility);
        }
    }

    public void setEmptyHint(String hint) {
        emptyHint.setText(hint);
    }

    /**
     * Needs layout params to be present already, so call it only after the view has been added to
     * a parent or given params.
     */
    public void setHeight(int h) {
        height = h;
        getLayoutParams().height = height;
        requestLayout();
    }

    public void setHideWhenEmpty(boolean hideWhenEmpty) {
        this.hideWhenEmpty = hideWhenEmpty;
    }

    /**
     * Removes every child of list_root and puts v in its place; afterwards getAdapter reads v's
     * adapter, and the observer is attached only through a later setAdapter call.
     */
    public void setList(RecyclerView v) {
        ViewGroup p = getRoot();
        p.removeAllViews();
        p.addView(v);
        currentList = v;
    }

    public void setListener(ListUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * A null listener turns the link off and hides it; a non-null one shows it and passes the
     * seeAll view, marked pressed, to the listener.
     */
    public void setOnSeeAllClickListener(final OnClickListener clickListener) {
        seeAllEnabled = clickListener != null;
        seeAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    seeAll.setPressed(true);
                    clickListener.onClick(seeAll);
                }
            }
        });
        seeAll.setVisibility(clickListener == null ? GONE : VISIBLE);
    }

    public void setTitle(String t) {
        title.setText(t);
        // A null or empty title hides the whole toolbar title row.
        toolbarTitle.setVisibility(TextUtils.isEmpty(t) ? View.GONE : View.VISIBLE);
    }

    public void setToolbarTitleMarginLeft(int margin) {
        // The cast requires toolbarTitle's parent to supply MarginLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)toolbarTitle.getLayoutParams();
        params.leftMargin = margin;
        toolbarTitle.setLayoutParams(params);
    }

    /**
     * The resource version always shows the toolbar title row, whatever the text.
     */
    public void setTitle(int resId) {
        title.setText(resId);
        toolbarTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Called after each adapter refresh and after each setAdapter call.
     */
    public interface ListUpdateListener {
        void onListUpdated();
    }
}
