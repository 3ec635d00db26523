package com.evsanor.pressreader.android.radio.events

import com.evsanor.pressreader.android.readaloud.queue.ThumbnailLoader

/**
 * Posted on the RxBus when the radio service has a new source of articles to play.
 */
class ArticleLoadEvent(val provider: ThumbnailLoader)
