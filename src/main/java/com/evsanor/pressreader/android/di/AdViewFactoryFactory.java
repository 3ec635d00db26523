package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the AdViewFactory that FrameworkHolder.getFramework returns. The field is named
 * articlesPresenter but holds the FrameworkHolder.
 */
public final class AdViewFactoryFactory implements Factory<AdViewFactory> {
    private final FrameworkHolder articlesPresenter;

    public AdViewFactoryFactory(FrameworkHolder articlesPresenter) {
        this.articlesPresenter = articlesPresenter;
    }

    public static AdViewFactoryFactory create(FrameworkHolder articlesPresenter) {
        return new AdViewFactoryFactory(articlesPresenter);
    }

    public static AdViewFactory provideInstance(FrameworkHolder articlesPresenter) {
        return Preconditions.checkNotNullFromProvides(articlesPresenter.getFramework());
    }

    @Override
    public AdViewFactory get() {
        // Each call reads getFramework again, so a change in the holder shows in later calls.
        return provideInstance(articlesPresenter);
    }
}
