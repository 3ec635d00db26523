/*
 * Stores a LocalStoreViewMode under a preference key as its enum constant name and reads it back.
 * load returns the given default when reading or parsing fails, and also deletes the stored key.
 */
package com.evsanor.pressreader.android.localstore.prefs;

import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.localstore.LocalStoreViewMode;

public class EnumPrefs {
    public static LocalStoreViewMode load(String key, LocalStoreViewMode defaultMode) {
        try {
            return LocalStoreViewMode.valueOf(AppContainer.peekInstance().getUserProvider().getPreferences().getString(key, defaultMode.name()));
        } catch (Throwable e) {
            // The bad value is removed so that later loads get the default directly instead of
            // failing again on the same stored name.
            AppContainer.peekInstance().getUserProvider().getPreferences()
                    .edit().remove(key).apply();
            return defaultMode;
        }
    }

    public static void save(LocalStoreViewMode mode, String key) {
        AppContainer.peekInstance().getUserProvider().getPreferences().edit().putString(key, mode.name()).apply();
    }

}
