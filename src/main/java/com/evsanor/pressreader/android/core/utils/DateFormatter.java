/*
 * Declares one operation: format a date by a pattern string, given a default value.
 */
package com.evsanor.pressreader.android.core.utils;

import java.util.Date;

public interface DateFormatter {
	String format(String format, String defaultValue, Date date);
}
