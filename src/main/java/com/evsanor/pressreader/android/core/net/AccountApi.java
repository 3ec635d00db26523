/*
 * Wraps the account endpoints of a service as RxJava Completable and Single results. Most methods
 * build an ApiRequest with a path and a JSON body. Registration instead sends an XML
 * HttpRequestHelper request built from device values and registration fields. Reading user info
 * fetches from one or three endpoints, then writes the resulting UserInfo to the service database,
 * to the Service object and to the event bus, in that order. Updates send only the parts that
 * differ from the old UserInfo.
 */
package com.evsanor.pressreader.android.core.net;

import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.events.ServiceUserInfoChangedEvent;
import com.evsanor.pressreader.android.core.servicedb.ServiceDao;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.registration.RegistrationField;
import com.evsanor.pressreader.android.util.xml.XmlNode;
import com.evsanor.pressreader.android.view.model.UserInfo;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountApi {

    /**
     * Plain field holder. errors pairs an integer with a string value.
     */
    public static class UpdateAccountStatus {
        public String status;
        public List<Pair<Integer, String>> errors;
        public String confirmationUrl;
        public String confirmationData;
    }

    public static Completable getAccount(Service service) {
        return new ApiRequest(service, "v1/accounts/current")
                .delete().ignoreElement();
    }

    /**
     * The login goes into a JSON body under logonName and is posted to the default service. The
     * reply body is discarded, so completion only means the request succeeded.
     */
    public static Completable recoverPassword(String login) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("logonName", login);
        return new ApiRequest(AppContainer.peekInstance().getAccount().getDefaultService(), "auth/RecoverPassword").setJsonBody(jsonObject)
                .post().ignoreElement();
    }

    /**
     * Builds one XML authentication block from device identifiers, the activation number and the
     * registration fields, then sends it as the extra content of a register-account request.
     */
    public static Completable registerAccount(SparseArray<RegistrationField> fieldSparseArray) {
        DeviceIdentifier deviceIdentifier = AppContainer.peekInstance().getSettings();
        Service defaultService = AppContainer.peekInstance().getAccount().getDefaultService();

        HttpRequestHelper httpRequestHelper = new HttpRequestHelper("register-account", false, true);
        httpRequestHelper.setRequireService(false);

        StringBuilder authBuilder = new StringBuilder();

        // Device id and carrier text are HTML-encoded before insertion, so characters such as & or
        // < do not break the surrounding XML.
        authBuilder.append(String.format("<%1$s>%2$s</%1$s>", "device-username", TextUtils.htmlEncode(deviceIdentifier.getPrefixedDeviceId())));
        authBuilder.append(String.format("<%1$s>%2$s</%1$s>", "carrier-id", TextUtils.htmlEncode(deviceIdentifier.getNetworkOperator())));
        authBuilder.append(String.format(Locale.US, "<%1$s>%2$s</%1$s>", "client-number", deviceIdentifier.hashCodeOfDeviceId()));

        // defaultService may be null here; the activation number then falls back to an empty
        // string and the element is still written.
        String activationNumber = defaultService != null ? defaultService.getActivationNumber() : "";
        authBuilder.append(String.format("<%1$s>%2$s</%1$s>", "activation-number", activationNumber));

        authBuilder.append("<advertising-id>" + deviceIdentifier.getAdvertisingId() + "</advertising-id>");
        authBuilder.append("<vendor-id>" + deviceIdentifier.getAndroidId() + "</vendor-id>");

        // Only fields with a non-empty default value are sent, and getValue supplies the tag name.
        // Example: value "email" with default "a&b" gives <email>a&amp;b</email>.
        for (int i = 0; i < fieldSparseArray.size(); i++) {
            RegistrationField field = fieldSparseArray.valueAt(i);
            String value = field.getDefaultValue();
            if (!TextUtils.isEmpty(value))
                authBuilder.append(String.format("<%1$s>%2$s</%1$s>", field.getValue(), TextUtils.htmlEncode(value)));
        }

        // With one field the content looks like
        // <authentication><device-username>…</device-username>…<email>…</email></authentication>.
        httpRequestHelper.setExtraContent(String.format("<%1$s>%2$s</%1$s>", "authentication", authBuilder.toString()));

        return httpRequestHelper.requestAsync(defaultService)
                .flatMapCompletable(response -> {
                    // A missing response value or a missing status child both give an empty
                    // status, and an empty status is treated as failure below.
                    XmlNode statusNode = response.getValue() == null ? null : response.getValue().getChild("status");
                    String status = statusNode == null ? "" : statusNode.getText();

                    // The status must begin with "ok" ignoring case, so "OK" and "ok: created"
                    // pass. Anything else fails with the status text as the exception message, for
                    // example "denied".
                    if (TextUtils.isEmpty(status) || !status.toLowerCase().startsWith("ok"))
                        return Completable.error(new RuntimeException(status));

                    return Completable.complete();
                });


    }

    /**
     * Device accounts fetch only the social profile, so their UserInfo has null profile and
     * settings parts. Both branches then store the result in ServiceDao, set it on the Service and
     * post ServiceUserInfoChangedEvent. These side effects repeat on every subscription.
     */
    public static Single<UserInfo> getUserInfo(Service service) {
        if (service.isDeviceAccount())
            return SocialProfileApi.getCurrentProfile(service)
                    .map((JsonElement r) -> {
                        UserInfo userInfo = new UserInfo(null, null, r.getAsJsonObject());
                        ServiceDao.updateUserInfo(service.getId(), userInfo.toJsonObject());
                        service.setUserInfo(userInfo);
                        RxBus.getInstance().post(new ServiceUserInfoChangedEvent(service));
                        return userInfo;
                    });

        // zip waits for all three replies. If any one fails, the Single fails and none of the
        // storing steps run.
        return Single.zip(
                getProfile(service),
                getNotificationSettings(service), SocialProfileApi.getCurrentProfile(service),
                (JsonElement profile, JsonElement settings, JsonElement social) -> {
                    UserInfo userInfo = new UserInfo(profile.getAsJsonObject(), settings.getAsJsonObject(), social.getAsJsonObject());
                    ServiceDao.updateUserInfo(service.getId(), userInfo.toJsonObject());
                    service.setUserInfo(userInfo);
                    RxBus.getInstance().post(new ServiceUserInfoChangedEvent(service));
                    return userInfo;
                });
    }

    private static Single<JsonElement> getNotificationSettings(Service service) {
        return new ApiRequest(service,
                "v1/accounts/current/notificationsettings").get2();
    }

    private static Single<JsonElement> getProfile(Service service) {
        return new ApiRequest(service,
                "v1/accounts/current/profile").get2();
    }

    private static Completable updateEmail(Service service, UserInfo userInfo) {
        return new ApiRequest(service,
                "v1/accounts/current/email")
                .setJsonBody(userInfo.getEmailJson()).put().ignoreElement();
    }

    private static Completable updateProfile(Service service, UserInfo userInfo) {
        return new ApiRequest(service,
                "v1/accounts/current/profile")
                .setJsonBody(userInfo.getNameJson()).put().ignoreElement();
    }

    private static Completable updateNotificationSettings(Service service, UserInfo userInfo) {
        return new ApiRequest(service, "v1/accounts/current/notificationsettings")
                .setJsonBody(userInfo.getPreferencesJson()).put().ignoreElement();
    }

    /**
     * Each changed part gets its own PUT. For example, a name change alone gives one profile
     * request, and a name plus email change gives two. merge runs them with no order between them
     * and completes once all complete; an error from any of them ends the result with that error.
     * With nothing changed it completes without any request.
     */
    public static Completable updateUserInfo(Service service, UserInfo oldUserInfo, UserInfo newUserInfo) {
        final boolean emailChanged = newUserInfo.isEmailDifferent(oldUserInfo);
        final boolean nameChanged = newUserInfo.isNameDifferent(oldUserInfo);
        final boolean preferencesChanged = newUserInfo.isPreferenceDifferent(oldUserInfo);

        if (!emailChanged && !nameChanged && !preferencesChanged) {
            return Completable.complete();
        }

        List<Completable> userInfoUpdates = new ArrayList<>();
        if (nameChanged)
            userInfoUpdates.add(updateProfile(service, newUserInfo));
        if (emailChanged)
            userInfoUpdates.add(updateEmail(service, newUserInfo));
        if (preferencesChanged)
            userInfoUpdates.add(updateNotificationSettings(service, newUserInfo));

        return Completable.merge(userInfoUpdates);
    }

    /**
     * Both flags are unboxed, so passing null throws NullPointerException at call time, before any
     * Completable exists. The UserInfo built with empty strings is used only for
     * getPreferencesJson.
     */
    public static Completable updateNotificationFlags(Service service, Boolean receivePromoNotes, Boolean receiveNewsDigest) {
        return new ApiRequest(service, "v1/accounts/current/notificationsettings")
                .setJsonBody(new UserInfo("", "", "", "", receivePromoNotes.booleanValue(), receiveNewsDigest.booleanValue()).getPreferencesJson()).put().ignoreElement();
    }

    public static Completable updateEmailAndPassword(Service service, String email, String currentPassword, String newPassword) {
        // andThen starts the password change only after the email update completes, so a failed
        // email PUT means the password is never sent.
        return updateEmail(service, UserInfo.withEmail(email)).andThen(sendPasswordChange(service, currentPassword, newPassword));
    }

    /**
     * currentPassword is added whenever cur is non-null, even if it is empty. newPassword is left
     * out when next is null or empty; for example, cur "" with next null sends
     * {"currentPassword":""}. fromSingle drops the reply and completes on success.
     */
    public static Completable changePassword(Service service, String cur, String next) {
        final JsonObject jsonObject = new JsonObject();
        if (cur != null)
            jsonObject.addProperty("currentPassword", cur);
        if (!TextUtils.isEmpty(next))
            jsonObject.addProperty("newPassword", next);
        return Completable.fromSingle(new ApiRequest(service,
                "v1/accounts/current/password")
                .setJsonBody(jsonObject)
                .put());
    }

    public static Completable sendPasswordChange(Service service, String cur, String next) {
        return changePassword(service, cur, next);
    }
}
