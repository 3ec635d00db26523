/*
 * TocModel wraps one MyLibraryItem and exposes its issue date, the item itself and its table of
 * contents as RxJava Singles. The sections Single walks the layout's ordered pages and merges runs
 * of pages with the same section name into one Section by moving its end page forward. It marks a
 * Section selected when the item's current page falls within its page range. When no page has a
 * section name, it builds one Section per page instead. The work runs on the computation
 * scheduler, so callers must observe the result on the thread they need.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.toc.model

import com.evsanor.pressreader.android.core.article.Section
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Date

class TocModel(private val item: MyLibraryItem) {
    /**
     * item.issueDate is read when the getter is called, not when the Single is subscribed.
     */
    val issueDate: Single<Date>
        get() = Single.just(item.issueDate)

    val issue: Single<MyLibraryItem>
        get() = Single.just(item)

    /**
     * Each read of this property builds a new Single, so every subscriber walks the pages again.
     */
    val sections: Single<List<Section>>
        get() = Single.fromCallable<List<Section>> {
            val sections = arrayListOf<Section>()
            var prevSection: Section? = null
            // Repeated section names on non-adjacent pages become separate entries
            item.layout.getOrderedPages(false).forEach { page ->
                //look for the last page of the section
                if (prevSection != null && prevSection?.startPage?.section == page.section) {
                    // Example: pages 1–3 named "News" give one Section from 1 to 3, and isSelected
                    // is recomputed on each extension, so a current page of 3 is selected. Pages
                    // with an empty name do not reset prevSection, so "News", "", "News" is merged
                    // into one range from 1 to 3.
                    prevSection!!.endPage = page
                    prevSection!!.isSelected =
                        (item.currentPage in prevSection!!.startPage.number..prevSection!!.endPage.number)
                } else if (page.section.isNotEmpty()) {
                    val section = Section(page)
                    prevSection = section
                    section.isSelected = (item.currentPage in section.startPage.number..section.endPage.number)
                    sections.add(section)
                }
            }
            // Fallback for layouts with no named sections: every page becomes its own single-page
            // entry.
            if (sections.isEmpty()) {
                for (page in item.layout.getOrderedPages(false)) {
                    val section = Section(page)
                    prevSection = section
                    section.isSelected = (item.currentPage in section.startPage.number..section.endPage.number)
                    sections.add(section)
                }

            }
            // Returns a read-only List view of the collected sections.
            sections.toList()
        }.subscribeOn(Schedulers.computation())
}
