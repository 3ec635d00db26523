/*
 * Holder for the article header card. create inflates the header layout in the parent's context
 * without attaching it, and the private constructor makes create the only way to build one.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.ResIdsMain;

public class ArticleHeaderHolder extends ArticleCardHolder {

    private ArticleHeaderHolder(View itemView) {
        super(itemView);
    }

    public static ArticleHeaderHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.cv_article_header, parent, false);
        return new ArticleHeaderHolder(view);
    }
}
