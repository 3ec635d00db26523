/*
 * Re-exposes the home feed layout id under the name homeFeedLayout.
 */
package com.evsanor.pressreader.android;

import com.rani.android.R;

public final class MainIds {
    public static final int homeFeedLayout = R.layout.home_feed_layout;
}
