package com.evsanor.pressreader.android.search.viewmodel;

import com.evsanor.pressreader.android.core.ResourceHelper;
import com.evsanor.pressreader.android.core.books.BookService;
import com.evsanor.pressreader.android.permissions.PermissionChecker;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for PublicationsHubViewModel. Each get() builds a new view model.
 */
public final class PublicationsHubViewModelFactory implements Factory<PublicationsHubViewModel> {
    private final Provider<BookService> booksRepositoryProvider;
    private final Provider<ResourceHelper> resourcesManagerProvider;
    private final Provider<PermissionChecker> permissionCheckerProvider;

    public PublicationsHubViewModelFactory(Provider<BookService> booksRepositoryProvider, Provider<ResourceHelper> resourcesManagerProvider, Provider<PermissionChecker> permissionCheckerProvider) {
        this.booksRepositoryProvider = booksRepositoryProvider;
        this.resourcesManagerProvider = resourcesManagerProvider;
        this.permissionCheckerProvider = permissionCheckerProvider;
    }

    public static PublicationsHubViewModelFactory create(Provider<BookService> booksRepositoryProvider, Provider<ResourceHelper> resourcesManagerProvider, Provider<PermissionChecker> permissionCheckerProvider) {
        return new PublicationsHubViewModelFactory(booksRepositoryProvider, resourcesManagerProvider, permissionCheckerProvider);
    }

    public static PublicationsHubViewModel newInstance(BookService booksRepository, ResourceHelper resourcesManager, PermissionChecker permissionChecker) {
        return new PublicationsHubViewModel(booksRepository, resourcesManager, permissionChecker);
    }

    @Override
    public PublicationsHubViewModel get() {
        return newInstance(booksRepositoryProvider.get(), resourcesManagerProvider.get(), permissionCheckerProvider.get());
    }
}
