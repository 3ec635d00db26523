/*
 * Builds Link objects, each with a type, a target value and page regions, as an android.sax parser
 * walks link elements. The listeners from bindListeners share local state across elements, so they
 * must be bound before parsing starts; reset empties the collected list.
 */
package com.evsanor.pressreader.android.core.article

import android.sax.Element

data class Link(val type: String, val value: String, val rects: List<PageRegion>) {
    val url: String by lazy {
        value.asAbsoluteUrl()
    }

    class Parser(private val element: Element) {
        val links = mutableListOf<Link>()

        fun bindListeners() {
            var type = ""
            var target = ""
            val rects = mutableListOf<PageRegion>()

            element.setStartElementListener {
                // A missing attribute keeps the value from the previous link element.
                type = it.getValue("type") ?: type
                target = it.getValue("target") ?: target
            }
            element.getChild("rect").setEndTextElementListener { text ->
                val parsedData = PageRegion.parse(text)
                // Rect text that PageRegion.parse cannot read is dropped.
                if (parsedData != null) rects += parsedData
            }
            element.setEndElementListener {
                // Each Link gets its own copy of the regions, because the shared list is cleared
                // for the next element.
                links += Link(type, target, ArrayList(rects))
                rects.clear()
            }
        }

        fun reset() {
            links.clear()
        }
    }
}

private val String.isAbsoluteUrl: Boolean
    get() = startsWith("http") || startsWith("mailto:") || startsWith("tel:")

private fun String.asAbsoluteUrl() = if (this.isAbsoluteUrl) this else "http://$this"
