/*
 * Final class with no members, so its instances carry no data.
 */
package com.evsanor.pressreader.android.reading.nativeflow.markers;

public final class ArticleMarker {
}
