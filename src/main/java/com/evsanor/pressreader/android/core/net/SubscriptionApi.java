/*
 * Handles the account's subscription state for a Service: changing the plan with an optional 3-D
 * Secure challenge, checking for a declined payment, reading the library profile, and fetching the
 * subscription status. Plan changes and status reads go through HttpRequestHelper commands whose
 * XML replies are read by element listeners that fill MutableRef holders or an IssueAccessState,
 * which are read once the request call returns; the library profile uses the JSON ApiRequest. A
 * successful change or confirmed challenge posts a ServiceEvent on RxBus, and each status fetch
 * that completes stores its state on the service and posts a UserSubscriptionLoadedEvent.
 */
package com.evsanor.pressreader.android.core.net;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.evsanor.pressreader.android.core.IssueAccessState;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.analytics.branch.BranchPrefs;
import com.evsanor.pressreader.android.core.catalog.bundles.BundleItem;
import com.evsanor.pressreader.android.core.events.Confirm3DSResult;
import com.evsanor.pressreader.android.core.events.ServiceEvent;
import com.evsanor.pressreader.android.core.events.UserSubscriptionLoadedEvent;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.payment.threeds.model.DqResponseWithOptional3ds;
import com.evsanor.pressreader.android.util.date.DateParser;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SubscriptionApi {

    /**
     * The request runs on the io scheduler and its result is inspected on the main thread, where
     * the challenge screen can be opened. The Completable completes only when the change succeeds
     * outright or a later 3-D Secure result reports success.
     */
    public static Completable changeSubscription(Context context, final Service service, final String productId, final String promoCode) {
        return Single.fromCallable(() -> {
            HttpRequestHelper r = new HttpRequestHelper("change-user-subscription");
            Bundle extra = new Bundle();
            // not-for-free and checkout-challenge-support are always sent; productId and promoCode
            // are added only when not null.
            extra.putString("not-for-free", "1");
            if (productId != null) {
                extra.putString("subscription-product-id", productId);
            }
            if (promoCode != null) {
                extra.putString("promocode", promoCode);
            }
            // Device ids and the force-update flag are attached only for services whose
            // isPressDisplay is true.
            if (service.isPressDisplay()) {
                extra.putString("advertising-id", AppContainer.peekInstance().getSettings().getAdvertisingId());
                extra.putString("vendor-id", AppContainer.peekInstance().getSettings().getAndroidId());

                Context appContext = AppContainer.peekInstance().getAppContext();
                BranchPrefs branchPrefs = new BranchPrefs(appContext);
                boolean forceUpdatingIds = branchPrefs.getForceUpdatingIds();
                // The force flag is consumed here: it is cleared in prefs before the request is
                // sent, so it goes out once even if the request then fails.
                if (forceUpdatingIds) {
                    extra.putString("force-update-ids", "1");
                    branchPrefs.setForceUpdatingIds(false);
                }
            }

            extra.putString("checkout-challenge-support", "1");
            r.setExtraBundle(extra);

            // status starts as an empty string, so a reply without a status element yields ""
            // rather than null; challengeUrl and orderId stay null when their elements are absent.
            final MutableRef<String> resultRef = new MutableRef<>("");
            r.getResponseElement().getChild("status").setEndTextElementListener(body -> resultRef.value = body);
            final MutableRef<String> challengeUrl = new MutableRef<>();
            r.getResponseElement().getChild("challengeUrl").setEndTextElementListener(body -> challengeUrl.value = body);
            final MutableRef<String> oId = new MutableRef<>();
            r.getResponseElement().getChild("orderId").setEndTextElementListener(body -> oId.value = body);

            // The refs are read right after this call, so the result depends on the listeners
            // above having fired during it.
            r.request(service);

            return new DqResponseWithOptional3ds<>(
                    resultRef.value,
                    resultRef.value.equals("pending"),
                    service.name,
                    challengeUrl.value,
                    oId.value, true);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(r -> {
            // Three outcomes: a pending challenge opens the challenge screen and waits; a status
            // starting with OK in any letter case succeeds, so "ok: done" passes; anything else,
            // including an empty status, fails with that text as the message.
            String result = r.getResponse();
            if (result == null) {
                throw new Exception("Unable to change subscription");
            } else if (r.isPending3ds()) {
                // The response is handed to the challenge screen as a Bundle, opened through the
                // router found from the caller's context.
                Bundle b = r.toBundle();
                AppContainer.peekInstance().getThemeHolder().openWithBundle(ScreenNavigator.findRouter(context), b);

                // Waits for the first Confirm3DSResult on the bus; no timeout is applied here, so
                // the Completable stays pending until one arrives.
                return RxBus.getInstance().ofType(Confirm3DSResult.class)
                        .firstOrError()
                        .map(aBoolean -> {
                            // A failed challenge fails the change, while success broadcasts a
                            // ServiceEvent just as a direct OK does.
                            if (!aBoolean.isSuccess()) {
                                throw new Exception("Unable to change subscription");
                            } else {
                                RxBus.getInstance().post(new ServiceEvent(service));
                            }
                            return "OK";
                        }).subscribeOn(Schedulers.io());
            } else if (!result.toUpperCase().startsWith("OK")) {
                throw new Exception(result);
            } else {
                RxBus.getInstance().post(new ServiceEvent(service));
                return Single.just(result);
            }
        }).ignoreElement();
    }

    /**
     * Only an order whose status attribute is exactly PaymentDeclined yields true. Any thrown
     * error or a reply with no order element yields false, and if several order elements appear,
     * the last one read wins.
     */
    public static Single<Boolean> hasPaymentDeclined(final Service service) {
        return Single.fromCallable(() -> {
            try {
                final MutableRef<Boolean> ref = new MutableRef<>();
                HttpRequestHelper r = new HttpRequestHelper("get-latest-order-status");
                r.getResponseElement().getChild("order").setStartElementListener(attrs -> {
                    ref.value = "PaymentDeclined".equals(attrs.getValue("status"));
                });
                r.request(service);

                Boolean value = ref.value;
                return value == null ? Boolean.FALSE : value;
            } catch (Throwable t) {
                t.printStackTrace();
                return Boolean.FALSE;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Gson model of the library profile reply; a default instance with both fields null stands for
     * no profile.
     */
    public static class LibraryProfile {

        @Expose
        public String provider;

        @Expose
        public String externalId;

        /**
         * True for a null or empty externalId, which is also the state of the fallback profile.
         */
        public boolean hasNoExternalId() {
            return TextUtils.isEmpty(externalId);
        }
    }

    public static Single<LibraryProfile> getLibraryProfile(Service service) {
        // With not-found treated as empty, a JSON null reply maps to an empty profile, and any
        // error also becomes an empty profile through onErrorReturnItem, so this Single never
        // fails.
        return new ApiRequest(service, "user/library/profile")
                .setTreatNotFoundAsEmpty(true)
                .get2()
                .map(jsonElement -> {
                    if (jsonElement.isJsonNull()) {
                        return new LibraryProfile();
                    } else {
                        Gson gson = new Gson();
                        return gson.fromJson(jsonElement, LibraryProfile.class);
                    }
                }).onErrorReturnItem(new LibraryProfile());
    }


    /**
     * Blocks the calling thread; observeSubscriptionStatus and getSubscriptionStatusSingle move it
     * onto the io scheduler. Returns null when the request or anything after it throws; otherwise
     * the filled state is stored on the service and broadcast before being returned.
     */
    public static IssueAccessState fetchSubscriptionStatus(Service service) {

        final IssueAccessState state = new IssueAccessState();
        HttpRequestHelper r = new HttpRequestHelper("get-subscription-status");

        try {
            // Attributes are copied into the state under the setter names as they stand. Flag
            // fields are true only for the exact string "1", or "true" for expiration-date-hidden;
            // a bad remaining-free-credits also skips setPremium, since both share one try.
            r.getResponseElement().getChild("account-status")
                    .setStartElementListener(attrs -> {
                        state.setIssueId(attrs.getValue("subscription-plan"));
                        state.setKey(attrs.getValue("subscription-id"));
                        try {
                            state.setStatus(Integer.parseInt(attrs.getValue("subscription-status")));
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }

                        try {
                            state.setDuration(Integer.parseInt(attrs.getValue("remaining-free-credits")));
                            state.setPremium("1".equals(attrs.getValue("balance-in-issues")));
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                        state.setAccessible("1".equals(attrs.getValue("trial")));
                        state.setSubscribed("1".equals(attrs.getValue("is-free")));

                        try {
                            String date = attrs.getValue("expiration-date");
                            if (!TextUtils.isEmpty(date)) {
                                // expiration-date is read as a plain day in the default time zone;
                                // an empty or absent value leaves the expiry date unset.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                state.setExpiryDate(format.parse(date));
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        try {
                            String s = attrs.getValue("subscription-family");
                            if (!TextUtils.isEmpty(s)) {
                                state.setUserName(s);
                            } else {
                                Logger.info("SubscriptionService", "Empty subscription-family");
                            }
                        } catch (Throwable t) {
                            Logger.info("SubscriptionService", "Error reading subscription-family: " + t);
                            t.printStackTrace();
                        }

                        try {
                            String s = attrs.getValue("revenue-source");
                            state.setCountryCode(s);
                        } catch (Throwable t) {
                            Logger.info("SubscriptionService", "Error reading revenue-source: " + t);
                            t.printStackTrace();
                        }
                        state.setTrial("1".equals(attrs.getValue("is-unlimited-account")));
                        state.setLabel(attrs.getValue("subscription-behaviour"));
                        state.setPromo("true".equals(attrs.getValue("expiration-date-hidden")));
                        state.setDefaultRegion(attrs.getValue("current-country"));
                        state.setLanguage(attrs.getValue("subscription-type"));
                        state.setTrialEligible("1".equals(attrs.getValue("initialFreeTrial")));
                        state.setCurrencyCode(attrs.getValue("premium-product-id"));
                    });
            // The listener runs once for each bundle element under bundles.
            r.getResponseElement()
                    .getChild("bundles")
                    .getChild("bundle")
                    .setStartElementListener(attrs -> {
                        // Any exception while building a bundle, such as one from reading its
                        // finish date, is caught and logged, and that bundle is not added.
                        try {
                            String bundleId = attrs.getValue("bundle-id");
                            boolean isTrial = "1".equals(attrs.getValue("is-free-trial-bundle"))
                                    || "1".equals(attrs.getValue("is-trial"));
                            BundleItem bundleItem = new BundleItem(bundleId, isTrial);
                            bundleItem.setExpirationDate(DateParser.parse(attrs.getValue("finish-date")).getTime());

                            state.setProducts(new ArrayList<>());
                            state.getProducts().add(bundleItem);
                        } catch (Exception e) {
                            Logger.error(PoolHolder.class.getSimpleName(), "Unable to process bundle info");
                        }
                    });
            r.performRequest(service, null, 3000, 30000);
            // The state is stored and broadcast only after performRequest returns without
            // throwing.
            service.setPaymentMethod(state);
            RxBus.getInstance().post(new UserSubscriptionLoadedEvent(service, state));
            return state;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null from fetchSubscriptionStatus becomes an empty Maybe, so a failed fetch completes
     * without a value instead of erroring. The onComplete after onSuccess has no effect, since a
     * Maybe emitter stops at its first terminal signal.
     */
    public static Maybe<IssueAccessState> observeSubscriptionStatus(Service service) {
        return Maybe.<IssueAccessState>create(emitter -> {
            IssueAccessState result = fetchSubscriptionStatus(service);
            if (result != null) {
                emitter.onSuccess(result);
            }

            emitter.onComplete();
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Unlike observeSubscriptionStatus, a null result reaches fromCallable, which in RxJava 2
     * turns it into a NullPointerException error.
     */
    public static Single<IssueAccessState> getSubscriptionStatusSingle(Service service) {
        return Single
                .fromCallable(() -> fetchSubscriptionStatus(service))
                .subscribeOn(Schedulers.io());
    }

    /**
     * A failed fetch falls back to a fresh IssueAccessState, and its getTrial value is returned in
     * place of a fetched one.
     */
    public static Single<Boolean> refreshSubscriptionStatus(Service service) {
        return observeSubscriptionStatus(service)
                .defaultIfEmpty(new IssueAccessState())
                .toSingle()
                .map(IssueAccessState::getTrial);
    }
}
