/*
 * Holds one integer id constant as a fixed literal value.
 */
package com.evsanor.pressreader.android;

public final class ResIdsString {
	public static final int ID_2131821057 = 2131821057;
}
