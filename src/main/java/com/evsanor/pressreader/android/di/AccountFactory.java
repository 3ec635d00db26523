package com.evsanor.pressreader.android.di;

import com.evsanor.pressreader.android.core.ServiceRepository;

/**
 * Supplies the ServiceRepository that BooksDataModule.getServiceManager returns.
 */
public final class AccountFactory implements f.b.d_2<ServiceRepository> {
    private final BooksDataModule component;

    public AccountFactory(BooksDataModule component) {
        this.component = component;
    }

    public static AccountFactory create(BooksDataModule component) {
        return new AccountFactory(component);
    }

    public static ServiceRepository provideInstance(BooksDataModule component) {
        return f.b.g_2.d(component.getServiceManager());
    }

    @Override
    public ServiceRepository get() {
        // Each call asks the module again. Nothing is kept between calls.
        return provideInstance(component);
    }
}
