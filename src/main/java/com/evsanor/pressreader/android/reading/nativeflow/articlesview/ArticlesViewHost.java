/*
 * Abstract contract for a host that supplies the article details view and receives article clicks
 * by list position.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlesview;

import android.view.View;

import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsView;

public abstract class ArticlesViewHost {

    public abstract ArticleDetailsView getArticleDetailsView();

    public abstract void onArticleClick(View view, int position);
}
