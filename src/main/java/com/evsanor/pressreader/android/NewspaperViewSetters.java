/*
 * Static helpers that each assign one value straight into a field of a NewspaperView, with no null
 * check. The method names differ from the fields they write: setPageListener, for example, fills
 * settings, and setArticleListener fills layoutRepository.
 */
package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.radio.loader.RadioItemLoader;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel;

public final class NewspaperViewSetters {
    public static void setPageListener(NewspaperView instance, AppConfig value) {
        instance.settings = value;
    }

    public static void setArticleListener(NewspaperView instance, RadioItemLoader value) {
        instance.layoutRepository = value;
    }

    public static void setArticlesPresenter(NewspaperView instance, ArticlesViewModel value) {
        instance.articlesViewFactory = value;
    }
}
