/*
 * Chooses a holder for each view type. Type 1 gets a section header, types 2 and 101 to 106 get an
 * article holder whose layout depends on useCompactLayout, and every other type is left to the
 * parent factory.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.view.ViewGroup

class FeedCardAdapter(
        private val useCompactLayout: Boolean
) : ViewHolderFactory() {

    override fun createViewHolder(group: ViewGroup?, viewType: Int): FlowItemHolder<*> {
        return when (viewType) {
            1 -> SectionHeaderViewHolder.create(group)
            2,
            101,
            102,
            103,
            104,
            105,
            106 -> {
                if (useCompactLayout) {
                    TitleDescriptionArticleHolder.create(group)
                } else {
                    ImageTextArticleHolder.create(group)
                }
            }
            else -> super.createViewHolder(group, viewType)
        }
    }
}
