package com.evsanor.pressreader.android.reading.nativeflow.blocks2

fun ArticleBlock.textLength() = article.text?.length ?: 0
/**
 * Lead characters weigh 1.5 each: a 40-character lead gives 60.0, and no lead gives 0.0.
 */
fun ArticleBlock.leadWeight() = (article.lead?.text?.length ?: 0) * 1.5
