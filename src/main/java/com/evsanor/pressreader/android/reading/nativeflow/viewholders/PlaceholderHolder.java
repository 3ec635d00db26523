/*
 * Holder for ViewHolderFactory's view type 6. create inflates placeholder_item without attaching
 * it, and neither bind hook changes the view, so it shows the layout as designed. FlowItemHolder
 * is used raw, so bindModel takes a plain ListItem.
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

public class PlaceholderHolder extends FlowItemHolder {

    /**
     * Private, so create is the only way to obtain one.
     */
    private PlaceholderHolder(View parent) {
        super(parent);
    }

    public static PlaceholderHolder create(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view is inflated against parent for its layout params but not attached; the caller
        // adds it.
        View view = inflater.inflate(ResIdsMain.placeholder_item, parent, false);
        return new PlaceholderHolder(view);
    }

    @Override
    public void bind() {

    }

    /**
     * Accepts any ListItem and leaves the inflated view unchanged.
     */
    @Override
    public void bindModel(Service service, ListItem item, FlowCallbacks callbacks, PdfDocumentController controller, PageSizer sizer, ArticleHtmlController.ViewMode mode) {

    }
}
