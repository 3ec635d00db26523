package com.evsanor.pressreader.android.view.dialog;

import android.app.Dialog;
import android.content.Context;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.di.AppContainer;

import g.b.c0;
import g.b.d0.b.a;
import g.b.e0.b;
import g.b.f_2;
import g.b.g_2;
import g.b.x;

/**
 * The dialog field holds only the most recently shown dialog, so an instance should wrap one
 * stream at a time.
 */
public class ProgressDialogObserver<U> implements g_2, c0<U, U> {
    private Context context;
    private final String loadingMessage;
    private Dialog progressDialog;

    /**
     * The message text is resolved once, here, from the given context.
     */
    public ProgressDialogObserver(Context context) {
        this.context = context;
        loadingMessage = context.getString(StringIds.loading);
    }

    public ProgressDialogObserver(Context context, int messageStringResId) {
        this.context = context;
        loadingMessage = context.getString(messageStringResId);
    }

    /**
     * Several hooks call this for the same run. Any failure, including a dialog never shown, is
     * printed and not rethrown, so dismissal cannot break the stream.
     */
    private void dismissDialog() {
        try {
            progressDialog.dismiss();
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    // Cancelling the dialog disposes the running subscription
    private void showDialogFor(b _disposable) {
        progressDialog = AppContainer.peekInstance().getCacheProvider()
                .showProgressDialog(context, loadingMessage, d -> _disposable.dispose());
    }

    private void dismissOnComplete() {
        dismissDialog();
    }

    private void dismissOnFinally() {
        dismissDialog();
    }

    private void dismissOnError(Throwable _error) {
        dismissDialog();
    }

    private void showDialogForSingle(b _disposable) {
        progressDialog = AppContainer.peekInstance().getCacheProvider()
                .showProgressDialog(context, loadingMessage, d -> _disposable.dispose());
    }

    private void dismissOnSuccess() {
        dismissDialog();
    }

    private void dismissOnNext(Object _U) {
        dismissDialog();
    }

    private void dismissOnSingleError(Throwable _error) {
        dismissDialog();
    }

    @Override
    public f_2 a(g.b.b _upstream) {
        return _upstream
                .z(a.a())
                .q(this::showDialogFor)
                .n(this::dismissOnComplete)
                .m(this::dismissOnFinally)
                .o(this::dismissOnError);
    }

    @Override
    public x<U> b(x<U> _upstream) {
        return _upstream
                .D(a.a())
                .r(this::showDialogForSingle)
                .p(this::dismissOnSuccess)
                .s(this::dismissOnNext)
                .q(this::dismissOnSingleError);
    }
}
