/*
 * Builds a DeepLinkHandler from an AppConfig, a ScreenNavigator and MyLibraryEvents: create stores
 * three providers, and get pulls one value from each, in that order, and passes them to the static
 * newInstance, which calls the constructor, so each handler gets whatever the providers return at
 * that moment.
 */
package com.evsanor.pressreader.android.deeplinking;

import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for DeepLinkHandler. Each get() builds a new instance.
 */
public final class DeepLinkHandlerFactory implements Factory<DeepLinkHandler> {

    /**
     * The providers are read only inside get, so building the factory creates none of the
     * handler's inputs.
     */
    private final Provider<AppConfig> appConfigProvider;
    private final Provider<ScreenNavigator> screenNavigatorProvider;
    private final Provider<MyLibraryEvents> myLibraryEventsProvider;

    public DeepLinkHandlerFactory(Provider<AppConfig> appConfigProvider, Provider<ScreenNavigator> screenNavigatorProvider,
                                  Provider<MyLibraryEvents> myLibraryEventsProvider) {
        this.appConfigProvider = appConfigProvider;
        this.screenNavigatorProvider = screenNavigatorProvider;
        this.myLibraryEventsProvider = myLibraryEventsProvider;
    }

    public static DeepLinkHandlerFactory create(Provider<AppConfig> appConfigProvider, Provider<ScreenNavigator> screenNavigatorProvider,
                                                Provider<MyLibraryEvents> myLibraryEventsProvider) {
        return new DeepLinkHandlerFactory(appConfigProvider, screenNavigatorProvider, myLibraryEventsProvider);
    }

    /**
     * The parameter order matches the handler's constructor, and code that already holds the three
     * objects can call this without any provider.
     */
    public static DeepLinkHandler newInstance(AppConfig appConfig, ScreenNavigator screenNavigator, MyLibraryEvents myLibraryEvents) {
        return new DeepLinkHandler(appConfig, screenNavigator, myLibraryEvents);
    }

    @Override
    public DeepLinkHandler get() {
        return newInstance(appConfigProvider.get(), screenNavigatorProvider.get(), myLibraryEventsProvider.get());
    }
}
