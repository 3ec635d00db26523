/*
 * Builds a reader Page from one document page: number, name and section all come from the page
 * number, bounds span the page size from the origin, and words holds only the Hyperlink elements,
 * turned into Links.
 */
package com.evsanor.pressreader.android.core.mylibrary.document

import com.evsanor.pressreader.android.core.article.Link
import com.evsanor.pressreader.android.core.article.Page
import com.evsanor.pressreader.android.core.article.PageRegion
import com.evsanor.pressreader.android.publications.model.Document

class DocumentPage(data: Document.Format.Page) : Page() {
    private val pageData: Document.Format.Page = data

    init {
        number = data.pageNumber
        name = number.toString()
        section = number.toString()
        indexes = IntArray(2) { 50 }
        bounds = PageRegion(0, 0, data.width, data.height)

        // Null elements leave words null rather than empty.
        words = data.elements
                ?.filter { it.type == "Hyperlink" }
                ?.map { el ->
                    Link(el.type, el.url,
                    el.areas.map { area -> PageRegion(area.x.toInt(), area.y.toInt(), area.width.toInt(), area.height.toInt()) })
                }
                ?.toMutableList()
    }
}
