/*
 * Turns a server error JSON object into an Exception, chosen by its StatusText field.
 */
package com.evsanor.pressreader.android.core.net.exception;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ExceptionFactory {

    public ExceptionFactory() {
    }

    /**
     * The element must be a JSON object, because getAsJsonObject throws otherwise. The exception
     * is returned, not thrown.
     */
    public Exception create(JsonElement jsonElement) {
        final JsonObject jsonObject = jsonElement.getAsJsonObject();
        if (jsonObject.get("StatusText") != null) {
            String status = jsonObject.get("StatusText").getAsString();
            // Three status values all map to IssueBuyingRequiredException. For example
            // {"StatusText":"SubscriptionNotValid"} yields one, while "Unknown" yields
            // RuntimeException("Unknown").
            switch (status) {
                case "SubscriptionRequired":
                    return new IssueBuyingRequiredException();
                case "IssueBuyingRequired":
                    return new IssueBuyingRequiredException();
                case "SubscriptionNotValid":
                    return new IssueBuyingRequiredException();
                default:
                    return new RuntimeException(status);
            }
        }
        // Without StatusText, the whole JSON text becomes the message.
        return new RuntimeException(jsonElement.toString());
    }
}
