/*
 * Static setters that place the collections cache, page sizer and header store into a
 * ProfileFeedSource. They assign its package-private @Inject fields directly, which only code in
 * the same package can do.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCache;
import com.evsanor.pressreader.android.reading.nativeflow.cache.ProfileHeaderStore;

public final class ProfileFeedSetters {
    public static void setCollectionsCache(ProfileFeedSource instance, CollectionsCache collectionsCache) {
        instance.collectionsCache = collectionsCache;
    }

    public static void setPageSizer(ProfileFeedSource instance, PageSizer pageSizer) {
        instance.pageSizer = pageSizer;
    }

    public static void setProfileHeaderStore(ProfileFeedSource instance, ProfileHeaderStore profileHeaderStore) {
        instance.profileHeaderStore = profileHeaderStore;
    }
}
