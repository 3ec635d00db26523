package com.evsanor.pressreader.android.di.module;

import com.evsanor.pressreader.android.radio.model.RadioArticle;

/**
 * Implementations either accept or reject articles.
 */
public interface ItemFilter {

    /**
     * @param item The article to check.
     * @return <tt>true</tt> if the article is accepted, <tt>false</tt> otherwise.
     */
    boolean matches(RadioArticle item);
}
