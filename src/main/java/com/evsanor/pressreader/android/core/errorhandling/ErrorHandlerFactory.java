/*
 * Dagger-style Factory that gives a new CrashlyticsErrorHandler, typed as the concrete class, on
 * each get(); the factory is a lazy holder-idiom singleton.
 */
package com.evsanor.pressreader.android.core.errorhandling;

import dagger.internal.Factory;

public final class ErrorHandlerFactory implements Factory<CrashlyticsErrorHandler> {
    public static CrashlyticsErrorHandler create() {
        return new CrashlyticsErrorHandler();
    }

    @Override
    public CrashlyticsErrorHandler get() {
        return create();
    }

    private static final class Holder {
        private static final ErrorHandlerFactory INSTANCE = new ErrorHandlerFactory();
    }

    public static ErrorHandlerFactory getInstance() {
        return ErrorHandlerFactory.Holder.INSTANCE;
    }
}
