/*
 * Chooses a flow item holder factory by device class and builds holders from integer view types.
 * On tablets the extended factory creates its own holders for the article types: the image item
 * holder for 104 and the article item holder for the rest. It refreshes each of them right after
 * creating it. On other devices the basic factory lets the parent ViewHolderFactory build every
 * type except the section header, then refreshes the article types. In both factories view type 1
 * becomes a section header.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.view.ViewGroup
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.ArticleItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.ImageItemHolder

class ArticleAdapterFactory {
    companion object Factory {
        /**
         * Checks the device on every call and returns a new factory each time.
         */
        fun create() : ViewHolderFactory {
            return if(DisplayUtils.isTablet()){
                ExtendedArticleAdapter()
            } else{
                BasicArticleAdapter()
            }
        }
    }

    class ExtendedArticleAdapter : ViewHolderFactory(){
        override fun createViewHolder(parent: ViewGroup?, viewType: Int): FlowItemHolder<*> {
            return when (viewType) {
                1 -> SectionHeaderViewHolder.create(parent)
                // Page sets (8) get their own holder only here; the basic factory leaves type 8 to
                // the parent.
                8 -> PageSetViewHolder.create(parent)
                // Article view types share the grid item holder, except 104
                2, 101, 102, 103, 105, 106 -> {
                    val holder = ArticleItemHolder.create(parent)
                    holder.refresh()

                    holder
                }
                104 -> {
                    val holder = ImageItemHolder.create(parent)
                    holder.refresh()

                    holder
                }
                else -> super.createViewHolder(parent, viewType)
            }
        }
    }

    class BasicArticleAdapter : ViewHolderFactory() {
        override fun createViewHolder(parent: ViewGroup?, viewType: Int): FlowItemHolder<*> {
            return when (viewType) {
                1 -> SectionHeaderViewHolder.create(parent)
                else -> {
                    val viewHolder = super.createViewHolder(parent, viewType)
                    // Article view types are refreshed right after creation
                    when (viewType) {
                        2, 101, 102, 103, 104, 105, 106 -> viewHolder.refresh()
                        else -> { }
                    }
                    viewHolder
                }
            }
        }
    }
}
