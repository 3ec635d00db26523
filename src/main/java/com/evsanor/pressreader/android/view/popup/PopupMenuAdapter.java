/*
 * Builds popup menu rows from PopupItem data. getView picks one of three routes by type: a freshly
 * inflated heading row, an empty spacer for a divider, or an inflated and possibly reused click
 * row. Click rows are bound by the item's ClickAction when present, otherwise through
 * ItemViewHolder. Their click handler, enabled state and content description are then set.
 * Everything is inflated through a context that carries the adapter's theme.
 */
package com.evsanor.pressreader.android.view.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

import java.util.List;

public class PopupMenuAdapter extends BaseAdapter {

    protected final Context themeContext;
    /**
     * May be null, in which case getCount reports zero rows.
     */
    protected List<? extends PopupItem> items;
    protected int defaultItemLayout = ResIdsMain.popup_item;
    protected int textItemLayout = ResIdsMain.popup_title_item;

    /**
     * Subclasses may replace the two layout fields in their own constructor before any getView
     * call.
     */
    public PopupMenuAdapter(Context c, List<PopupItem> items, int theme) {
        this.themeContext = new ContextThemeWrapper(c, theme);
        this.items = items;
    }

    public PopupMenuAdapter(Context c, List<PopupItem> items) {
        this(c, items, StyleIds.popup_menu_theme);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public PopupItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public void setItemLayouts(int defaultItemLayout, int textItemLayout) {
        this.defaultItemLayout = defaultItemLayout;
        this.textItemLayout = textItemLayout;
    }

    @SuppressLint("ResourceType")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Looking up the item before checking convertView means an out-of-range position throws
        // right away.
        final PopupItem item = items.get(position);
        if (convertView != null) {
            // Content description is reset on reuse; click rows set it again at the end.
            convertView.setContentDescription(null);
        }

        // Heading rows are inflated every time and never reuse convertView. A null title hides the
        // text, and the separator is hidden at position 0 so the first heading has no line above
        // it.
        if (item.type == PopupItem.TYPE_TITLE) {
            View view = LayoutInflater.from(themeContext).inflate(textItemLayout, parent, false);

            String title = item.title;
            TextView titleView = view.findViewById(ViewIds.title);
            if (titleView != null) {
                if (title == null) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setText(title);
                    titleView.setVisibility(View.VISIBLE);
                }
            }

            View s = view.findViewById(ViewIds.separator);
            if (s != null) {
                s.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
            }

            return view;
        } else if (item.type == PopupItem.TYPE_DIVIDER) {
            // Divider rows are a new empty LinearLayout, full width and 4 dp tall.
            LinearLayout divider = new LinearLayout(themeContext);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(4)));
            return divider;
        }

        // A per-item layout wins; TextPopupItem uses this to get its own text layout.
        int layoutRes = item.layoutRes != 0 ? item.layoutRes : defaultItemLayout;

        View view = convertView;
        // Each inflated view's id is set to its layout resource id, so a recycled view is reused
        // only when it came from the same layout. That setId call is why the ResourceType lint is
        // suppressed.
        if (convertView == null || view.getId() != layoutRes) {
            // Adds the item theme as an overlay on top of the adapter theme.
            Context inflatingContext = new ContextThemeWrapper(themeContext, StyleIds.popup_item_theme);
            view = LayoutInflater.from(inflatingContext).inflate(layoutRes, parent, false);
            view.setId(layoutRes);
        }

        if (item.backgroundRes > 0) {
            view.setBackgroundResource(item.backgroundRes);
        }

        view.setActivated(item.activated);

        // Text is shown only when non-empty, and a GONE view still gets the text set.
        if (this.items.get(position) instanceof TextPopupItem) {
            TextPopupItem tsuItem = (TextPopupItem) this.items.get(position);
            TextView textView = view.findViewById(ViewIds.text);
            if (textView != null) {
                textView.setVisibility(TextUtils.isEmpty(tsuItem.getText()) ? View.GONE : View.VISIBLE);
                textView.setText(tsuItem.getText());
            }
        }

        // A custom ClickAction replaces all of the default binding below.
        if (item.clickListener != null) {
            item.clickListener.onClick(view);
        } else {
            // A fresh holder on every call hides the subtitle and secondary views again, so the
            // steps below decide their visibility anew.
            ItemViewHolder vh = new ItemViewHolder(view);

            if (vh.iconView != null) {
                // The item's drawable takes priority over iconRes.
                if (item.getIcon() != null) {
                    vh.iconView.setImageDrawable(item.getIcon());
                } else {
                    vh.iconView.setImageResource(item.iconRes);
                }

                if (item.iconBitmap != null) {
                    vh.iconView.clearColorFilter();
                }

                if (item.tintIcon)
                {
                    // Clears any image tint list, so only the color filter below tints the icon.
                    vh.iconView.setImageTintList(null);
                }

                // Custom tint applies only to enabled items. A disabled item always gets the
                // disabled color, and an enabled one without a tint gets the enabled color.
                if (item.iconTint != 0 && item.isEnabled()) {
                    vh.iconView.setColorFilter(ContextCompat.getColor(themeContext, item.iconTint));
                } else {
                    vh.iconView.setColorFilter(ContextCompat.getColor(themeContext, item.isEnabled() ? ColorIds.popup_enabled : ColorIds.popup_disabled));
                }
            }

            if (vh.titleView != null) {
                vh.titleView.setText(item.title);
                vh.titleView.setTextColor(ContextCompat.getColor(themeContext, item.isEnabled() ? ColorIds.popup_enabled : ColorIds.popup_disabled));
            }

            if (vh.subtitleView != null) {
                vh.subtitleView.setText(item.subtitle);
                vh.subtitleView.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
            }

            if (vh.arrowView != null) {
                int defaultIconRes = item.getDefaultIconRes();
                vh.arrowView.setImageResource(defaultIconRes);
                // The secondary view is shown only when getDefaultIconRes is non-zero, and it
                // carries the sub-item listener when one is set.
                vh.secondaryView.setVisibility(defaultIconRes != 0 ? View.VISIBLE : View.GONE);
                if (item.subItemClickListener != null) {
                    vh.secondaryView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.subItemClickListener.onItemAction(v, item, position);
                        }
                    });
                }
            }
        }

        // Cleared first, so a reused view does not keep its earlier click listener.
        view.setOnClickListener(null);
        if (item.itemClickListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.itemClickListener.onItemAction(v, item, position);
                }
            });
        }

        // Set after itemClickListener, so when both are present this handler replaces the other.
        if (item.actionHandler != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.actionHandler.execute();
                }
            });
        }

        view.setEnabled(item.isEnabled());
        // May be null when the item has neither a title nor a resource title.
        view.setContentDescription(item.getTagName());
        return view;
    }

}
