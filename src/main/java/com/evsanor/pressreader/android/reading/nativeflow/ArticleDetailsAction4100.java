/*
 * A stateless singleton Function0 whose invoke calls ArticleDetailsView.access$4100 and returns
 * null, so that call can be passed around as a function value.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import kotlin.jvm.functions.Function0;

public final class ArticleDetailsAction4100 implements Function0 {
    public static final ArticleDetailsAction4100 INSTANCE = new ArticleDetailsAction4100();

    private ArticleDetailsAction4100() {
    }

    @Override
    public final Object invoke() {
        ArticleDetailsView.access$4100();
        return null;
    }
}
