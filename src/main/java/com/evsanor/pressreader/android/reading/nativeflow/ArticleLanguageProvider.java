package com.evsanor.pressreader.android.reading.nativeflow;

import com.evsanor.pressreader.android.core.resources.LanguageCatalog;

/**
 * Pairs an ISO string getter with a setter that takes a LanguageCatalog.Language.
 */
public interface ArticleLanguageProvider {
    String getTranslatedLanguageIso();

    void setTranslatedLanguage(LanguageCatalog.Language language);
}
