/*
 * Persists a single boolean, ForceUpdatingIds, in a private SharedPreferences file; it reads false
 * until set.
 */
package com.evsanor.pressreader.android.core.analytics.branch;

import android.content.Context;
import android.content.SharedPreferences;

public class BranchPrefs {
    private final SharedPreferences prefs;

    public BranchPrefs(Context context) {
        prefs = context.getSharedPreferences("BranchAnalytics", Context.MODE_PRIVATE);
    }

    public boolean getForceUpdatingIds() {
        return prefs.getBoolean("ForceUpdatingIds", false);
    }

    public void setForceUpdatingIds(boolean value) {
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        prefs.edit().putBoolean("ForceUpdatingIds", value).apply();
    }
}
