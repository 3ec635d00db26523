package com.evsanor.pressreader.android.reading.nativeflow;

import kotlin.b0.c.p;

/**
 * Both arguments are cast to Integer, so other types throw ClassCastException. Always returns
 * null.
 */
public final class ArticleIntegerPairAction implements  p {
    public static final ArticleIntegerPairAction INSTANCE = new ArticleIntegerPairAction();

    private ArticleIntegerPairAction() {
    }

    @Override
    public final Object m(Object first, Object second) {
        ArticleDetailsView.access$3900((Integer) first, (Integer) second);
        return null;
    }
}
