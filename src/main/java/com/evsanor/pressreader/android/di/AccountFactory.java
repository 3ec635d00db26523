/*
 * Supplies the ServiceRepository that BooksDataModule.getServiceManager returns, through Dagger's
 * Factory interface. The get method and the static provideInstance both reach the module along one
 * path.
 */
package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.ServiceRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AccountFactory implements Factory<ServiceRepository> {
    private final BooksDataModule component;

    public AccountFactory(BooksDataModule component) {
        this.component = component;
    }

    public static AccountFactory create(BooksDataModule component) {
        return new AccountFactory(component);
    }

    public static ServiceRepository provideInstance(BooksDataModule component) {
        // Dagger's checkNotNullFromProvides throws if the module hands back null, so get never
        // returns null.
        return Preconditions.checkNotNullFromProvides(component.getServiceManager());
    }

    @Override
    public ServiceRepository get() {
        return provideInstance(component);
    }
}
