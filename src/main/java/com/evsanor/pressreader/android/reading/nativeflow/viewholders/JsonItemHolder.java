/*
 * Shows a title row for each bound JsonItem, filled with the item's raw string. The create method
 * inflates the row layout, and the constructor looks up the text view once so later binds reuse
 * it.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.JsonItem;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import pdf.odyssey.PdfDocumentController;

/**
 * Flow row that shows a JsonItem's getJson() string as a title.
 */
public class JsonItemHolder extends FlowItemHolder<JsonItem> {

    private TextView titleView;

    public static JsonItemHolder create(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent is passed
        // only so the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.title_item, parent, false);
        return new JsonItemHolder(view);
    }

    private JsonItemHolder(View itemView) {
        super(itemView);
        // The title_item layout must contain a view with this id, or setText in bindModel fails on
        // null.
        this.titleView = itemView.findViewById(ViewIds.title);
    }

    /**
     * Nothing happens here because every shown value is set in bindModel.
     */
    @Override
    public void bind() {
    }

    /**
     * Only the item is read. The service, callbacks, controller, sizer and view mode are ignored.
     */
    @Override
    public void bindModel(Service service, JsonItem item, FlowCallbacks callbacks, PdfDocumentController pdfDocumentController, PageSizer pageSizer, ArticleHtmlController.ViewMode preferredViewMode) {
        // The string is shown as-is, without parsing.
        this.titleView.setText(item.getJson());
    }
}
