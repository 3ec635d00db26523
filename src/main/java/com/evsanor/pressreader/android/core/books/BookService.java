package com.evsanor.pressreader.android.core.books;

import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.books.drm.model.License;
import com.evsanor.pressreader.android.core.catalog.books.model.Book;
import com.evsanor.pressreader.android.core.catalog.books.model.BookContentAvailability;
import com.evsanor.pressreader.android.core.catalog.books.model.BookPagedResult;
import com.evsanor.pressreader.android.core.catalog.books.model.BookPurchaseProduct;
import com.evsanor.pressreader.android.core.catalog.books.model.BookRenewLicense;
import com.evsanor.pressreader.android.core.mylibrary.book.LibraryItem;

import g.b.x;

import java.util.List;

import kotlin.b0.c.l;
import kotlin.v;

public interface BookService {
    x<Book> fetchBook(Book book);

    x<BookPagedResult> getBooksByFilter(NewspaperFilter newspaperFilter, String nextPageToken, int perPage);

    x<License> getLicense(Book book, boolean w);

    x<BookRenewLicense> renewLicense(Book book);

    x<BookContentAvailability> getBookInfo(Book book);

    x<BookPagedResult> searchBooks(String query, int resultLimit, String nextPageToken);

    x<v> purchaseBook(BookPurchaseProduct purchaseOption);

    Resource<BookPagedResult> getBookResult();

    void requestPage(int pageNumber, l<? super Resource<BookPagedResult>, v> listener);

    boolean hasMoreBooks();

    List<Book> getBooks();

    void clear();

    void reload();

    boolean canReadBook(LibraryItem libraryItem);

    public static final class BookServiceDefaults {
        public static x searchBooks$default(BookService builder, String query, int resultLimit, String nextPageToken, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: searchBooks");
            }
            if ((mask & 4) != 0) {
                nextPageToken = null;
            }
            return builder.searchBooks(query, resultLimit, nextPageToken);
        }

    }

}
