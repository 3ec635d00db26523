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
import com.evsanor.pressreader.android.view.model.UserInfo;

import g.b.b;
import g.b.x;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountApi {

    /**
     * Plain field holder. authenticationFields pairs an integer with a string value.
     */
    public static class AccountFields {
        public String activationNumber;
        public List<Pair<Integer, String>> authenticationFields;
        public String carrierId;
        public String deviceUsername;
    }

    public static b getAccount(Service service) {
        return new ApiRequest(service, "v1/accounts/current")
                .delete().P();
    }

    public static b recoverPassword(String login) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("logonName", login);
        return new ApiRequest(AppContainer.peekInstance().getAccount().getDefaultService(), "auth/RecoverPassword").setJsonBody(jsonObject)
                .post().P();
    }

    /**
     * Builds the XML authentication block in a fixed order: device and carrier fields, client
     * number, activation number, advertising and vendor ids, then the registration fields.
     */
    public static b registerAccount(SparseArray<RegistrationField> fieldSparseArray) {
        DeviceIdentifier deviceIdentifier = AppContainer.peekInstance().getSettings();
        Service defaultService = AppContainer.peekInstance().getAccount().getDefaultService();

        HttpRequestHelper httpRequestHelper = new HttpRequestHelper("register-account", false, true);
        // The request is sent without requiring a service, and defaultService may be null here.
        httpRequestHelper.setRequireService(false);

        StringBuilder authBuilder = new StringBuilder();

        // The username and carrier id are HTML-encoded. The advertising and vendor ids are
        // appended as returned.
        authBuilder.append(String.format("<%1$s>%2$s</%1$s>", "device-username", TextUtils.htmlEncode(deviceIdentifier.getDeviceUsername())));
        authBuilder.append(String.format("<%1$s>%2$s</%1$s>", "carrier-id", TextUtils.htmlEncode(deviceIdentifier.getCarrierId())));
        authBuilder.append(String.format(Locale.US, "<%1$s>%2$s</%1$s>", "client-number", deviceIdentifier.getClientNumber()));

        // With no default service, the activation-number element is sent empty.
        String activationNumber = defaultService != null ? defaultService.getActivationNumber() : "";
        authBuilder.append(String.format("<%1$s>%2$s</%1$s>", "activation-number", activationNumber));

        authBuilder.append("<advertising-id>" + deviceIdentifier.getAdvertisingId() + "</advertising-id>");
        authBuilder.append("<vendor-id>" + deviceIdentifier.getVendorId() + "</vendor-id>");

        // Only fields with a non-empty default value are sent, and getValue supplies the tag name.
        // Example: value "email" with default "a&b" gives <email>a&amp;b</email>.
        for (int i = 0; i < fieldSparseArray.size(); i++) {
            RegistrationField field = fieldSparseArray.valueAt(i);
            String value = field.getDefaultValue();
            if (!TextUtils.isEmpty(value))
                authBuilder.append(String.format("<%1$s>%2$s</%1$s>", field.getValue(), TextUtils.htmlEncode(value)));
        }

        httpRequestHelper.setExtraContent(String.format("<%1$s>%2$s</%1$s>", "authentication", authBuilder.toString()));

        return httpRequestHelper.requestAsync(defaultService)
                .w(response -> {
                    // Success requires a status starting with "ok" in any case, such as "OK" or
                    // "ok-1". A null result or empty status fails with the status text as the
                    // message.
                    String status = response.getResult() == null ? "" : response.getResult().getString("status");

                    if (TextUtils.isEmpty(status) || !status.toLowerCase().startsWith("ok"))
                        return b.r(new RuntimeException(status));

                    return b.g();
                });


    }

    /**
     * Device accounts fetch only the social profile. Both branches then store the UserInfo through
     * ServiceDao, set it on the service and post ServiceUserInfoChangedEvent, in that order.
     */
    public static x<UserInfo> getUserInfo(Service service) {
        if (service.isDeviceAccount())
            return SocialProfileApi.getCurrentProfile()
                    .C((JsonElement r) -> {
                        UserInfo userInfo = new UserInfo(null, null, r.getAsJsonObject());
                        ServiceDao.updateUserInfo(service.getId(), userInfo.toJsonObject());
                        service.setUserInfo(userInfo);
                        RxBus.getInstance().post(new ServiceUserInfoChangedEvent(service));
                        return userInfo;
                    });

        // The lambda receives the profile, notification settings and social replies in that
        // argument order.
        return x.V(
                getProfile(service),
                getNotificationSettings(service), SocialProfileApi.getCurrentProfile(),
                (JsonElement profile, JsonElement settings, JsonElement social) -> {
                    UserInfo userInfo = new UserInfo(profile.getAsJsonObject(), settings.getAsJsonObject(), social.getAsJsonObject());
                    ServiceDao.updateUserInfo(service.getId(), userInfo.toJsonObject());
                    service.setUserInfo(userInfo);
                    RxBus.getInstance().post(new ServiceUserInfoChangedEvent(service));
                    return userInfo;
                });
    }

    private static x<JsonElement> getNotificationSettings(Service service) {
        return new ApiRequest(service,
                "v1/accounts/current/notificationsettings").get2();
    }

    private static x<JsonElement> getProfile(Service service) {
        return new ApiRequest(service,
                "v1/accounts/current/profile").get2();
    }

    private static b updateEmail(Service service, UserInfo userInfo) {
        return new ApiRequest(service,
                "v1/accounts/current/email")
                .setJsonBody(userInfo.getEmailJson()).put().P();
    }

    private static b updateProfile(Service service, UserInfo userInfo) {
        return new ApiRequest(service,
                "v1/accounts/current/profile")
                .setJsonBody(userInfo.getNameJson()).put().P();
    }

    private static b updateNotificationSettings(Service service, UserInfo userInfo) {
        return new ApiRequest(service, "v1/accounts/current/notificationsettings")
                .setJsonBody(userInfo.getPreferencesJson()).put().P();
    }

    /**
     * Only the parts that changed are sent. When nothing changed, no request is built.
     */
    public static b updateUserInfo(Service service, UserInfo oldUserInfo, UserInfo newUserInfo) {
        final boolean emailChanged = newUserInfo.isEmailChanged(oldUserInfo);
        final boolean nameChanged = newUserInfo.isNameChanged(oldUserInfo);
        final boolean preferencesChanged = newUserInfo.isPreferencesChanged(oldUserInfo);

        if (!emailChanged && !nameChanged && !preferencesChanged) {
            return b.g();
        }

        // Updates are listed in the order name, email, preferences.
        List<b> userInfoUpdates = new ArrayList<>();
        if (nameChanged)
            userInfoUpdates.add(updateProfile(service, newUserInfo));
        if (emailChanged)
            userInfoUpdates.add(updateEmail(service, newUserInfo));
        if (preferencesChanged)
            userInfoUpdates.add(updateNotificationSettings(service, newUserInfo));

        return b.i(userInfoUpdates);
    }

    /**
     * A null flag throws NullPointerException on unboxing. Only the preferences JSON of this
     * UserInfo is sent, so its empty string fields are not.
     */
    public static b updateNotificationFlags(Service service, Boolean receiveNewsDigest, Boolean receivePromoNotes) {
        return new ApiRequest(service, "v1/accounts/current/notificationsettings")
                .setJsonBody(new UserInfo("", "", "", "", receiveNewsDigest.booleanValue(), receivePromoNotes.booleanValue()).getPreferencesJson()).put().P();
    }

    /**
     * The password change is chained after the email update.
     */
    public static b updateEmailAndPassword(Service service, String email, String currentPassword, String newPassword) {
        return updateEmail(service, UserInfo.withEmail(email)).b(sendPasswordChange(service, currentPassword, newPassword));
    }

    /**
     * currentPassword is included whenever it is non-null, even if empty. newPassword is included
     * only when non-empty. With neither, the body is {}.
     */
    public static b changePassword(Service service, String cur, String next) {
        final JsonObject jsonObject = new JsonObject();
        if (cur != null)
            jsonObject.addProperty("currentPassword", cur);
        if (!TextUtils.isEmpty(next))
            jsonObject.addProperty("newPassword", next);
        return b.w(new ApiRequest(service,
                "v1/accounts/current/password")
                .setJsonBody(jsonObject)
                .put());
    }

    public static b sendPasswordChange(Service service, String cur, String next) {
        return changePassword(service, cur, next);
    }
}
