/*
 * Base for search list adapters that also supply a filter; refresh does nothing here.
 */
package com.evsanor.pressreader.android.search;

import android.widget.BaseAdapter;
import android.widget.Filterable;

public abstract class SearchAdapter extends BaseAdapter implements Filterable {
    public void refresh() {

    }

}
