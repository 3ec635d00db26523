/*
 * Adapts FrameworkHolder to Dagger's Factory contract, so generated code can either keep a factory
 * made by create or call provideInstance directly.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ads.AdViewFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the AdViewFactory that FrameworkHolder.getFramework returns.
 */
public final class AdViewFactoryFactory implements Factory<AdViewFactory> {
    private final FrameworkHolder frameworkHolder;

    public AdViewFactoryFactory(FrameworkHolder frameworkHolder) {
        this.frameworkHolder = frameworkHolder;
    }

    public static AdViewFactoryFactory create(FrameworkHolder frameworkHolder) {
        return new AdViewFactoryFactory(frameworkHolder);
    }

    public static AdViewFactory provideInstance(FrameworkHolder frameworkHolder) {
        // Each call asks the holder again and throws a NullPointerException if getFramework yields
        // null; no result is kept between calls.
        return Preconditions.checkNotNullFromProvides(frameworkHolder.getFramework());
    }

    @Override
    public AdViewFactory get() {
        return provideInstance(frameworkHolder);
    }
}
