/*
 * A callback that receives a page number and a selected Point on that page.
 */
package com.evsanor.pressreader.android.article;

import android.graphics.Point;

public interface PointCallback {
  void onPointSelected(int pageNumber, Point point);
}
