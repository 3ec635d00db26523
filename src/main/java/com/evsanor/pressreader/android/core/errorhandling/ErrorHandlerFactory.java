package com.evsanor.pressreader.android.core.errorhandling;

import f.b.d_2;

public final class ErrorHandlerFactory implements d_2<CrashlyticsErrorHandler> {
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
