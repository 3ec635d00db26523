/*
 * Holder for ViewHolderFactory's view type 5. create inflates blank_item with the parent's context
 * and hands the unattached view to FlowItemHolder.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import pdf.odyssey.PdfDocumentController;

/**
 * Raw FlowItemHolder, so bindModel takes a plain ListItem. The holder shows blank_item exactly as
 * inflated and binds nothing.
 */
public class BlankHolder extends FlowItemHolder {

    /**
     * Public, unlike the constructors of PlaceholderHolder and TextItemHolder, so a caller can
     * also wrap a view it inflated itself.
     */
    public BlankHolder(View parent) {
        super(parent);
    }

    public static BlankHolder create(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing parent with attachToRoot false applies the layout's own LayoutParams without
        // adding the view; the caller attaches it.
        View view = inflater.inflate(ResIdsMain.blank_item, parent, false);
        return new BlankHolder(view);
    }

    @Override
    public void bindModel(Service service, ListItem item, FlowCallbacks callbacks, PdfDocumentController controller, PageSizer sizer, ArticleHtmlController.ViewMode mode) {

    }

    @Override
    public void bind() {

    }
}
