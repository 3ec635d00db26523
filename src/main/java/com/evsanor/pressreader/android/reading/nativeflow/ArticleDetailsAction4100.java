package com.evsanor.pressreader.android.reading.nativeflow;

import kotlin.b0.c.a;

/**
 * Stateless singleton that calls ArticleDetailsView.access$4100 and always returns null.
 */
public final class ArticleDetailsAction4100 implements a {
    public static final ArticleDetailsAction4100 INSTANCE = new ArticleDetailsAction4100();

    private ArticleDetailsAction4100() {
    }

    @Override
    public final Object invoke() {
        ArticleDetailsView.access$4100();
        return null;
    }
}
