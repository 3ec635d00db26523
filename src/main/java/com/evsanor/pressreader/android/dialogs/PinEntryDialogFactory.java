package com.evsanor.pressreader.android.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.c_2;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.di.AppContainer;

public class PinEntryDialogFactory {

    /**
     * Builds a dialog with a text field. OK hands the typed text to callback, and Cancel never
     * calls it.
     */
    public static c_2 createDialog(Context ctx, final g.b.f0.f_2<String> callback) {
        c_2.a builder = new c_2.a(ctx, StyleIds.dialogTheme);

        builder.w(AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.inputDialogTitle));

        builder.x(ResIdsMain.inputDialog);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // The layout is inflated here too, so the EditText can be captured for the OK handler.
        View rootView = inflater.inflate(ResIdsMain.inputDialog, null,false);
        builder.y(rootView);
        final EditText input = rootView.findViewById(ViewIds.inputText);
        // Add action buttons
        builder.r(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is dismissed before the callback runs, so it closes even if
                        // the callback throws. Exceptions are only printed.
                        dialog.dismiss();
                        try {
                            // The text is not validated; whatever was typed, including nothing,
                            // goes to the callback.
                            callback.accept(input.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        builder.k(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder.z();
    }
}
