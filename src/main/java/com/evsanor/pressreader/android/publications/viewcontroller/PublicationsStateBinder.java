/*
 * Three static setters fill a PublicationSearchController's view model factory, open-book helper
 * and book service fields from outside the class. Each is a plain assignment with no null check,
 * so they can run in any order, and a later call replaces the earlier value.
 */
package com.evsanor.pressreader.android.publications.viewcontroller;

import androidx.lifecycle.ViewModelProvider;

import com.evsanor.pressreader.android.core.books.BookService;
import com.evsanor.pressreader.android.mylibrary.OpenBookHelper;

public final class PublicationsStateBinder {
    public static void setViewModelFactory(PublicationSearchController controller, ViewModelProvider.Factory viewModelFactory) {
        controller.viewModelProvider = viewModelFactory;
    }

    public static void setOpenBookHelper(PublicationSearchController controller, OpenBookHelper openBookHelper) {
        controller.openBookHelper = openBookHelper;
    }

    public static void setBooksRepository(PublicationSearchController controller, BookService booksRepository) {
        controller.booksRepository = booksRepository;
    }
}
