/*
 * Holds no state; its only member is an empty public no-argument constructor.
 */
package com.evsanor.pressreader.android.core.events;

public class PlaceholderModelQ {

    public PlaceholderModelQ() {
    }
}
