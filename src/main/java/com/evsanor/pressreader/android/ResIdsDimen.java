package com.evsanor.pressreader.android;

import com.rani.android.R;

/**
 * Static final int constants are inlined into callers; changing a value needs recompiling users.
 */
public final class ResIdsDimen {
	public static final int ID_2131623936 = 2131623936;
	public static final int ID_2131623937 = 2131623937;

	// Names the callers use, valued from R.
	public static final int avatar_menu = R.menu.avatar_menu;
	public static final int profileMenu = R.menu.profile_menu;
}
