/*
 * Gson data holder for an auth provider; every field carries @Expose, so it also maps when Gson
 * skips unexposed fields.
 */
package com.evsanor.pressreader.android.auth;

import com.google.gson.annotations.Expose;

public class ProviderInfo {
    @Expose
    public String provider;
    public enum AuthType {
        Authentication,
        Sharing
    }
    @Expose
    public AuthType authType;
    @Expose
    public String displayName;
    @Expose
    public String associatedSubscriptionBehaviourProfileName;
}
