package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.errorhandling.CrashlyticsErrorHandler;
import com.evsanor.pressreader.android.core.errorhandling.ErrorHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies ErrorHandler by passing a CrashlyticsErrorHandler to AppModule.bindErrorHandler. The handler
 * is resolved again on each get(), since nothing here is cached.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BindErrorHandlerFactory implements Factory<ErrorHandler> {
  private final AppModule module;

  private final Provider<CrashlyticsErrorHandler> errorHandlerProvider;

  public BindErrorHandlerFactory(AppModule module,
      Provider<CrashlyticsErrorHandler> errorHandlerProvider) {
    this.module = module;
    this.errorHandlerProvider = errorHandlerProvider;
  }

  @Override
  public ErrorHandler get() {
    return provideInstance(module, errorHandlerProvider.get());
  }

  public static BindErrorHandlerFactory create(AppModule module,
      Provider<CrashlyticsErrorHandler> errorHandlerProvider) {
    return new BindErrorHandlerFactory(module, errorHandlerProvider);
  }

  public static ErrorHandler provideInstance(AppModule module, CrashlyticsErrorHandler errorHandler) {
    // A null from bindErrorHandler becomes a NullPointerException here instead of being injected.
    return Preconditions.checkNotNullFromProvides(module.bindErrorHandler(errorHandler));
  }
}
