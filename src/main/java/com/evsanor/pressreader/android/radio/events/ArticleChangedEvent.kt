/*
 * Event pairing the newly current radio article with why it changed.
 */
package com.evsanor.pressreader.android.radio.events

import com.evsanor.pressreader.android.radio.model.RadioArticle

data class ArticleChangedEvent(val article: RadioArticle, val reason: ChangeReason)
