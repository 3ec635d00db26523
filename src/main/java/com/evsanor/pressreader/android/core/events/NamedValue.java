/*
 * Immutable pair of a name and the FollowStats it labels, both public final fields.
 */
package com.evsanor.pressreader.android.core.events;

import com.evsanor.pressreader.android.core.social.FollowStats;

public class NamedValue {
    public final String name;
    public final FollowStats value;

    public NamedValue(String name, FollowStats stats) {
        this.name = name;
        this.value = stats;
    }
}
