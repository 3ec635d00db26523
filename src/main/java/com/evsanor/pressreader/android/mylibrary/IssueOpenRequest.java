/*
 * The request runs in three phases. Setters and applyOptions fill plain fields. start() waits out
 * a running deep-link handler, then pushes those fields into the injected IssueOrderHelper,
 * registers navigation listeners, sets onIssueResult as its dismiss callback, and calls
 * startPurchase or startOrder. When the order reports back, onIssueResult and openIssue decide
 * whether openWithPreview must wait for a download. openWithPreview shares pendingIssue, callback,
 * statusSubscription and progressDialog with handleStatus, and dispose() tears them down.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.IssueOrderHelper;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.NotificationHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.events.PageLoadRequest;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.deeplinking.DeepLinkHandler;
import com.evsanor.pressreader.android.iap.IapData;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

import dagger.Lazy;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

/**
 * Collects the options for opening one issue, through the setters or applyOptions, then start()
 * configures the shared IssueOrderHelper and starts the order. If the issue is not downloaded yet,
 * it waits for page-load status before calling the dismiss callback.
 */
public final class IssueOpenRequest {

    private final BaseActivity activity;
    private final ScreenNavigator navigator;
    private final Lazy<NotificationHelper> notificationHelper;
    private final Lazy<MyLibraryEvents> myLibraryEvents;
    private final IssueOrderHelper loaderProvider;
    /**
     * Null until start() copies loaderProvider into it; onIssueResult and openIssue read its order
     * state.
     */
    private IssueOrderHelper loader;
    private NewspaperInfo paper2;
    private String cid;
    private Service service;
    private Purchase purchase;
    private Date issueDate;
    private boolean locked;
    private boolean interactive2;
    private boolean offline2;
    private boolean autoDownload;
    private boolean fullscreen2;
    private boolean cached2;
    private boolean preview2;
    private boolean landscape2;
    private boolean inApp2;
    /**
     * The caller's dismiss callback. openWithPreview copies it into callback when it has to wait.
     */
    private IssueOrderHelper.DismissCallback listener;

    public IssueOpenRequest(BaseActivity activity, IssueOrderHelper loaderProvider, ScreenNavigator navigator, Lazy<NotificationHelper> notificationHelper, Lazy<MyLibraryEvents> myLibraryEvents) {
        this.activity = activity;
        this.loaderProvider = loaderProvider;
        this.navigator = navigator;
        this.notificationHelper = notificationHelper;
        this.myLibraryEvents = myLibraryEvents;
    }

    /**
     * The order state being waited for; handleStatus compares incoming events against its code and
     * date.
     */
    private IssueOrderHelper.OrderState pendingIssue;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set only when openWithPreview starts a wait. dispose nulls it so a late match cannot call
     * back.
     */
    private IssueOrderHelper.DismissCallback callback;
    private ProgressDialog progressDialog;
    /**
     * Non-null only while waiting for page-load status.
     */
    private Disposable statusSubscription;

    /**
     * Any failure thrown by dismiss is ignored.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Throwable ignored) {

            }
        }
    }

    private Router getRouter() {
        return ScreenNavigator.findRouter(activity);
    }

    private void openIssue(boolean success) {
        boolean fullScreen = fullscreen2;
        // On mobile data, the library item decides. If it allows mobile data, reading and
        // favorites listeners are notified and fullscreen is kept. If not, fullScreen becomes
        // false, so openWithPreview skips the download wait and calls back at once.
        if (NetworkMonitor.shouldUseMobileData()) {
            MyLibraryItem item = myLibraryEvents.get().findByCidAndDate(cid, issueDate);
            if (item != null) {
                if (item.isMobileAllowed()) {
                    item.notifyReadingChanged();
                    item.notifyFavoritesChanged();
                } else {
                    fullScreen = false;
                    item.notifyReadingChanged();
                }
            }
        }
        openWithPreview(activity, listener, success, fullScreen, loader.getOrderState());
    }

    private void onIssueResult(boolean success) {
        // Success goes through runOrShowDialog with the library item for cid and date. Failure
        // reaches the callback directly with false, because openWithPreview waits only on success.
        if (success) {
            activity.runOrShowDialog(() -> openIssue(success),
                    myLibraryEvents.get().findByCidAndDate(cid, issueDate));
        } else {
            openWithPreview(activity, listener, success, fullscreen2, loader.getOrderState());
        }
    }

    /**
     * Cancel listener of the progress dialog. Ending the wait means handleStatus never calls this
     * request's callback.
     */
    private void cancelPending(DialogInterface dialogInterface) {
        if (statusSubscription != null)
            statusSubscription.dispose();
    }

    private void onStatusEvent(PageLoadRequest event) {
        handleStatus(event);
    }

    private void onLoadError(IssueOrderHelper.DismissCallback callback, BaseActivity activity, boolean success, Throwable throwable) {
        // On a status-stream error, the callback still gets the original success value unless the
        // activity is finishing.
        dismissProgress();
        throwable.printStackTrace();
        if (callback != null) {
            if (!activity.isFinishing()) {
                callback.onDismissed(success);
            }
        }
    }

    private synchronized void handleStatus(PageLoadRequest pageLoadEvent) {
        // Events are ignored until the publication is ready and the pending order state has both a
        // code and a date.
        if (!pageLoadEvent.publication.isReady() ||
                pendingIssue == null ||
                TextUtils.isEmpty(pendingIssue.getIssueCode()) ||
                pendingIssue.getIssueDate() == null ||
                pendingIssue.getIssueDate().date == null) {
            return;
        }
        // only react to the issue this request is waiting for
        if (pendingIssue.getIssueCode().equals(pageLoadEvent.publication.getCid()) && pageLoadEvent.publication.getIssueDate().equals(pendingIssue.getIssueDate().date)) {
            // Passes true, which matches the success that started the wait. For pending code "A"
            // and date D, only an event with cid "A" and date D reaches this point.
            if (callback != null) {
                callback.onDismissed(true);
                dismissProgress();
            }
            // Dropped after the first match, so later status events do nothing.
            if (statusSubscription != null) {
                statusSubscription.dispose();
                statusSubscription = null;
            }
        }
    }

    private void openWithPreview(BaseActivity activity, IssueOrderHelper.DismissCallback callback,
                                 boolean success, boolean hasPreview, IssueOrderHelper.OrderState orderState) {
        // Waits only when hasPreview and success both hold and the library item exists but is not
        // downloaded. Every other case falls through to the direct callback below.
        if (hasPreview && success) {
            MyLibraryItem issue = myLibraryEvents.get().findByCidAndDate(orderState.getIssueCode(),
                    orderState.getIssueDate() != null ? orderState.getIssueDate().date : null);
            if (issue != null && !issue.isDownloaded()) {
                // Stored and subscribed first: the download may finish at any moment, and the bus
                // does not replay its status events.
                this.callback = callback;
                this.pendingIssue = orderState;
                statusSubscription = PageLoadRequest.loadAll()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onStatusEvent, t -> onLoadError(callback, activity, success, t));
                if (!issue.isDownloaded()) {
                    // If a download is already running, no dialog is shown, but the wait still
                    // stays active.
                    if (!issue.isDownloading()) {
                        progressDialog = notificationHelper.get().showCancelableProgressDialog(activity,
                                activity.getText(StringIds.openingIssue), this::cancelPending);
                        progressDialog.show();
                    }
                    return;
                }
                // Finished before the wait subscribed: no wait, no dialog.
                statusSubscription.dispose();
                statusSubscription = null;
            }
        }

        // With no listener set, the order ends silently.
        if (callback != null) {
            callback.onDismissed(success);
        }
    }

    public IssueOpenRequest setListener(IssueOrderHelper.DismissCallback listener) {
        this.listener = listener;
        return this;
    }

    public IssueOpenRequest setService(Service service) {
        this.service = service;
        return this;
    }

    public IssueOpenRequest setInteractive(boolean interactive2) {
        this.interactive2 = interactive2;
        return this;
    }

    public IssueOpenRequest setFullscreen(boolean fullscreen2) {
        this.fullscreen2 = fullscreen2;
        return this;
    }

    /**
     * Overwrites the values from earlier setFullscreen, setInteractive, setReadOnly or setPreview
     * calls, so the order of calls decides which value wins.
     */
    public IssueOpenRequest applyOptions(Builder builder) {
        paper2 = builder.paper;
        fullscreen2 = builder.fullscreen;
        cached2 = builder.cached;
        preview2 = builder.preview;
        locked = builder.locked;
        interactive2 = builder.interactive;
        offline2 = builder.offline;
        landscape2 = builder.landscape;
        inApp2 = builder.inApp;
        return this;
    }

    public void dispose() {
        if (statusSubscription != null) {
            statusSubscription.dispose();
        }

        // Nulled so a status event that arrives after disposal cannot reach the caller.
        callback = null;

        if (loader != null) {
            loader.dispose();
        }

        if (disposables != null) {
            // dispose, unlike clear, leaves the container unusable, so anything added later is
            // disposed at once.
            disposables.dispose();
        }

        dismissProgress();
    }

    /**
     * While the deep-link handler runs, this shows a progress dialog and polls on a background
     * scheduler. It then calls start() again, which repeats the wait if the handler is still
     * running or dismisses that dialog.
     */
    public void start() {
        // Checked on each entry, including the retries started by the background wait.
        if (DeepLinkHandler.accessIsRunning) {
            progressDialog = notificationHelper.get().showProgressDialog(activity,
                    activity.getText(StringIds.pleaseWait));
            progressDialog.show();
            // wait in the background until the deep link handler is done, then retry
            disposables.add(Completable.fromAction(() -> {
                while (DeepLinkHandler.accessIsRunning) {
                    try {
                        // Polls four times a second; an interrupt ends the wait.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag. Returning still completes the Completable,
                        // so start() runs again and re-checks the handler.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            })
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::start));
            return;
        } else if (progressDialog != null)
            progressDialog.dismiss();

        // The injected helper is reused, so each start() reconfigures the same instance.
        loader = loaderProvider;
        // Fields are passed to setters whose names differ from theirs. For example, preview2 goes
        // to setProcessed and fullscreen2 to withForceRefresh.
        loader.withIssueDate(cid, issueDate, service);
        loader.setProcessed(preview2);
        loader.withForceRefresh(fullscreen2);
        loader.withLongIssue(cached2);
        loader.setNewspaperInfo(paper2);
        loader.setBuyable(interactive2);
        loader.setShowSingleIssueAsLatest(locked);
        loader.setPremiumFlag(offline2);
        loader.setSingleIssueFlag(landscape2);
        loader.setProcessAfterSignIn(inApp2);

        if (purchase != null) {
            // Uses only the first product of the purchase, together with its token.
            loader.withPaymentService(new IapData(purchase.getProducts().get(0), purchase.getPurchaseToken()));
        }

        // Success opens the returned issues from the activity. A deferred order opens the trial
        // screen on the activity's router.
        loader.withListener(new IssueOrderHelper.OrderListener() {
            @Override
            public void onOrderSucceeded(GetIssuesResponse getIssuesResponse) {
                navigator.openIssuesFromContext(activity, getIssuesResponse);
            }

            @Override
            public void onOrderDeferred(GetIssuesResponse getIssuesResponse) {
                navigator.openResponseTrial(getRouter(), getIssuesResponse, false);
            }
        });
        loader.withDismissCallback(this::onIssueResult);

        // autoDownload starts a purchase only when no Purchase was supplied. With a Purchase set,
        // startOrder runs with the payment data attached above.
        if (autoDownload && purchase == null) {
            loader.startPurchase();
        } else {
            loader.startOrder();
        }
    }

    public IssueOpenRequest setCid(String cid) {
        this.cid = cid;
        return this;
    }

    public IssueOpenRequest setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
        return this;
    }

    public IssueOpenRequest setDate(Date issueDate) {
        this.issueDate = issueDate;
        return this;
    }

    public IssueOpenRequest setReadOnly(boolean readOnly) {
        this.locked = readOnly;
        return this;
    }

    public IssueOpenRequest setPurchase(Purchase purchase) {
        this.purchase = purchase;
        return this;
    }

    public IssueOpenRequest setPreview(boolean preview2) {
        this.preview2 = preview2;
        return this;
    }

    /**
     * applyOptions reads these public fields directly. The constructor sets every flag except
     * autoDownload, which starts false as a Java default.
     */
    public final static class Builder {

        public boolean fullscreen;
        public boolean cached;
        public boolean preview;
        public boolean locked;
        public boolean offline;
        public boolean landscape;
        public boolean interactive;
        public boolean inApp;
        public boolean autoDownload;

        public NewspaperInfo paper;

        public Builder(NewspaperInfo paper) {
            fullscreen = false;
            cached = false;
            preview = false;
            locked = false;
            offline = false;
            landscape = false;
            interactive = false;
            inApp = false;
            this.paper = paper;
        }

        public Builder setOffline(boolean offline) {
            this.offline = offline;
            return this;
        }

        public Builder setLandscape(boolean landscape) {
            this.landscape = landscape;
            return this;
        }

        public Builder setLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder setPreview(boolean preview) {
            this.preview = preview;
            return this;
        }

        public Builder setInteractive(boolean interactive) {
            this.interactive = interactive;
            return this;
        }

        public Builder setCached(boolean cached) {
            this.cached = cached;
            return this;
        }

        public Builder setInApp(boolean inApp) {
            this.inApp = inApp;
            return this;
        }

        public Builder setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }

        public Builder setAutoDownload(boolean autoDownload) {
            this.autoDownload = autoDownload;
            return this;
        }
    }

}
