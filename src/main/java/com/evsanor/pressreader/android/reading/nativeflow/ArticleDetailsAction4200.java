/*
 * A stateless singleton Function0 whose invoke calls ArticleDetailsView.access$4200 and returns
 * null, so that call can be passed around as a function value.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import kotlin.jvm.functions.Function0;

public final class ArticleDetailsAction4200 implements Function0 {
    public static final ArticleDetailsAction4200 INSTANCE = new ArticleDetailsAction4200();

    private ArticleDetailsAction4200() {
    }

    @Override
    public final Object invoke() {
        ArticleDetailsView.access$4200();
        return null;
    }
}
