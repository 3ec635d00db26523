/*
 * Final class with no state and only an empty public no-argument constructor.
 */
package com.evsanor.pressreader.android.core.events;

public final class PlaceholderModelS {
    public PlaceholderModelS() {
    }
}
