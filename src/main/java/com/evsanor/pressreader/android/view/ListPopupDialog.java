/*
 * Untitled dialog listing strings, each label tied to an integer id. With a String[] the ids are
 * the array positions; with a SparseArray they are its keys, and the labels follow its key order.
 * onCreate builds the adapter from labels, makes the dialog cancelable by an outside touch and
 * sizes the window to the widest row; setItems does the same for new entries. Once a listener is
 * set, a row click dismisses the dialog and passes the row's id to it.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import com.evsanor.pressreader.android.StyleIds;

public class ListPopupDialog extends AppCompatDialog {

    private ListView listView;
    private SparseArray<String> itemsById;
    private String[] labels;

    public ListPopupDialog(Context context, String[] items) {
        super(context, StyleIds.listPopupDialog);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        listView = new ListView(getContext());
        storeItems(items);
    }

    /**
     * Copies values in index order, which for a SparseArray is ascending key order, so row i maps
     * back to keyAt(i).
     */
    public ListPopupDialog(Context context, SparseArray<String> items) {
        super(context, StyleIds.listPopupDialog);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        listView = new ListView(getContext());
        this.itemsById = items;
        this.labels = new String[itemsById.size()];

        for (int i = 0; i < itemsById.size(); i++) {
            labels[i] = itemsById.valueAt(i);
        }
    }

    /**
     * Width is the widest measured row, and height wraps the content. Does nothing when the dialog
     * has no window.
     */
    private void sizeWindow(final ArrayAdapter<String> adapter) {
        if (getWindow() != null) {
            getWindow().setLayout(measureMaxWidth(getContext(), adapter), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Measures every row with unspecified constraints, reusing one row view as convertView, then
     * adds its left and right padding. An empty adapter gives 0; rows of 120, 200 and 150px give
     * 200.
     */
    public static int measureMaxWidth(Context context, Adapter adapter) {
        int maxWidth = 0;
        View measureView = null;
        FrameLayout measureParent = new FrameLayout(context);

        for (int i = 0; i < adapter.getCount(); i++) {
            measureView = adapter.getView(i, measureView, measureParent);
            measureView.measure(0, 0);
            int itemWidth = measureView.getMeasuredWidth() + measureView.getPaddingLeft() + measureView.getPaddingRight();
            if (itemWidth > maxWidth)
                maxWidth = itemWidth;
        }

        return maxWidth;
    }

    private void storeItems(String[] items) {
        // Rebuilds both lookups from scratch, so the ids become 0 to n−1, matching the positions.
        itemsById = new SparseArray<>(items.length);
        labels = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            itemsById.put(i, items[i]);
            labels[i] = items[i];
        }
    }

    private void onItemClicked(final AdapterView.OnItemClickListener listener, final AdapterView<?> parent, final View view, int iPosition, long id) {
        notifyItemClick(parent, view, iPosition, id, listener);
    }

    /**
     * Dismisses before calling the listener and replaces the adapter id with the key at the
     * clicked position. For a SparseArray {5: "a", 9: "b"}, clicking "b" reports id 9.
     */
    protected void notifyItemClick(final AdapterView<?> parent, final View view, int iPosition, long id, final AdapterView.OnItemClickListener listener) {
        dismiss();
        listener.onItemClick(parent, view, iPosition, itemsById.keyAt(iPosition));

    }

    /**
     * Can be called after the dialog is created to swap the rows; the new adapter and the new
     * width take effect at once, and ids reset to positions.
     */
    public void setItems(String[] entries) {
        storeItems(entries);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels);
        listView.setAdapter(adapter);
        sizeWindow(adapter);
    }

    /**
     * The listener is held in a lambda on the list view and called directly on each click, so it
     * must be non-null.
     */
    public void setItemClickListener(final AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(listener, parent, view, position, id));
    }

    /**
     * Places the dialog's top-left corner at the anchor's screen position by editing the window
     * attributes before show(); the TOP|LEFT gravity makes x and y count from that corner.
     */
    public void showAnchoredTo(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = location[0];
        params.y = location[1];
        show();
    }

    /**
     * Runs on first show and reads labels, which both constructors fill in beforehand.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels);

        listView.setAdapter(adapter);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(listView);

        sizeWindow(adapter);
    }

}
