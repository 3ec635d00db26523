/*
 * Shows a list of ActionMenuItem rows, with a header layout or an action layout per item. Both the
 * view type and the inflated layout come from the item's type, so a recycled view always has the
 * widgets its row needs. Each bind sets the title, and for action rows also the icon, the value,
 * the selection and a fresh click listener. A click hands the row's view, its item and its
 * position to the item's Action, if it has one.
 */
package com.evsanor.pressreader.android.view.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

import java.util.List;

/**
 * Rows of an ActionListPopup. A click on an action row runs the item's action with the row, the
 * item and its position; headers take no clicks.
 */
public class ActionMenuAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Kept as given, not copied; getView reads the items' current state each time a row is bound.
     */
    private final List<ActionMenuItem> items;

    public ActionMenuAdapter(Context context, List<ActionMenuItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ActionMenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Matches getLayout: headers are type 1, so the list hands getView only header views to
        // recycle for headers.
        return getItem(position).getType() == ActionMenuItem.TYPE_HEADER ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).getType() != ActionMenuItem.TYPE_HEADER;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ActionMenuItem item = getItem(position);
        View view = convertView != null ? convertView : inflater.inflate(item.getLayout(), parent, false);

        ((TextView) view.findViewById(R.id.action_menu_title)).setText(item.getTitle());
        if (item.getType() == ActionMenuItem.TYPE_HEADER) {
            return view;
        }
        // Headers return above, so only the action layout is expected to hold the icon and value
        // views.
        ImageView icon = view.findViewById(R.id.action_menu_icon);
        if (item.getIconRes() != 0) {
            icon.setImageResource(item.getIconRes());
            icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so titles line up whether or not a row has an
            // icon.
            icon.setVisibility(View.INVISIBLE);
        }
        TextView value = view.findViewById(R.id.action_menu_value);
        value.setText(item.getValue());
        value.setVisibility(item.getValue() != null ? View.VISIBLE : View.GONE);
        view.setSelected(item.isSelected());
        // Set on each bind because a recycled view would otherwise still run the previous row's
        // item and position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getAction() != null) {
                    item.getAction().onAction(v, item, position);
                }
            }
        });
        return view;
    }
}
