/*
 * Checked exception that holds a status code and a user-facing message derived from a raw server
 * error body. The constructor starts from the generic localized error. Only for bodies that begin
 * with "{" does it take the server's Message (or message) text, record resourceKey and let
 * localizeMessage replace known keys and values with app strings.
 */
package com.evsanor.pressreader.android.core.net.exception;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;

public class JsonException extends Exception {
    /**
     * Kept apart from Throwable's own detail message, which stays null. getMessage returns this
     * field.
     */
    private String message;
    private String resourceKey;
    private int statusCode;

    public JsonException(String message, int statusCode) {
        // The AppContainer must already be set up, since every string, even the fallback, comes
        // from its context.
        Context application = AppContainer.peekInstance().getAppContext();
        this.statusCode = statusCode;
        this.message = application.getString(StringIds.error_general);

        // Other bodies keep the generic text. For example "Server busy" gives error_general, not
        // the raw words.
        if (message != null && message.startsWith("{")) {
            try {
                JsonParser jsonParser = new JsonParser();
                JsonElement element = jsonParser.parse(message);
                if (element.isJsonObject()) {
                    if (element.getAsJsonObject().has("Message")) {
                        this.message = element.getAsJsonObject().get("Message").getAsString();
                    } else if (element.getAsJsonObject().has("message")) {
                        this.message = element.getAsJsonObject().get("message").getAsString();
                    }
                    JsonObject obj = element.getAsJsonObject();
                    resourceKey = JsonHelper.getString(obj, "resourceKey");
                    localizeMessage(obj, application);
                }
            } catch (Exception e) {
                // A parse or read failure is only logged, and the message keeps the value it had
                // before the failure.
                Logger.error("JsonException", e);
            }
        }
    }

    private void localizeMessage(JsonObject json, Context context) {
        if (json.has("resourceKey") && !json.get("resourceKey").isJsonNull()) {
            if (json.get("resourceKey").getAsString().equals("Accounting.Validators.NicknameUniqueValidator.ErrorMessage")) {
                message = context.getString(StringIds.error_nickname_not_unique);
            } else if (json.get("resourceKey").getAsString().equals("Accounting.Validators.LogonEmailUniqueValidator.ErrorMessage")) {
                message = context.getString(StringIds.error_email_not_unique);
            } else if (json.get("resourceKey").getAsString().equals("Accounting.Validators.LogonEmailValid.ErrorMessage")) {
                message = context.getString(StringIds.error_email_not_valid);
            }
        }

        // Runs after the resourceKey checks, on whatever message they left. So a server Message of
        // "IssuesIsInArchive" with no known key becomes error_issue_in_archive.
        if ("IssuesIsInArchive".equals(message)) {
            message = context.getString(StringIds.error_issue_in_archive);
        }
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        return message;
    }

}
