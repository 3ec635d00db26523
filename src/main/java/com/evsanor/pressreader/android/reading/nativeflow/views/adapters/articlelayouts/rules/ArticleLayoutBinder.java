/*
 * Layout rule contract: report a type and a count, and bind a ListItem list with a boolean result.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules;

import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;

import java.util.List;

public interface ArticleLayoutBinder {
    int getType();

    int getCount();

    boolean bindItems(List<? extends ListItem> items);
}
