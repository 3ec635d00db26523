/*
 * Builds a PageSizer through ReaderViewModule.provideAltReaderView, pulling a Context from its
 * provider on each get. ReaderViewFactory follows the same path through provideReaderView.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;

import javax.inject.Provider;

import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AltReaderViewFactory implements Factory<PageSizer> {
    private final ReaderViewModule module;

    private final Provider<Context> contextProvider;

    public AltReaderViewFactory(ReaderViewModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static AltReaderViewFactory create(ReaderViewModule module, Provider<Context> contextProvider) {
        return new AltReaderViewFactory(module, contextProvider);
    }

    public static PageSizer provideInstance(ReaderViewModule module, Context context) {
        return Preconditions.checkNotNullFromProvides(module.provideAltReaderView(context));
    }

    @Override
    public PageSizer get() {
        // The Context is fetched on every call, so each get builds a fresh PageSizer whose height
        // uses that context's status bar; a null result from the module throws.
        return provideInstance(module, contextProvider.get());
    }
}
