package com.evsanor.pressreader.android.reading.nativeflow;

import com.evsanor.pressreader.android.core.resources.LanguageCatalog;

/**
 * Pairs an ISO string getter with a handler for a chosen LanguageCatalog.Language.
 */
public interface ArticleLanguageProvider {
    String getTranslatedLanguageIso();

    void onLanguageSelected(LanguageCatalog.Language language);
}
