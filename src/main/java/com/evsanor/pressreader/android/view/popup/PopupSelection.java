/*
 * Holds the article, issue and selected ids a popup action works on; subclasses supply execute,
 * which the adapter runs when the row is clicked.
 */
package com.evsanor.pressreader.android.view.popup;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue;

import java.util.Set;

public abstract class PopupSelection {
    private Article source;
    private Issue model;
    private Set<Integer> selectedIds;


    public PopupSelection(Article source, Issue model, Set<Integer> selectedIds) {
        this.source = source;
        this.model = model;
        this.selectedIds = selectedIds;
    }


    public Article getSource() {
        return source;
    }

    public Issue getModel() {
        return model;
    }

    public Set<Integer> getSelectedIds() {
        return this.selectedIds;
    }

    public void setSelectedIds(Set<Integer> selectedIds) {
        // Stored as given, not copied, so the caller's set is shared.
        this.selectedIds = selectedIds;
    }

    public abstract void execute();
}
