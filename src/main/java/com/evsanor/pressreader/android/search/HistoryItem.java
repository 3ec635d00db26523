package com.evsanor.pressreader.android.search;

/**
 * One saved search text, as read back from the history table.
 */
public class HistoryItem {
    public HistoryItem() {

    }

    public HistoryItem(String text) {
        this.text = text;
    }

    public String text;
}
