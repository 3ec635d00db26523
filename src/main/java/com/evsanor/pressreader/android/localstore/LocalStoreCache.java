/*
 * Caches local-store data per filter in three LRU caches: banners, issues and hub categories. It
 * is used as a lazily created single instance. Reads lock the cache they use, build the value on a
 * miss and hand back a copy of the list. A change to a favorite publication drops the banner and
 * issue entries for the favorites filter, so the next read rebuilds them.
 */
package com.evsanor.pressreader.android.localstore;

import android.annotation.SuppressLint;

import com.evsanor.pressreader.android.core.books.BookService;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.NewspaperFiltersKt;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.events.PublicationFavoriteChanged;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;

import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.List;

public class LocalStoreCache {
	/**
	 * Created on the first getInstance call from the app container's providers.
	 */
	private static LocalStoreCache instance;
	private final NewspaperDao catalog;
	private final UserProfileRepository network;
	private BookService books = null;
	/**
	 * Holds a single entry, so asking for banners with a different filter evicts the previous
	 * list.
	 */
	private final LruCache<NewspaperFilter, List<BannerItem>> bannerCache;
	private boolean bannerCacheOnlyFree;
	private final LruCache<NewspaperFilter, List<Publication>> issueCache;
	private final LruCache<NewspaperFilter, List<Category>> hubCache;
	/**
	 * Hub categories are always cached under this one all-publications filter.
	 */
	private final static NewspaperFilter defaultFilter = NewspaperFiltersKt.createAllFilter();

	@SuppressLint("CheckResult")
	public LocalStoreCache(NewspaperDao catalog, UserProfileRepository network) {
		this.catalog = catalog;
		this.network = network;
		bannerCache = new LruCache<>(1);
		issueCache = new LruCache<>(30);
		hubCache = new LruCache<>(30);
		// The subscription lasts as long as the event bus keeps it, and it runs onRefreshEvent for
		// every favorite change.
		RxBus.getInstance()
				.ofType(PublicationFavoriteChanged.class)
				.subscribe(this::onRefreshEvent);
	}

	public static LocalStoreCache getInstance() {
		if (instance == null) {
			instance = new LocalStoreCache(AppContainer.peekInstance().getCatalogMetaProvider(), AppContainer.peekInstance().getNetworkClientProvider());
		}
		return instance;
	}

	private void onRefreshEvent(PublicationFavoriteChanged event) {
		// The favorites filter is rebuilt from the current account services, so it removes a
		// cached entry only if that entry's key filter is equal to it.
		NewspaperFilter favourites = NewspaperFiltersKt.createFavoritesFilter(AppContainer.peekInstance().getAccount().getAllServices());
		invalidate(favourites);
	}

	/**
	 * Removes entries whose key equals the given filter from the banner and issue caches; the hub
	 * cache is left unchanged.
	 */
	public void invalidate(NewspaperFilter filter) {
		synchronized (bannerCache) {
			try {
				bannerCache.remove(filter);
			} catch (Throwable ignored) {
			}
		}
		synchronized (issueCache) {
			try {
				issueCache.remove(filter);
			} catch (Throwable ignored) {
			}
		}
	}

	public void clear() {
		synchronized (bannerCache) {
			try {
				bannerCache.evictAll();
			} catch (Throwable ignored) {
			}
		}
		synchronized (issueCache) {
			try {
				issueCache.evictAll();
			} catch (Throwable ignored) {
			}
		}
		synchronized (hubCache) {
			try {
				hubCache.evictAll();
			} catch (Throwable ignored) {
			}
		}
	}

	public List<Category> getHubFilters() {
		synchronized (hubCache) {
			List<Category> list = hubCache.get(defaultFilter);
			// An empty cached list is treated as a miss and reloaded from the catalog.
			if (list == null || list.isEmpty()) {
				list = catalog.getCategories(defaultFilter);
				try {
					hubCache.put(defaultFilter, list);
				} catch (IllegalStateException ipe) {
					hubCache.remove(defaultFilter);
				}
			}
			// Callers get their own copy and cannot change the cached list; the categories inside
			// are the same objects.
			return list != null ? new ArrayList<>(list) : null;
		}
	}

	public List<BannerItem> getBanners(boolean onlyFree, NewspaperFilter filter) {
		synchronized (bannerCache) {
			List<BannerItem> banners = bannerCache.get(filter);
			if (banners == null || banners.isEmpty() || bannerCacheOnlyFree != onlyFree) {
				// The cache key is the filter only, so the onlyFree value of the single cached
				// entry is tracked separately and a mismatch rebuilds the list.
				banners = LocalStoreBannerDataBuilder.buildBanners(onlyFree, filter, network, books);
				try {
					bannerCache.put(filter, banners);
					bannerCacheOnlyFree = onlyFree;
				} catch (IllegalStateException ipe) {
					bannerCache.remove(filter);
				}
			}
			// The copy shares the BannerItem objects, so changes to an item's fields show in the
			// cached list.
			return new ArrayList<>(banners);
		}
	}

	/**
	 * Affects only banners built afterwards; a list that is already cached keeps its old book
	 * banner state.
	 */
	public void setBooks(BookService books) {
		this.books = books;
	}
}
