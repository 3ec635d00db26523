/*
 * Feed item that holds a title and a description and always reports type 24.
 */
package unnamed

import com.evsanor.pressreader.android.reading.nativeflow.blocks2.FeedEvents

class TitleDescriptionItem(
    type: FeedEvents.CollectionType,
    val title: String,
    val description: String) : FeedEvents(type)
{
 override fun getType(): Int = 24
}
