/*
 * Dagger-style Factory that builds a new ExternalSystemRepository on every get() or create(); the
 * factory itself is a lazily created singleton through the holder idiom.
 */
package com.evsanor.pressreader.android.auth;

import dagger.internal.Factory;

public final class ExternalSystemRepositoryFactory implements Factory<ExternalSystemRepository> {
    public static ExternalSystemRepository create() {
        return new ExternalSystemRepository();
    }

    @Override
    public ExternalSystemRepository get() {
        return create();
    }

    private static final class Holder {
        private static final ExternalSystemRepositoryFactory INSTANCE = new ExternalSystemRepositoryFactory();
    }

    public static ExternalSystemRepositoryFactory getInstance() {
        return ExternalSystemRepositoryFactory.Holder.INSTANCE;
    }
}
