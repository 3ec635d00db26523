/*
 * Wraps a Completable or Single so that a cancelable progress dialog is shown while it runs. On
 * subscribe, the dialog is opened through the app container's cache provider, using a message
 * resolved once at construction. Success, completion, error and finally callbacks all lead to
 * dismissDialog, so the dialog closes however the stream ends, including disposal.
 */
package com.evsanor.pressreader.android.view.dialog;

import android.app.Dialog;
import android.content.Context;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.Single;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class ProgressDialogObserver<U> implements CompletableTransformer, SingleTransformer<U, U> {
    private Context context;
    private final String loadingMessage;
    /**
     * Null until the first subscription. It holds only the latest dialog shown, so one instance
     * wrapping two overlapping streams dismisses just the newer dialog.
     */
    private Dialog progressDialog;

    public ProgressDialogObserver(Context context) {
        this.context = context;
        loadingMessage = context.getString(StringIds.loading);
    }

    public ProgressDialogObserver(Context context, int messageStringResId) {
        this.context = context;
        loadingMessage = context.getString(messageStringResId);
    }

    private void dismissDialog() {
        // Dismissal can run more than once per stream, e.g. on completion and again in doFinally;
        // anything dismiss throws is printed and swallowed so it never reaches the stream.
        try {
            progressDialog.dismiss();
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    // Cancelling the dialog disposes the running subscription
    private void showDialogFor(Disposable _disposable) {
        progressDialog = AppContainer.peekInstance().getCacheProvider()
                .showCancelableProgressDialog(context, loadingMessage, d -> _disposable.dispose());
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

    private void showDialogForSingle(Disposable _disposable) {
        progressDialog = AppContainer.peekInstance().getCacheProvider()
                .showCancelableProgressDialog(context, loadingMessage, d -> _disposable.dispose());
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
    public CompletableSource apply(Completable _upstream) {
        return _upstream
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showDialogFor)
                .doOnComplete(this::dismissOnComplete)
                .doFinally(this::dismissOnFinally)
                .doOnError(this::dismissOnError);
    }

    @Override
    public Single<U> apply(Single<U> _upstream) {
        return _upstream
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showDialogForSingle)
                .doFinally(this::dismissOnSuccess)
                .doOnSuccess(this::dismissOnNext)
                .doOnError(this::dismissOnSingleError);
    }
}
