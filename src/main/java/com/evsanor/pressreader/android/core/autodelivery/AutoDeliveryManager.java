/*
 * Keeps a local SQLite copy of every service's auto-delivery subscriptions in step with the server
 * and broadcasts the list through a BehaviorSubject of Resource values. A refresh first posts a
 * loading state and snapshots the stored rows. It then fetches each service's subscriptions,
 * replaces that service's rows, reloads the table, updates the user's auto-delivery setting from
 * the before and after lists, and posts a Success. deleteAndRefresh follows the same
 * reload-and-publish path on the AsyncTask pool after removing or creating an order. Emissions are
 * posted to the main handler, so subscribers receive them on the main thread.
 */
package com.evsanor.pressreader.android.core.autodelivery;

import android.database.Cursor;
import android.os.AsyncTask;

import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.core.ResourceUtilsKt;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.autodelivery.model.AutoDeliverySubscription;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.exception.ResponseException;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;

public class AutoDeliveryManager {

    /**
     * These collaborators are taken from AppContainer once, when the class is first loaded, so the
     * container must be ready before any static member here is touched.
     */
    private static SubscriptionDao subscriptionDao = new SubscriptionDao(AppContainer.peekInstance().getConfigHolder());
    private static AutoDeliveryRequests requests = new AutoDeliveryRequests();
    private static ServiceRepository serviceRegistry = AppContainer.peekInstance().getAccount();
    private static AppSettings userState = AppContainer.peekInstance().getUserProvider();
    /**
     * Starting with Resource.Empty means getValue() is non-null from the first read, which
     * refreshIfStale and publishCurrent rely on.
     */
    public static BehaviorSubject<Resource<List<AutoDeliverySubscription>>> subscriptionSubject = BehaviorSubject.createDefault(new Resource.Empty<>());

    /**
     * Package-level hook that only re-emits the current value in its loading state; it does not
     * reload anything.
     */
    static void notifyChanged() {
        publishCurrent();
    }

    /**
     * Deletes on the server first and only then drops the local row, so a failed request leaves
     * the local copy untouched and returns false. With parentOnly the follow-up refresh blocks the
     * calling thread until the whole sync ends, so this must not run on the main thread.
     */
    public static boolean removeSubscription(AutoDeliverySubscription subscription, boolean parentOnly, boolean keepSubscribed) {
        try {
            Service service = serviceRegistry.findByName(subscription.getServiceName());
            requests.deleteOrder(service, subscription.getId(), subscription.getCid(), parentOnly, keepSubscribed);
            subscriptionDao.deleteSubscription(subscription);
            if (parentOnly) {
                refreshSubscriptions().blockingGet();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void removeServiceSubscriptions(Service service) {
        subscriptionDao.deleteByService(service);
    }

    /**
     * Returns the first stored row for the cid under that service, or null when nothing matches or
     * the service is null (the DAO then hands back a null cursor).
     */
    public static AutoDeliverySubscription findSubscription(String cid, Service service) {
        List<AutoDeliverySubscription> subscriptions = readSubscriptions(subscriptionDao.queryByCid(cid, service));
        return subscriptions == null || subscriptions.isEmpty() ? null : subscriptions.get(0);
    }

    /**
     * Nothing runs until the Single is subscribed, and the work then runs on the io scheduler.
     * Each service is fetched into a fresh list before its rows are deleted, so a failed fetch is
     * logged and leaves that service's old rows in place while the other services still sync.
     */
    public static Single<List<AutoDeliverySubscription>> refreshSubscriptions() {
        return Single.fromCallable(() -> {
            publishCurrent();
            // The pre-sync snapshot is what updateUserState compares against to detect the first
            // subscription appearing.
            List<AutoDeliverySubscription> curSubscriptions = loadSubscriptions();
            for (Service s : serviceRegistry.getAllServices()) {
                try {
                    List<AutoDeliverySubscription> subscriptions = new ArrayList<>();
                    requests.getSubscriptions(s, subscriptions);
                    subscriptionDao.deleteByService(s);
                    subscriptionDao.saveAll(subscriptions);
                } catch (Exception e) {
                    Logger.error("AutoDelivery", e);
                }
            }

            List<AutoDeliverySubscription> newSubscriptions = loadSubscriptions();
            updateUserState(curSubscriptions, newSubscriptions);
            publishList(newSubscriptions);

            return newSubscriptions;
        }).subscribeOn(Schedulers.io());
    }

    private static AppSettings getUserState() {
        return userState;
    }

    /**
     * The loading state is set synchronously on the caller's thread, so a second call made before
     * the refresh completes sees a non-idle value and does not start another refresh.
     */
    public static void refreshIfStale() {
        if (ResourceUtilsKt.isIdleOrError(subscriptionSubject.getValue())) {
            subscriptionSubject.onNext(subscriptionSubject.getValue().asLoading());
            refreshSubscriptions().subscribe();
        }
    }

    /**
     * A null cursor yields null rather than an empty list, and the cursor is closed in every case,
     * including when reading a row throws.
     */
    private static List<AutoDeliverySubscription> readSubscriptions(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        try {
            int idColumn = cursor.getColumnIndex("id");
            int serviceColumn = cursor.getColumnIndex("service_name");
            int cidColumn = cursor.getColumnIndex("cid");
            int titleColumn = cursor.getColumnIndex("title");
            int countryColumn = cursor.getColumnIndex("country");
            int languageColumn = cursor.getColumnIndex("language");
            List<AutoDeliverySubscription> subscriptions = new ArrayList<>();
            while (cursor.moveToNext()) {
                AutoDeliverySubscription s = new AutoDeliverySubscription(cursor.getLong(idColumn),
                        cursor.getString(serviceColumn),
                        cursor.getString(cidColumn),
                        cursor.getString(titleColumn),
                        cursor.getString(countryColumn),
                        cursor.getString(languageColumn));
                subscriptions.add(s);
            }
            return subscriptions;
        } finally {
            cursor.close();
        }
    }

    static List<AutoDeliverySubscription> loadSubscriptions() {
        return readSubscriptions(subscriptionDao.queryAll());
    }

    /**
     * Example: with subscribe true and createOrder throwing a ResponseException, the callback gets
     * onError with its message; in every other path onSuccess runs, even if the removal step
     * failed.
     */
    public static void deleteAndRefresh(String cid, boolean parentOnly, boolean subscribe, boolean includeSupplements,
                                         Service service, ResultCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                notifyChanged();
                publishCurrent();
                List<AutoDeliverySubscription> curSubscriptions = loadSubscriptions();

                // Any existing subscription for this cid is removed first, without keeping the
                // parent subscribed, before a new order is optionally created.
                AutoDeliverySubscription curSubcription = findSubscription(cid, service);
                if (curSubcription != null) {
                    removeSubscription(curSubcription, parentOnly, false);
                }

                if (subscribe) {
                    try {
                        // On success createOrder itself runs a blocking full refresh before
                        // returning, so the reload below reads rows that have already been synced.
                        requests.createOrder(cid, includeSupplements, service);
                    } catch (ResponseException e) {
                        // The current list is still published before the early return, and the
                        // message goes to onError.
                        List<AutoDeliverySubscription> remaining = loadSubscriptions();
                        updateUserState(curSubscriptions, remaining);
                        publishList(remaining);
                        return e.getMessage();
                    }

                }

                // A second snapshot after the changes drives both the settings update and the
                // published list.
                List<AutoDeliverySubscription> newSubscriptions = loadSubscriptions();
                updateUserState(curSubscriptions, newSubscriptions);
                publishList(newSubscriptions);
                return null;
            }
            @Override
            protected void onPostExecute(String s) {
                if (s == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(s);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posting rather than emitting directly keeps every emission on the main thread, in the order
     * the posts were made.
     */
    private static void publishList(List<AutoDeliverySubscription> subscriptions) {
        MainThreadHandler.getMainHandler().post(() -> subscriptionSubject.onNext(new Resource.Success<>(subscriptions, false)));
    }

    // Re-emits the current value in its loading state on the main thread
    private static void publishCurrent() {
        MainThreadHandler.getMainHandler().post(() -> subscriptionSubject.onNext(subscriptionSubject.getValue().asLoading()));
    }

    /**
     * Example: current [] and new [A] switches auto-delivery on; current [A] and new [] switches
     * it off; current [A] and new [A, B] leaves the setting as it is.
     */
    static void updateUserState(List<AutoDeliverySubscription> curSubscriptions, List<AutoDeliverySubscription> newSubscriptions) {
        if (newSubscriptions.isEmpty()) {
            getUserState().setAutoDelivery(false, false);
        } else if (curSubscriptions.isEmpty() && !newSubscriptions.isEmpty()) {
            getUserState().setAutoDelivery(true, false);
        }
    }

    /**
     * Invoked from onPostExecute, so both methods run on the main thread.
     */
    public interface ResultCallback {
        void onSuccess();
        void onError(String message);
    }
}
