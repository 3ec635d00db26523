package com.evsanor.pressreader.android.core.utils;

import java.util.Date;

/**
 * Rewrites a URL for a publication's issue, given the URL, the cid and the issue date, in that
 * order.
 */
public interface UrlResolver {
	String format(String url, String cid, Date issueDate);
}
