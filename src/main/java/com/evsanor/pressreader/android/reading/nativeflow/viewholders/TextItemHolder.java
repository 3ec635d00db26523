/*
 * Shows a TextItem's text in one TextView; ViewHolderFactory creates it for view type
 * Integer.MAX_VALUE - 1. The label is looked up once at construction and reused on every bindModel
 * call, so rebinding only replaces the text.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.TextItem;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import pdf.odyssey.PdfDocumentController;

public class TextItemHolder extends FlowItemHolder<TextItem> {

    private TextView label;

    private TextItemHolder(View parent) {
        super(parent);
        // text_item must contain item_text; otherwise findViewById returns null and bindModel
        // throws a NullPointerException.
        this.label = parent.findViewById(ViewIds.item_text);
    }

    public static TextItemHolder create(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated against parent for its layout params but left unattached for the caller to add.
        View view = inflater.inflate(ResIdsMain.text_item, parent, false);
        return new TextItemHolder(view);
    }

    @Override
    public void bindModel(Service service, TextItem item, FlowCallbacks callbacks, PdfDocumentController controller, PageSizer sizer, ArticleHtmlController.ViewMode mode) {
        // Only the text is set; service, callbacks, controller, sizer and mode are ignored.
        label.setText(item.getText());
    }

    @Override
    public void bind() {

    }
}
