/*
 * Shows a themed AlertDialog with one text field and passes the entered text to the caller's
 * Consumer when OK is pressed; Cancel closes it without calling back.
 */
package com.evsanor.pressreader.android.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.functions.Consumer;

public class PinEntryDialogFactory {

    public static AlertDialog show(Context ctx, final Consumer<String> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, StyleIds.dialogTheme);

        // The title string is read through the app container's application context rather than
        // through ctx.
        builder.setTitle(AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.inputDialogTitle));

        builder.setView(ResIdsMain.inputDialog);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View rootView = inflater.inflate(ResIdsMain.inputDialog, null,false);
        builder.setView(rootView);
        // The field is looked up once here and read only when OK is clicked.
        final EditText input = rootView.findViewById(ViewIds.inputText);
        // Add action buttons
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissed before the callback runs, so the dialog closes even if the
                        // callback throws; any exception is printed and not rethrown.
                        dialog.dismiss();
                        try {
                            callback.accept(input.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Uses cancel rather than dismiss, and never reaches the callback.
                        dialog.cancel();
                    }
                });

        // show builds and displays the dialog and returns it, so the caller can dismiss it later.
        return builder.show();
    }
}
