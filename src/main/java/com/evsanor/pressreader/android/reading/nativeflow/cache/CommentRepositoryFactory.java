/*
 * Dagger factory for CommentRepository: each get() builds a new repository from the
 * ServiceRepository its provider returns, and nothing is cached. The static newInstance lets
 * callers that already hold a ServiceRepository build one without a provider.
 */
package com.evsanor.pressreader.android.reading.nativeflow.cache;

import com.evsanor.pressreader.android.core.ServiceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CommentRepositoryFactory implements Factory<CommentRepository> {
    private final Provider<ServiceRepository> provider;

    public CommentRepositoryFactory(Provider<ServiceRepository> provider) {
        this.provider = provider;
    }

    public static CommentRepositoryFactory create(Provider<ServiceRepository> provider) {
        return new CommentRepositoryFactory(provider);
    }

    public static CommentRepository newInstance(ServiceRepository provider) {
        return new CommentRepository(provider);
    }

    @Override
    public CommentRepository get() {
        return newInstance(provider.get());
    }
}
