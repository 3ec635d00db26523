/*
 * Builds a single-choice ListView of settings sections, titled from the section codes held by
 * SettingsHostFragment, and reports the tapped section's code to a listener. newInstance stores
 * the starting position and the listener. onCreateView wires the click handler and adapter, then
 * simulates a click on the starting position, so the listener hears the initial selection as soon
 * as the view is created. The item count, the titles and the initial selection are protected hooks
 * that a subclass can override.
 */
package com.evsanor.pressreader.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.article.SettingsHostFragment;

public class ModeListFragment extends Fragment {

    /**
     * Zero-based list position clicked when the view is built; newInstance sets it from the mode.
     */
    private int selectedPosition = 0;
    private OnItemSelectedListener listener;

    /**
     * Example: mode 3 selects list position 2. The position and listener are kept only in fields.
     */
    public static ModeListFragment newInstance(int mode, OnItemSelectedListener listener) {
        ModeListFragment fragment = new ModeListFragment();
        // modes are numbered from 1, list positions from 0
        fragment.selectedPosition = mode - 1;
        fragment.setListener(listener);
        return fragment;
    }

    protected int getItemCount() {
        // The count follows the length of the shared section array, so every list position indexes
        // straight into it.
        return SettingsHostFragment.Companion.getSections().length;
    }

    protected void selectInitialItem(ListView listView) {
        // This goes through the click listener, so the listener receives the section code at this
        // position, not the position itself.
        listView.performItemClick(listView, selectedPosition, 0);
    }

    protected void bindItemText(int position, TextView titleView) {
        // The title is chosen by the section code stored at this position, not by the position.
        // Example: if the sections are {1, 3}, position 1 shows settings_app. Codes outside 1 to 6
        // keep the inflated layout's own text.
        switch (SettingsHostFragment.Companion.getSections()[position]) {
            case 1:
                titleView.setText(StringIds.settings_reading);
                break;
            case 2:
                titleView.setText(StringIds.settings_print);
                break;
            case 3:
                titleView.setText(StringIds.settings_app);
                break;
            case 4:
                titleView.setText(StringIds.settings_share);
                break;
            case 5:
                titleView.setText(StringIds.settings_account);
                break;
            case 6:
                // A literal title, not a string resource.
                titleView.setText("DEBUG MODE");
                break;
        }
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // Single choice keeps the clicked row checked, which marks the current section.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // Translates the list position back to its section code. With no listener,
                    // clicks are ignored, including the initial simulated one.
                    listener.onItemSelected(SettingsHostFragment.Companion.getSections()[position]);
                }
            }
        });

        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh row is inflated on every call and convertView is ignored, so no title
                // carries over from a reused row.
                View itemView = View.inflate(getActivity(), ResIdsMain.settings_mode_item, null);
                TextView titleView = itemView.findViewById(ViewIds.title);
                bindItemText(position, titleView);
                return itemView;
            }
        });

        // This runs after the click listener is registered, so the simulated click reaches it.
        selectInitialItem(listView);

        return listView;
    }

    /**
     * Receives the section code, the same value that newInstance takes as mode.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int mode);
    }
}
