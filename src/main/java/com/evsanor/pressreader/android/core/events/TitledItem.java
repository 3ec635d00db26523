/*
 * Immutable holder for one title string exposed by getTitle.
 */
package com.evsanor.pressreader.android.core.events;

public class TitledItem {

    private final String title;

    public TitledItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }


}
