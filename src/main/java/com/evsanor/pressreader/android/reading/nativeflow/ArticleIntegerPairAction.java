/*
 * A stateless singleton Function2 that passes its two arguments, cast to Integer, to
 * ArticleDetailsView.access$3900 and returns null.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import kotlin.jvm.functions.Function2;

public final class ArticleIntegerPairAction implements Function2 {
    public static final ArticleIntegerPairAction INSTANCE = new ArticleIntegerPairAction();

    private ArticleIntegerPairAction() {
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // A non-Integer argument throws ClassCastException here.
        ArticleDetailsView.access$3900((Integer) first, (Integer) second);
        return null;
    }
}
