/*
 * Provides a ViewModelFactory built from the injected map of ViewModel classes to their providers.
 * Each get fetches the map and constructs a new ViewModelFactory, with no null check on the
 * result.
 */
package com.evsanor.pressreader.android.di;

import java.util.Map;

import javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Wraps the map from ViewModel class to provider in a ViewModelFactory. It calls the constructor
 * directly rather than going through a module or Preconditions.checkNotNullFromProvides.
 */
public final class ViewModelFactoryFactory implements Factory<ViewModelFactory> {
  /**
   * The map itself comes through a provider, so it is obtained fresh on each get instead of once
   * at construction.
   */
  private final Provider<Map<Class<? extends androidx.lifecycle.ViewModel>, Provider<androidx.lifecycle.ViewModel>>> viewModelMapProvider;

  public ViewModelFactoryFactory(
      Provider<Map<Class<? extends androidx.lifecycle.ViewModel>, Provider<androidx.lifecycle.ViewModel>>> viewModelMapProvider) {
    this.viewModelMapProvider = viewModelMapProvider;
  }

  public static ViewModelFactoryFactory create(
      Provider<Map<Class<? extends androidx.lifecycle.ViewModel>, Provider<androidx.lifecycle.ViewModel>>> viewModelMapProvider) {
    return new ViewModelFactoryFactory(viewModelMapProvider);
  }

  public static ViewModelFactory provideViewModelFactory(
      Map<Class<? extends androidx.lifecycle.ViewModel>, Provider<androidx.lifecycle.ViewModel>> viewModelMap) {
    // Because this uses a constructor rather than a module method, the result cannot be null, so
    // no Preconditions check is applied.
    return new ViewModelFactory(viewModelMap);
  }

  @Override
  public ViewModelFactory get() {
    return provideViewModelFactory(viewModelMapProvider.get());
  }
}
