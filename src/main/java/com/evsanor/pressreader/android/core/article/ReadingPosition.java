/*
 * Plain holder of public fields: an id, a page number and a date, none of them set until assigned.
 */
package com.evsanor.pressreader.android.core.article;

import java.util.Date;

public class ReadingPosition {
    public Date date;
    public String id;
    public int pageNumber;
}
