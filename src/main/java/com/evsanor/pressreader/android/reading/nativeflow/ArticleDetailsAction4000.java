/*
 * A stateless singleton Function0 whose invoke calls ArticleDetailsView.access$4000 and returns
 * null, so that call can be passed around as a function value.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import kotlin.jvm.functions.Function0;

public final class ArticleDetailsAction4000 implements Function0 {
    public static final ArticleDetailsAction4000 INSTANCE = new ArticleDetailsAction4000();

    private ArticleDetailsAction4000() {
    }

    @Override
    public final Object invoke() {
        ArticleDetailsView.access$4000();
        return null;
    }
}
