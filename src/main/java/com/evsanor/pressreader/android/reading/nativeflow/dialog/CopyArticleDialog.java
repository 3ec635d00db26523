/*
 * Screen-sized, untitled dialog that hosts a CopyArticleView for one article, whose dismiss
 * callback closes this dialog.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.evsanor.pressreader.android.core.article.Article;

public class CopyArticleDialog extends ScreenSizedDialog {

    private Article article;

    public CopyArticleDialog(Context context, Article article) {
        super(context);
        this.article = article;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The listener lets the hosted view close the dialog that contains it.
        CopyArticleView copyArticleView = new CopyArticleView(getContext(), new CopyArticleView.DismissListener() {
            @Override
            public void onDismiss() {
                CopyArticleDialog.this.dismiss();
            }
        });
        copyArticleView.setArticle(article);
        setContentView(copyArticleView);
    }
}
