/*
 * Builds ArticlesViewModel instances for Dagger from two providers, one for a TrackerDispatcher
 * and one for an AdViewFactory. get() reads both providers and hands the values to newInstance,
 * the one place where the constructor is called.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlesview;

import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ArticlesPresenterFactory implements Factory<ArticlesViewModel> {
    private final Provider<TrackerDispatcher> sourceProvider;
    private final Provider<AdViewFactory> viewProvider;

    public ArticlesPresenterFactory(Provider<TrackerDispatcher> sourceProvider, Provider<AdViewFactory> viewProvider) {
        this.sourceProvider = sourceProvider;
        this.viewProvider = viewProvider;
    }

    @Override
    public ArticlesViewModel get() {
        // The providers are read on each call, not once at construction, so every get() returns a
        // new ArticlesViewModel built from whatever the providers return at that moment.
        return newInstance(sourceProvider.get(), viewProvider.get());
    }

    public static ArticlesPresenterFactory create(Provider<TrackerDispatcher> sourceProvider, Provider<AdViewFactory> viewProvider) {
        return new ArticlesPresenterFactory(sourceProvider, viewProvider);
    }

    public static ArticlesViewModel newInstance(TrackerDispatcher tracker, AdViewFactory adViewFactory) {
        return new ArticlesViewModel(tracker, adViewFactory);
    }
}
