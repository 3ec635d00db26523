/*
 * Holds two integer id constants as fixed literals, not R references.
 */
package com.evsanor.pressreader.android;

public final class ResIdsColor {
	public static final int ID_2131755029 = 2131755029;

	public static final int ID_2131755030 = 2131755030;
}
