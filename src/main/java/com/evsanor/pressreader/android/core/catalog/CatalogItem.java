/*
 * Mutable catalog entry holding a name, a tag list that starts empty, an issue count and a
 * timestamp.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.ArrayList;
import java.util.List;

public class CatalogItem {
    public String name;
    public List<String> tags = new ArrayList<>();
    public int issueCount;
    public long timestamp;
}
