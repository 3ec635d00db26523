package com.evsanor.pressreader.android;

/**
 * Static final int constants are inlined into callers; changing a value needs recompiling users.
 */
public final class ResIdsDimen {
	public static final int ID_2131623936 = 2131623936;
	public static final int ID_2131623937 = 2131623937;
}
