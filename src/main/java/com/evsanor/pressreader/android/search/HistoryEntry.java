package com.evsanor.pressreader.android.search;

/**
 * One saved search text, as read back from the history table.
 */
public class HistoryEntry {
    public HistoryEntry() {

    }

    public HistoryEntry(String text) {
        this.text = text;
    }

    public String text;
}
