/*
 * Builds and shows an AlertDialog whose body is a vertical RecyclerView over a given adapter, with
 * a Close button that dismisses it. The setters return the builder for chaining. createDialog must
 * come last, since it reads the adapter while building the view and keeps the shown dialog so
 * dismiss can close it later.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.StringIds;

public class DialogBuilder {

    protected final AlertDialog.Builder alertBuilder;
    protected final Context context;
    private AlertDialog dialog;
    protected RecyclerView.Adapter adapter;

    public DialogBuilder(Context context) {
        this.context = context;
        alertBuilder = new AlertDialog.Builder(context);
    }

    /**
     * Uses whatever adapter withAdapter stored; if none was set the list has no adapter.
     */
    protected RecyclerView createRecyclerView() {
        RecyclerView rv = new RecyclerView(context);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(adapter);
        return rv;
    }

    public void dismiss() {
        // Does nothing if createDialog has not run yet.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Subclasses override this to wrap or replace the plain list.
     */
    protected View createContentView() {
        return createRecyclerView();
    }

    public DialogBuilder withAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public DialogBuilder withTitle(int resId) {
        alertBuilder.setTitle(resId);
        return this;
    }

    public DialogBuilder withMessage(String message) {
        alertBuilder.setMessage(message);
        return this;
    }

    public AlertDialog createDialog() {
        alertBuilder.setPositiveButton(StringIds.close, (dialog, which) -> dialog.dismiss());
        alertBuilder.setView(createContentView());
        dialog = alertBuilder.show();
        return dialog;
    }
}
