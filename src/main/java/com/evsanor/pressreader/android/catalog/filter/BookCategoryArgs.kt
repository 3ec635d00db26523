/*
 * Carries a NewspaperFilter, the BookCategory list and an anchor View together as one HubUiState
 * value.
 */
package com.evsanor.pressreader.android.catalog.filter

import android.view.View

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.model.BookCategory

class BookCategoryArgs(
    val filter: NewspaperFilter,
    val categories: List<BookCategory>,
    val anchor: View
) : HubUiState()
