/*
 * Pairs an article id with its vote result array.
 */
package com.evsanor.pressreader.android.reading.nativeflow.markers

class ArticleVotes(val articleId: String, val voteResult: IntArray)
