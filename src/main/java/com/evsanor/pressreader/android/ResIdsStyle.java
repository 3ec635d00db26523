package com.evsanor.pressreader.android;

/**
 * Static final int constants are inlined into callers, so changed values need recompiling users.
 */
public final class ResIdsStyle {
	public static final int ID_2131427357 = 2131427357;
}
