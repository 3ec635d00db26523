/*
 * Holder for the article footer card. create inflates the footer layout in the parent's context
 * without attaching it, and the private constructor makes create the only way to build one.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.ResIdsMain;

public class ArticleFooterHolder extends ArticleCardHolder {

    private ArticleFooterHolder(View itemView) {
        super(itemView);
    }

    public static ArticleFooterHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.cv_article_footer, parent, false);
        return new ArticleFooterHolder(view);
    }
}
