/*
 * Factory that builds a new ReadingMapService on each get call, taking a fresh StatisticsSender
 * from the injected provider every time.
 */
package com.evsanor.pressreader.android.core.tracking;

import com.evsanor.pressreader.android.core.net.StatisticsSender;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReadingMapServiceFactory implements Factory<ReadingMapService> {
    private final Provider<StatisticsSender> provider;

    public ReadingMapServiceFactory(Provider<StatisticsSender> provider) {
        this.provider = provider;
    }

    public static ReadingMapServiceFactory create(Provider<StatisticsSender> provider) {
        return new ReadingMapServiceFactory(provider);
    }

    /**
     * Lets callers outside the injection graph build the service. This works because the service
     * constructor is package-private and this class is in the same package.
     */
    public static ReadingMapService newInstance(StatisticsSender apiClient) {
        return new ReadingMapService(apiClient);
    }

    @Override
    public ReadingMapService get() {
        return newInstance(provider.get());
    }
}
