/*
 * A fragment built from a Bundle whose onReady just calls the inherited load().
 */
package com.evsanor.pressreader.android.article;

import android.os.Bundle;

public final class ArticleStateFragment extends MyLibraryController {
  public ArticleStateFragment(Bundle args) {
    super(args);
  }

  @Override
  public void onReady() {
    load();
  }
}
