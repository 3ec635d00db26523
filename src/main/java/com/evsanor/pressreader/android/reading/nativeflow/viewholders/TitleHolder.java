/*
 * Holds a single title text view for flow items in three sizes, which differ only in the layout
 * they inflate. Each size looks up the same ViewIds.flow_title view, so each of the three layouts
 * must contain it. bindModel and bind are empty, so titleView is public and nothing in this class
 * writes its text.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import pdf.odyssey.PdfDocumentController;

/**
 * Extends the raw FlowItemHolder type, so bindModel takes a plain ListItem.
 */
public class TitleHolder extends FlowItemHolder {

    public TextView titleView;

    public TitleHolder(View itemView) {
        super(itemView);

        titleView = itemView.findViewById(ViewIds.flow_title);
    }

    public static TitleHolder createSmall(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.cv_article_title_small, parent, false);
        return new TitleHolder(view);
    }

    public static TitleHolder createMedium(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.cv_article_title_medium, parent, false);
        return new TitleHolder(view);
    }

    public static TitleHolder createLarge(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.cv_article_title_large, parent, false);
        return new TitleHolder(view);
    }

    @Override
    public void bindModel(Service service, ListItem item, FlowCallbacks callbacks, PdfDocumentController controller, PageSizer pageSizer, ArticleHtmlController.ViewMode viewMode) {

    }

    @Override
    public void bind() {

    }
}
