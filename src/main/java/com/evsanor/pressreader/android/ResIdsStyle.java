package com.evsanor.pressreader.android;

import com.rani.android.R;

/**
 * Static final int constants are inlined into callers, so changed values need recompiling users.
 */
public final class ResIdsStyle {
	public static final int ID_2131427357 = 2131427357;

	// Names the callers use, valued from R.
	public static final int spanCount = R.integer.spanCount;
}
