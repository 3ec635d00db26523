/*
 * Action that opens a library item in its reader screen. invoke builds the item's intent, adds the
 * article id when it is non-empty and the page number when it is above zero, starts the activity,
 * then runs the optional callback. OpenNewspaperHelper hands it to AccessChecker.checkAccess, so
 * it runs only if that check invokes it. It returns null as its Unit result.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OpenItemAction implements Function0<Unit> {
    public final MyLibraryItem item;
    public final Runnable callback;
    public final NewspaperInfo info;
    public final Activity activity;

    public OpenItemAction(MyLibraryItem item, NewspaperInfo paper, Activity activity, final Runnable callback) {
        this.item = item;
        this.info = paper;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final Unit invoke() {
        final Intent intent = AppContainer.peekInstance().getThemeHolder().createItemIntent(item);
        if (!TextUtils.isEmpty(this.info.articleId)) {
            intent.putExtra("article_id", this.info.articleId);
        }
        if (this.info.pageNumber > 0) {
            intent.putExtra("page_number", this.info.pageNumber);
        }
        this.activity.startActivity(intent);
        if (this.callback != null) {
            this.callback.run();
        }
        return null;
    }
}
