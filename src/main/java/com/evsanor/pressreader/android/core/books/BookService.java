/*
 * Declares the asynchronous book operations, each returned as an RxJava Single: fetching a book,
 * filtered listing and search with page tokens, licence retrieval and renewal, content
 * availability, and purchase. It also exposes a paged, stateful view of loaded books through
 * getBookResult, requestPage, hasMoreBooks, getBooks, clear and reload, plus a check on whether a
 * library item can be read. The nested helper fills in defaulted arguments for searchBooks before
 * delegating to the interface call.
 */
package com.evsanor.pressreader.android.core.books;

import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.books.drm.model.License;
import com.evsanor.pressreader.android.core.catalog.books.model.Book;
import com.evsanor.pressreader.android.core.catalog.books.model.BookContentAvailability;
import com.evsanor.pressreader.android.core.catalog.books.model.BookPagedResult;
import com.evsanor.pressreader.android.core.catalog.books.model.BookPurchaseProduct;
import com.evsanor.pressreader.android.core.catalog.books.model.BookRenewLicense;
import com.evsanor.pressreader.android.core.mylibrary.book.MyLibraryBookItem;

import io.reactivex.Single;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface BookService {
    Single<Book> fetchBook(Book book);

    Single<BookPagedResult> getBooksByFilter(NewspaperFilter newspaperFilter, String nextPageToken, int perPage);

    Single<License> getLicense(Book book, boolean w);

    Single<BookRenewLicense> renewLicense(Book book);

    Single<BookContentAvailability> getBookInfo(Book book);

    Single<BookPagedResult> searchBooks(String query, int resultLimit, String nextPageToken);

    Single<Unit> purchaseBook(BookPurchaseProduct purchaseOption);

    Resource<BookPagedResult> getBookResult();

    void requestPage(int pageNumber, Function1<? super Resource<BookPagedResult>, Unit> listener);

    boolean hasMoreBooks();

    List<Book> getBooks();

    void clear();

    void reload();

    boolean canReadBook(MyLibraryBookItem libraryItem);

    public static final class BookServiceDefaults {
        /**
         * Applies defaults by bit mask: bit 4 marks the third argument as omitted, so a mask of 4
         * turns any given nextPageToken into null before delegating. A non-null obj signals a
         * super call and is rejected with an exception.
         */
        public static Single searchBooks$default(BookService builder, String query, int resultLimit, String nextPageToken, int mask, Object obj) {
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
