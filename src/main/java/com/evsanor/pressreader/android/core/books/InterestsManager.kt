/*
 * Gathers interests for a service: the user's own interests plus recommendations, and a paged
 * search over all interests. Both paths merge lists with join, which skips items already present.
 * A search resets state and stores the query; each searchNext then asks for the page after the
 * distinct results collected so far. A generation counter lets a page that arrives after a newer
 * search or reset leave the shared search state alone.
 */
package com.evsanor.pressreader.android.core.books

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.models.Interest
import com.evsanor.pressreader.android.core.catalog2.InterestRepository
import com.evsanor.pressreader.android.core.catalog2.PageIndex
import io.reactivex.Single

class InterestsManager(
    private val service: Service
) {

    var searchInterestsOffset = 0
    private val pageSize = 150
    private val interestService =
        InterestRepository(
            PageIndex(pageSize)
        )

    private val _interests =
        ArrayList<Interest>()
    val interests: List<Interest> = _interests
    val searchInterests: MutableList<Interest> = ArrayList()
    private var searchInterestsQuery = ""
    /**
     * Incremented by reset; pages tagged with an older value are stale.
     */
    private var searchGeneration = 0

    fun reset() {
        searchGeneration++
        searchInterests.clear()
        searchInterestsOffset = 0
        searchInterestsQuery = ""
    }

    // Adds the interests not yet present and returns how many were added
    fun join(
        interests: MutableList<Interest>,
        newInterests: List<Interest>
    ): Int {
        var addedInterests = 0
        newInterests.map {
            if (!interests.contains(it)) {
                interests.add(it)
                addedInterests++

            }
        }
        return addedInterests
    }

    fun loadUserInterests(): Single<List<Interest>> {

        // Cleared when called, before the Single runs, so the lists stay empty until the load
        // succeeds and remain empty if it fails.
        _interests.clear()
        _selectedInterests.clear()

        val loadedInterests = arrayListOf<Interest>()
        val loadedSelectedInterests = arrayListOf<Interest>()
        return interestService.getUserInterests(service)
            .flatMap { userInterests ->
                loadedInterests.addAll(userInterests)
                loadedSelectedInterests.addAll(userInterests)
                return@flatMap interestService.getRecommendedInterests(service, userInterests)
            }.map { recommendedInterests ->
                join(loadedInterests, recommendedInterests)
                _interests.addAll(loadedInterests)
                _selectedInterests.addAll(loadedSelectedInterests)
                return@map interests
            }
    }

    fun search(query: String): Single<List<Interest>> {
        reset()
        searchInterestsQuery = query

        return searchNext()
    }

    @Synchronized
    fun searchNext(): Single<List<Interest>> {
        return when {
            // The query is empty after reset, so no request is made.
            searchInterestsQuery.isEmpty() -> Single.just(emptyList())
            else -> {
                val generation = searchGeneration
                interestService.searchInterests(
                    service,
                    searchInterestsQuery,
                    searchInterestsOffset
                ).map { synchronized(this) { if (generation == searchGeneration) it.updateSearchOffset() else it } }
            }
        }
    }

    private fun List<Interest>.updateSearchOffset(): List<Interest> {
        // The offset grows by new distinct items only: a page of 150 with 10 already held moves it
        // by 140.
        searchInterestsOffset += join(searchInterests, this)
        return this
    }

    private val _selectedInterests = arrayListOf<Interest>()
    private val selectedInterests: List<Interest> = _selectedInterests
    private val _pendingInterests = arrayListOf<Interest>()
    private val pendingInterests: List<Interest> = _pendingInterests
    val maxInterests = pageSize
}
