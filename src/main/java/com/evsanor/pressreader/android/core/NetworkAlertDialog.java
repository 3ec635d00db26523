/*
 * Checks connectivity and, when offline, shows a dialog offering retry or cancel. Retry runs
 * execute again, so the dialog can reappear until the network returns or the user cancels. All
 * three dialog callbacks share one MutableRef flag per dialog, so only the first of them to fire
 * acts.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.di.AppContainer;

public class NetworkAlertDialog extends BaseTask {

    public NetworkAlertDialog(Context context) {
        super(context);
    }

    /**
     * Runs when the dialog is cancelled without a button; the shared flag stops a later callback
     * from reporting cancellation again.
     */
    private void onCancelClick(MutableRef<Boolean> isClicked, DialogInterface dialog) {
        if (isClicked.value)
            return;
        isClicked.value = true;
        dialog.dismiss();
        notifyCancelled();
    }

    /**
     * Dismisses the dialog and runs execute again, which either shows a fresh alert or calls
     * notifyConnected.
     */
    private void onRetryClick(MutableRef<Boolean> isClicked, DialogInterface dialog, int which) {
        if (isClicked.value)
            return;
        isClicked.value = true;
        dialog.dismiss();
        execute();
    }

    private void onCancelButtonClick(MutableRef<Boolean> isClicked, DialogInterface dialog, int which) {
        if (isClicked.value)
            return;
        isClicked.value = true;
        dialog.dismiss();
        notifyCancelled();
    }

    @Override
    public void execute() {
        boolean isNetworkConnected = NetworkMonitor.isNetworkConnected();
        if (!isNetworkConnected) {
            showNetworkAlert();
        } else {
            notifyConnected();
        }
    }

    public void showNetworkAlert() {

        // Re-checks connectivity, so a direct caller gets no dialog while connected.
        if (NetworkMonitor.isNetworkConnected())
            return;

        MutableRef<Boolean> isClicked = new MutableRef<>(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A non-null tag replaces the default no-internet message.
        builder.setMessage(tag != null ? tag : context.getString(R.string.no_internet))
                .setCancelable(true)
                .setOnCancelListener(dialog -> onCancelClick(isClicked, dialog))
                .setPositiveButton(context.getString(R.string.retry), (dialog, which) -> this.onRetryClick(isClicked, dialog, which))
                .setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> this.onCancelButtonClick(isClicked, dialog, which))
                .show();

        // finishListener is notified as soon as the dialog is shown, not when the user answers it.
        if (finishListener != null)
            finishListener.onFinish();
    }
}
