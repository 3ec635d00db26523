/*
 * Keeps the newest issues of publications, keyed by a service and a comma-joined cid string, and
 * the publication lists of sections, keyed by a service and a section. Newest issues live in one
 * BehaviorSubject per key, while section results sit in a plain map. Each fetch first writes a
 * Loading state, then checks the catalog on the computation scheduler, reads newspapers from the
 * DAO and asks IssueApi for issue dates on the io scheduler. Results arrive on the main thread. A
 * request made while a key is loading sets a pending flag, and the success handler acts on that
 * flag once. Service events on RxBus drop cached entries of services the account no longer lists.
 */
package com.evsanor.pressreader.android.catalogsearch

import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo
import com.evsanor.pressreader.android.core.catalog.Publication as Newspaper
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry.getCatalog
import com.evsanor.pressreader.android.core.catalog.sortPublications
import com.evsanor.pressreader.android.core.events.ServiceFlag
import com.evsanor.pressreader.android.core.events.ServicePair
import com.evsanor.pressreader.android.core.hasData
import com.evsanor.pressreader.android.core.isEmptyCollection
import com.evsanor.pressreader.android.core.isIdleOrNull
import com.evsanor.pressreader.android.core.isLoaded
import com.evsanor.pressreader.android.core.isLoading
import com.evsanor.pressreader.android.core.isNotLoading
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.net.IssueApi
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.extensions.subscribeAll
import com.evsanor.pressreader.android.publications.model.CidFilter
import com.evsanor.pressreader.android.publications.model.Section
import com.evsanor.pressreader.android.publications.model.toNewspaperFilterSortType
import com.evsanor.pressreader.android.util.date.DateParser
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.Collections
import java.util.Date
import java.util.HashMap
import kotlin.math.min

/**
 * pageSize is the number of issue dates asked for on a first page. A value of 0 or less turns
 * paging off, and buildIssuesResource then caps the list at maxIssueCount.
 */
class LatestIssuesRepository(
	val pageSize: Int = 31,
	private val maxIssueCount: Int = 1000
) {
	/**
	 * Resolved on first use, which is inside a fetch chain on the computation scheduler.
	 */
	private val newspaperProvider: NewspaperDao by lazy { AppContainer.peekInstance().catalogMetaProvider }
	private val disposables = CompositeDisposable()

	private val pagingEnabled = pageSize > 0
	/**
	 * End date for the next page of each key. It is written only by buildIssuesResource and read
	 * only for pages after the first.
	 */
	private val lastIssueDates = HashMap<Pair<Service, String>, Date>()
	private val latestIssueSubjects = HashMap<Pair<Service, String>, BehaviorSubject<Resource<List<Newspaper>>>>()
	/**
	 * Set by getLatestIssues when it is called while the key is loading. The fetch success handler
	 * reads it, removes it and re-enters getLatestIssues.
	 */
	private val pendingReloads = HashMap<Pair<Service, String>, Boolean>()

	val sectionIssues = HashMap<Pair<Service, Section>, Resource<List<Newspaper>>>()
	private val pendingSectionReloads = HashMap<Pair<Service, Section>, Boolean>()

	/**
	 * Both event types prune on the main thread, which is also where fetch results are written, so
	 * pruning and result handling do not run at the same time.
	 */
	init {
		disposables.add(RxBus.getInstance()
			.ofType(ServiceFlag::class.java)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { pruneRemovedServices() })

		disposables.add(RxBus.getInstance()
			.ofType(ServicePair::class.java)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { pruneRemovedServices() })
	}

	// region Logic

	fun getSubject(key: Pair<Service, String>): BehaviorSubject<Resource<List<Newspaper>>>? =
		latestIssueSubjects[key]

	/**
	 * Returns `true` when loading of all issues was started.
	 */
	fun loadAllIssues(key: Pair<Service, String>): Boolean {
		val value = getLatestIssuesValue(key)
		if (value.isLoading()) {
			return false // Issues range is being loaded
		}
		// With the default pageSize of 31, a loaded list of 20 means the server had no more and
		// the call stops here, while exactly 31 means more may exist and the fetch goes on. Loaded
		// data of null counts as size 0.
		if (value.isLoaded() && (value.data?.size ?: 0) != pageSize) {
			return false // Whole range is already loaded
		}
		Logger.log(TAG, "Loading all issues")
		fetchLatestIssues(key, {}, isFirstPage = false)
		return true
	}

	/**
	 * Loads first page of newest issues unless they are being loaded,
	 * subscribes [loadCallback] to the issues subject when given.
	 */
	fun loadFirstPage(key: Pair<Service, String>, loadCallback: ((Resource<List<Newspaper>>) -> Unit)? = null) {
		val subject = obtainLatestIssuesSubject(key)
		// The subject was created with Resource.Empty by obtainLatestIssuesSubject, and nothing
		// here completes it or sends it an error, so value is present.
		val cur = subject.value!!
		if (cur.isNotLoading()) {
			Logger.log(TAG, "Loading first page of issues")
			fetchLatestIssues(key, {}, isFirstPage = true)
		}
		if (loadCallback != null) {
			// Subscribes the callback to every later state of the subject, and the subscription is
			// held in disposables until clear.
			subject.subscribeAll(disposables, loadCallback)
		}
	}

	/**
	 * Returns current newest issues state,
	 * initiates fetch when nothing is loaded yet.
	 */
	fun getLatestIssues(
		key: Pair<Service, String>,
		loadCallback: (Resource<List<Newspaper>>) -> Unit
	): Resource<List<Newspaper>>? {
		val subject = obtainLatestIssuesSubject(key)
		var value = subject.value
		if (value is Resource.Loading) {
			// A second request during loading does not start a parallel fetch; the running fetch
			// repeats the request when it succeeds.
			pendingReloads[key] = true
		} else if (value.isIdleOrNull()) {
			fetchLatestIssues(key, loadCallback, isFirstPage = true)
			// fetchLatestIssues pushes the Loading state synchronously before any async work, so
			// this re-read returns that Loading state rather than the earlier idle value.
			value = subject.value
		}
		return value
	}

	/**
	 * Refresh newest issue collection
	 */
	fun refresh(key: Pair<Service, String>) {
		val value = getLatestIssuesValue(key)
		if (value.isLoading()) {
			return // Already refreshing
		}
		// With nothing loaded yet only the first page is fetched. Otherwise loadAllIssues decides
		// whether the rest of the range still needs loading.
		if (value.isEmpty) {
			loadFirstPage(key)
		} else {
			loadAllIssues(key)
		}
	}

	/**
	 * Returns current section issues state,
	 * initiates fetch when nothing is loaded yet.
	 */
	fun getSectionIssues(
		key: Pair<Service, Section>,
		loadCompletion: (Resource<List<Newspaper>>) -> Unit
	): Resource<List<Newspaper>>? {
		var value = sectionIssues[key]
		if (value is Resource.Loading) {
			// Same pending-flag scheme as getLatestIssues, but for the section map.
			pendingSectionReloads[key] = true
		} else if (value.isIdleOrNull()) {
			fetchSectionIssues(key, loadCompletion)
			value = sectionIssues[key]
		}
		return value
	}

	fun getLatestIssuesValue(key: Pair<Service, String>): Resource<List<Newspaper>> =
		obtainLatestIssuesSubject(key).value!!

	/**
	 * Clears cached issues, subjects and subscriptions
	 */
	fun clear() {
		pendingReloads.clear()
		latestIssueSubjects.clear()
		lastIssueDates.clear()
		pendingSectionReloads.clear()
		sectionIssues.clear()
		// clear on a CompositeDisposable disposes every held subscription, including in-flight
		// fetches and the two RxBus subscriptions made in init, while leaving the container usable
		// for later adds.
		disposables.clear()
	}

	// endregion

	// region Internal

	/**
	 * Fetches a page of newest issues and publishes it to the issues subject.
	 */
	private fun fetchLatestIssues(
		key: Pair<Service, String>,
		loadCallback: (Resource<List<Newspaper>>) -> Unit,
		isFirstPage: Boolean
	) {
		val sub = obtainLatestIssuesSubject(key)
		val oldValue = sub.value!!
		val serviceId = key.first
		// The Loading state keeps the old data, so observers can keep showing it while the new
		// page loads.
		sub.onNext(oldValue.toLoading()) // Set Loading state
		val filter = key.buildFilter()
		// A fresh list is made on each call, so the identity checks below tell "catalog not
		// loaded" apart from a DAO result that is merely empty.
		val emptyCatalogResponse = mutableListOf<Newspaper>()
		disposables.add(Single.fromCallable { getCatalog(serviceId).isCatalogEmpty() }.flatMap {
			if (it) {
				Single.just<List<Newspaper>>(emptyCatalogResponse) // No catalog loaded
			} else {
				newspaperProvider.observeNewspapers(filter)
			}
		}.flatMap<Pair<List<IssueDateInfo>?, List<Newspaper>>> { newspapers ->
			if (newspapers === emptyCatalogResponse) {
				Single.just(Pair(null, emptyCatalogResponse))
			} else if (newspapers.size == 0) {
				Single.just(Pair(null, emptyList<Newspaper>()))
			} else {
				latestIssuesSingle(key, oldValue, isFirstPage)
					.map { dataInfo -> Pair(dataInfo, newspapers) }
			}
		}.subscribeOn(Schedulers.computation())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({
				// Read once, before any state is emitted, so a flag set later by this handler's
				// own getLatestIssues call is not seen here.
				val isExtraLoad = pendingReloads[key] ?: false
				val issuesData = it.first
				val newspapers = it.second
				if (issuesData != null && newspapers !== emptyCatalogResponse) {
					val issuesResource = key.buildIssuesResource(issuesData, newspapers)
					if (isFirstPage) {
						sub.onNext(issuesResource)
					} else {
						// buildIssuesResource only returns Success, so appendIssues always takes
						// its merge branch on this path.
						appendIssues(sub, issuesResource, isFirstPage)
					}
					loadCallback(issuesResource)
				} else if (isFirstPage) {
					sub.onNext(Resource.Empty())
					loadCallback(Resource.Empty())
				} else {
					// A later page that found nothing puts back the state from before the fetch,
					// keeping the pages already loaded.
					sub.onNext(oldValue) // Drop loading state
				}
				if (isExtraLoad) {
					pendingReloads.remove(key)
					// Repeats the deferred request with the same callback, and it fetches again
					// only if the subject's state counts as idle.
					getLatestIssues(key, loadCallback)
				}
			}, {
				val errorState = oldValue.toError("", true)
				// Data already shown is kept on failure and only the callback sees the error. With
				// no data the subject itself moves to the error state.
				if (!oldValue.hasData()) {
					sub.onNext(errorState)
				} else {
					sub.onNext(oldValue) // Drop loading state
				}
				loadCallback(errorState)
			}))
	}

	/**
	 * Fetches section issue collection for this session.
	 */
	private fun fetchSectionIssues(
		key: Pair<Service, Section>,
		loadCompletion: (Resource<List<Newspaper>>) -> Unit
	) {
		// A missing entry is treated as Empty, so the first fetch of a section also starts from
		// Empty.
		val oldValue = sectionIssues[key] ?: Resource.Empty()
		val serviceId = key.first
		sectionIssues[key] = oldValue.toLoading() // Set Loading state
		val filter = key.buildSectionFilter()
		val emptyPublications = mutableListOf<Newspaper>()
		disposables.add(Single.fromCallable { getCatalog(serviceId).isCatalogEmpty() }.flatMap {
			if (it) {
				Single.just<List<Newspaper>>(emptyPublications) // No catalog loaded
			} else {
				newspaperProvider.observeNewspapers(filter).map {
					it.sortPublications(filter.sort)
				}
			}
		}.subscribeOn(Schedulers.computation())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({
				val isExtraLoad = pendingSectionReloads[key] ?: false
				if (it === emptyPublications) {
					// Unlike newest issues, a catalog that is not loaded restores the previous
					// section state instead of emitting Empty.
					sectionIssues[key] = oldValue // Drop loading state
					loadCompletion(oldValue)
				} else if (it != null) {
					val issuesResource = oldValue.toLoaded(it)
					sectionIssues[key] = issuesResource
					loadCompletion(issuesResource)
				}
				if (isExtraLoad) {
					pendingSectionReloads.remove(key)
					getSectionIssues(key, loadCompletion)
				}
			}, {
				val errorState = oldValue.toError("", true)
				// The error state is always stored, even if the old value held data, which differs
				// from fetchLatestIssues.
				sectionIssues[key] = errorState
				loadCompletion(errorState)
			}))
	}

	/**
	 * Returns single with issue dates of the key's cids,
	 * next pages start from the last loaded issue date.
	 */
	private fun latestIssuesSingle(
		key: Pair<Service, String>,
		resource: Resource<List<Newspaper>>,
		isFirstPage: Boolean
	): Single<List<IssueDateInfo>> {
		// The first page is never bounded by a stored end date. Later pages continue from the date
		// saved by buildIssuesResource.
		var endDate: Date? = null
		if (!isFirstPage) {
			lastIssueDates[key]?.also { endDate = it }
		}
		val cids = key.cidArray
		val loadIssuesSingle = if (cids.size > 1) {
			// The skip value comes from the resource passed in, which is the state the subject
			// held before Loading was pushed.
			val skip = calculateMultipleIssueDatesSkipValue(resource)
			Single.fromCallable {
				IssueApi.getMultipleIssueDates(
					cids, endDate,
					if (!isFirstPage) 0 else pageSize, skip,
					key.first
				)
			}
		} else {
			Single.fromCallable {
				IssueApi.getIssueDates(
					cids.first(), key.first, if (!isFirstPage) 0 else pageSize, endDate
				)
			}
		}
		return loadIssuesSingle.subscribeOn(Schedulers.io())
	}

	private fun appendIssues(
		sub: BehaviorSubject<Resource<List<Newspaper>>>,
		nextPageResource: Resource<List<Newspaper>>,
		isFirstPage: Boolean
	) {
		val curResource = sub.value!!
		if (nextPageResource is Resource.Success) {
			val allIssues = mutableListOf<Newspaper>().apply {
				addAll(curResource.data.orEmpty())
				addAll(nextPageResource.value)
			}
			// The only caller passes isFirstPage false, so the result depends on page size. With
			// pageSize 31, a page of 31 leaves more to load, while a page of 12 marks the range as
			// complete.
			val allPagesLoaded = isFirstPage
					|| nextPageResource.value.size != pageSize || nextPageResource.isEmptyCollection()
			sub.onNext(Resource.Success(allIssues, allPagesLoaded))
		} else if (nextPageResource is Resource.Failure) {
			sub.onNext(
				curResource.toError(
					nextPageResource.message, nextPageResource.recoverable
				)
			)
		}
	}

	// endregion

	// region Common

	/**
	 * Number of loaded issues sharing the last issue date,
	 * passed as skip value when loading issue dates of multiple cids.
	 */
	private fun calculateMultipleIssueDatesSkipValue(resource: Resource<List<Newspaper>>): Int {
		val data = resource.data
		if (data.isNullOrEmpty()) {
			return 0
		}
		// Counts every item in the list whose date equals the last item's date, not only the
		// trailing run. For dates D1, D2, D2 the result is 2.
		val lastDate = data.last().issueDate
		var duplicatesCount = 0
		for (issue in data) {
			if (issue.issueDate == lastDate) {
				duplicatesCount++
			}
		}
		return duplicatesCount
	}

	/**
	 * Drops cached data of services that are no longer available
	 */
	private fun pruneRemovedServices() {
		// The account's current service list is what decides which cache entries stay.
		val servicesAvailable = AppContainer.peekInstance().account.allServices
		pruneCaches(servicesAvailable)
	}

	private fun pruneCaches(services: List<Service>) {
		pruneSubjects(services)
		pruneSectionIssues(services)
	}

	private fun pruneSubjects(services: List<Service>) {
		val iterator = latestIssueSubjects.entries.iterator()
		while (iterator.hasNext()) {
			val entry = iterator.next()
			// lastIssueDates is not pruned here, so a key's stored end date stays until clear.
			if (entry.key.first !in services) {
				iterator.remove() // Clear outdated subjects
				// The pending flag is dropped only for services that are no longer available.
				pendingReloads.remove(entry.key)
			}
		}
	}

	private fun pruneSectionIssues(services: List<Service>) {
		val iterator = sectionIssues.entries.iterator()
		while (iterator.hasNext()) {
			val entry = iterator.next()
			if (entry.key.first !in services) {
				iterator.remove() // Clear outdated section issues
				// As with the subjects, pending section flags are dropped for removed services.
				pendingSectionReloads.remove(entry.key)
			}
		}
	}

	// endregion

	// region Internal utility

	private fun Pair<Service, String>.buildFilter(): NewspaperFilter {
		// A single cid goes in the cid field with an empty list. Several cids go in cidList with
		// the cid field set to null.
		val cids = cidArray
		return NewspaperFilter(
			NewspaperFilter.Mode.All,
			"",
			NewspaperFilter.SortOrder.Date,
			cid = if (cids.size > 1) null else cids.first(),
			cidList = if (cids.size <= 1) emptyList() else cids,
			services = Collections.singletonList(first)
		)
	}

	private fun Pair<Service, Section>.buildSectionFilter(): NewspaperFilter {
		// Supplements are skipped whenever the section limits its cids, meaning any filter other
		// than CidFilter.All.
		val hasCidFilter = second.cidFilter !is CidFilter.All
		return NewspaperFilter(
			NewspaperFilter.Mode.All,
			"",
			second.sort.toNewspaperFilterSortType(),
			skipSupplements = hasCidFilter,
			services = Collections.singletonList(first)
		)
	}

	/**
	 * Builds newest publication list from the loaded issue dates.
	 */
	private fun Pair<Service, String>.buildIssuesResource(
		issuesData: List<IssueDateInfo>,
		publications: List<Newspaper>
	): Resource<List<Newspaper>> {
		// With paging on, every returned date is used. With paging off, 1500 dates become 1000
		// under the default maxIssueCount.
		val count = if (pagingEnabled) issuesData.size else min(maxIssueCount, issuesData.size)
		val parentPublication = publications.firstOrNull()
		if (count <= 0 || parentPublication == null) {
			return Resource.Success(emptyList()) // Nothing to display
		}
		val hasMultiCids = hasMultipleCids
		val lastIssuesDate = issuesData.lastOrNull()?.date
		if (lastIssuesDate != null) {
			// For one cid, the next page ends one day before the oldest loaded issue, so that
			// issue is not fetched again. For several cids the date is kept as is, and the skip
			// count removes issues already loaded on that date.
			lastIssueDates[this] = if (hasMultiCids) lastIssuesDate else {
				DateParser.minusDays(lastIssuesDate, 1)
			}
		}
		val onePubList = mutableListOf<Newspaper>()
		for (i in 0 until count) {
			val issue = issuesData[i]
			// Find the publication matching the issue cid.
			// For a single cid the first publication is used.
			val publication = if (hasMultiCids) {
				// For several cids, each issue is matched by its name to a publication cid, and
				// issues with no match are left out.
				publications.firstOrNull { it.cid == issue.name }
			} else {
				parentPublication
			}
			if (publication != null) {
				val parent = publication.parent
				if (parent != null && i == 0) {
					// Parent publication is added only before the first item and detached
					onePubList.add(parent.clone() as Newspaper)
					// This sets the parent to null on the DAO's own publication object, so the
					// clones made after it carry no parent.
					publication.parent = null
				}
				// Each issue gets its own clone, so setting the date, version and schedule does
				// not change the shared publication.
				val rebound = publication.clone() as Newspaper
				rebound.issueDate = issue.date
				rebound.issueVersion = issue.version
				rebound.expungeVersion = issue.schedule
				onePubList.add(rebound)
			}
		}
		return Resource.Success(onePubList)
	}

	private val Pair<Service, String>.hasMultipleCids: Boolean get() = ',' in second
	/**
	 * A key of "x,y" gives two cids, and a key with no comma gives a one-element list.
	 */
	private val Pair<Service, String>.cidArray: List<String> get() = if (hasMultipleCids) second.split(',') else listOf(second)

	/**
	 * Creates a missing subject with Resource.Empty as its first value and stores it, so the same
	 * key always returns the same subject until it is pruned or cleared.
	 */
	fun obtainLatestIssuesSubject(key: Pair<Service, String>): BehaviorSubject<Resource<List<Newspaper>>> {
		var sub: BehaviorSubject<Resource<List<Newspaper>>>? = getSubject(key)
		if (sub == null) {
			sub = BehaviorSubject.createDefault<Resource<List<Newspaper>>>(Resource.Empty())
			latestIssueSubjects[key] = sub
		}
		return sub
	}

	// endregion

	companion object {
		private const val TAG = "LatestIssuesRepository"
	}
}
