/*
 * Supplies the main-reader PageSizer through ReaderViewModule.provideReaderView.
 * AltReaderViewFactory differs only in calling provideAltReaderView, and both methods end in the
 * same createReaderView.
 */
package com.evsanor.pressreader.android.di;

import android.content.Context;

import javax.inject.Provider;

import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ReaderViewFactory implements Factory<PageSizer> {
    private final ReaderViewModule module;

    private final Provider<Context> contextProvider;

    public ReaderViewFactory(ReaderViewModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static ReaderViewFactory create(ReaderViewModule module, Provider<Context> contextProvider) {
        return new ReaderViewFactory(module, contextProvider);
    }

    public static PageSizer provideInstance(ReaderViewModule module, Context context) {
        return Preconditions.checkNotNullFromProvides(module.provideReaderView(context));
    }

    @Override
    public PageSizer get() {
        // A Context is drawn on each call and the module builds a new PageSizer every time; this
        // factory keeps no result.
        return provideInstance(module, contextProvider.get());
    }
}
