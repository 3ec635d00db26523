package com.evsanor.pressreader.android.reading.nativeflow.blocks2

fun ArticleBlock.textLength() = article.text?.length ?: 0
/**
 * Headline characters weigh 1.5 each: a 40-character headline gives 60.0, and no headline gives 0.0.
 */
fun ArticleBlock.headlineWeight() = (article.lead?.text?.length ?: 0) * 1.5
