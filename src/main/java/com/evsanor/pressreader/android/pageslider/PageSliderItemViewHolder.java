/*
 * Holds one slider entry that shows a page spread's title. bind stores a PageSliderPageInfo and
 * tags the item view with this holder, which is how click handlers find it. On phones, updateScale
 * fades the title colour and scales a highlight view by how far the item's top is from a point
 * near the middle of the parent list. The selected entry keeps the selected colour instead.
 * updateSelection rechecks the selected flag against the current page and resets the title colour.
 */
package com.evsanor.pressreader.android.pageslider;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;

class PageSliderItemViewHolder extends RecyclerView.ViewHolder {

    public final TextView titleView;
    public final View rootView;
    public View highlight;
    public PageSliderPageInfo item;
    private final ViewGroup parent;
    private static final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    private static final int textColor = Color.parseColor("#262626");
    public static final int selectedColor = AppContainer.peekInstance().getAppContext().getResources().getColor(ColorIds.page_slider_selected);

    public PageSliderItemViewHolder(View itemView, ViewGroup parent) {
        super(itemView);
        this.rootView = itemView;
        this.parent = parent;
        highlight = itemView.findViewById(ViewIds.highlight);
        titleView = itemView.findViewById(DisplayUtils.isTablet() ? ViewIds.title_tablet : ViewIds.title_phone);
        titleView.setVisibility(View.VISIBLE);
        if (!DisplayUtils.isTablet()) {
            itemView.setBackgroundResource(Color.TRANSPARENT);
        }
    }

    public void bind(PageSliderPageInfo item) {
        this.item = item;
        titleView.setText(item.title);
        // Click listeners read this tag back to find the holder, so bind must run before the view
        // can be clicked.
        itemView.setTag(this);
    }

    public boolean isSelected() {
        return item.selected;
    }

    void updateScale() {
        if (!DisplayUtils.isTablet()) {
            // The reference point is half the parent's measured height minus 44dp. The parent must
            // be non-null here, which holds only for holders built with a parent.
            int listHalfHeight = (int) (parent.getMeasuredHeight() / 2f) - DisplayUtils.dpToPx(44);
            float itemHalfHeight = Math.abs(listHalfHeight - itemView.getTop());
            // fraction is 1 at the reference point and falls as the top moves away. For example, a
            // 1000px parent with a 400px reference point gives 1 - 300/600 = 0.5 for a top at
            // 100px.
            float fraction = 1 - itemHalfHeight / ((parent.getMeasuredHeight() - listHalfHeight) * 1f);
            Object evaluate;
            if (isSelected()) {
                evaluate = selectedColor;
            } else {
                evaluate = argbEvaluator.evaluate(fraction, textColor, Color.WHITE);
            }
            titleView.setTextColor((Integer) evaluate);
            highlight.setScaleX(fraction);
            highlight.setScaleY(fraction);
            // fraction goes below zero far from the reference point, and the highlight is then
            // hidden by zero alpha.
            highlight.setAlpha(fraction <= 0 ? 0f : 1f);
        }
    }

    public void updateSelection(Page currentPage) {
        item.updateSelected(currentPage);
        rootView.setSelected(item.selected);
        // This colour lasts until updateScale runs again, which onBindViewHolder does right after
        // this call.
        titleView.setTextColor(item.selected?selectedColor:Color.WHITE);
    }
}
