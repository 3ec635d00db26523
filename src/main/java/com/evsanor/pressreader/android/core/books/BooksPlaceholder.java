/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.evsanor.pressreader.android.core.books;

public final class BooksPlaceholder {
}
