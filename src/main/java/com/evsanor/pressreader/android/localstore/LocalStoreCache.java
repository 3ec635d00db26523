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

import d.e.e_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches banners, issues and hub categories per NewspaperFilter. Each cache is guarded by
 * synchronizing on that cache object.
 */
public class LocalStoreCache {
	private static LocalStoreCache instance;
	private final NewspaperDao catalog;
	private final UserProfileRepository network;
	private BookService books = null;
	private final e_2<NewspaperFilter, List<BannerItem>> bannerCache;
	private final e_2<NewspaperFilter, List<Publication>> issueCache;
	private final e_2<NewspaperFilter, List<Category>> hubCache;
	private final static NewspaperFilter defaultFilter = NewspaperFiltersKt.createAllFilter();

	@SuppressLint("CheckResult")
	public LocalStoreCache(NewspaperDao catalog, UserProfileRepository network) {
		this.catalog = catalog;
		this.network = network;
		bannerCache = new e_2<>(1);
		issueCache = new e_2<>(30);
		hubCache = new e_2<>(30);
		// Any favourite change passes the favourites filter to invalidate, so the next lookup
		// under that filter rebuilds.
		RxBus.getInstance()
				.ofType(PublicationFavoriteChanged.class)
				.L(this::onRefreshEvent);
	}

	public static LocalStoreCache getInstance() {
		if (instance == null) {
			instance = new LocalStoreCache(AppContainer.peekInstance().getCatalogMetaProvider(), AppContainer.peekInstance().getNetworkClientProvider());
		}
		return instance;
	}

	private void onRefreshEvent(PublicationFavoriteChanged event) {
		NewspaperFilter favourites = NewspaperFiltersKt.createFavoritesFilter(AppContainer.peekInstance().getAccount().getServices());
		invalidate(favourites);
	}

	/**
	 * Only the banner and issue caches are touched here; the hub cache is left alone. The locks
	 * are taken one after another, never nested, and all throwables are swallowed.
	 */
	public void invalidate(NewspaperFilter filter) {
		synchronized (bannerCache) {
			try {
				bannerCache.f(filter);
			} catch (Throwable ignored) {
			}
		}
		synchronized (issueCache) {
			try {
				issueCache.f(filter);
			} catch (Throwable ignored) {
			}
		}
	}

	public void clear() {
		synchronized (bannerCache) {
			try {
				bannerCache.c();
			} catch (Throwable ignored) {
			}
		}
		synchronized (issueCache) {
			try {
				issueCache.c();
			} catch (Throwable ignored) {
			}
		}
		synchronized (hubCache) {
			try {
				hubCache.c();
			} catch (Throwable ignored) {
			}
		}
	}

	public List<Category> getHubFilters() {
		synchronized (hubCache) {
			List<Category> list = hubCache.d(defaultFilter);
			// An empty cached list counts as a miss, so an empty catalog result is fetched again
			// on every call.
			if (list == null || list.isEmpty()) {
				list = catalog.getCategories(defaultFilter);
				try {
					hubCache.e(defaultFilter, list);
				} catch (IllegalStateException ipe) {
					hubCache.f(defaultFilter);
				}
			}
			// Callers get a copy of the list. A null result from the catalog stays null.
			return list != null ? new ArrayList<>(list) : null;
		}
	}

	public List<BannerItem> getBanners(boolean onlyFree, NewspaperFilter filter) {
		synchronized (bannerCache) {
			List<BannerItem> banners = bannerCache.d(filter);
			if (banners == null || banners.isEmpty()) {
				// The cache key is the filter only, not onlyFree. A list built under the other
				// onlyFree value is returned unchanged.
				banners = LocalStoreBannerDataBuilder.buildBanners(onlyFree, filter, network, books);
				try {
					bannerCache.e(filter, banners);
				} catch (IllegalStateException ipe) {
					bannerCache.f(filter);
				}
			}
			// Only the list is copied. The BannerItem objects are shared with the cache, so
			// setting selected or count on them changes cached items.
			return new ArrayList<>(banners);
		}
	}

	public void setBooks(BookService books) {
		this.books = books;
	}
}
