package com.evsanor.pressreader.android.reading.nativeflow;

import kotlin.b0.c.a;

/**
 * Stateless singleton that calls ArticleDetailsView.access$4200 and always returns null.
 */
public final class ArticleDetailsAction4200 implements a {
    public static final ArticleDetailsAction4200 INSTANCE = new ArticleDetailsAction4200();

    private ArticleDetailsAction4200() {
    }

    @Override
    public final Object invoke() {
        ArticleDetailsView.access$4200();
        return null;
    }
}
