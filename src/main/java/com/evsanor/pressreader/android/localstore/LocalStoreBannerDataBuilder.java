/*
 * Builds the list of store banners for a base filter. Type banners come first (one per publication
 * type with a count, plus a books banner), then a free banner unless only free content is wanted,
 * then one banner per country. Each banner carries its own clone of the base filter, narrowed and
 * given a title and path. Counts come from the catalog provider, and most banners are dropped when
 * their count is zero.
 */
package com.evsanor.pressreader.android.localstore;

import android.text.TextUtils;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.DisplayInfo;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.books.BookService;
import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.di.AppContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LocalStoreBannerDataBuilder {

	/**
	 * Type and free banners use kind 1 and country banners kind 2. The caller's filter is changed
	 * in place, since its keyword is cleared before any clone is taken, so every banner filter is
	 * built without a keyword.
	 */
	public static List<BannerItem> buildBanners(boolean onlyFree, NewspaperFilter filter, UserProfileRepository network, BookService books) {
		List<BannerItem> list = new ArrayList<BannerItem>(3);
		filter.setFilterKeyword(null);

		addTypeBanners(list, filter, books);
		if (!onlyFree) {
			addFreeBanner(list, filter);
		}
		addFavoriteCountries(list, filter, network);

		return list;
	}

	private static void addFavoriteCountries(List<BannerItem> list, NewspaperFilter filter, UserProfileRepository network) {
		// A LinkedHashSet drops duplicate codes while keeping insertion order, so the network
		// country comes first, then profile countries, then favorite countries by count.
		Set<String> countries = new LinkedHashSet<String>();

		if (CountryInfo.isValidCountry(AppContainer.peekInstance().getNetworkProvider().getCountryCode()))
			countries.add(AppContainer.peekInstance().getNetworkProvider().getCountryCode().toLowerCase());

		// One profile request per account service, each blocking until it completes.
		for (Service service : AppContainer.peekInstance().getAccount().getAllServices()) {
			try {
				DisplayInfo socialData = network.getUserProfile(service, false, false).blockingGet();
				if (socialData != null) {
					if (CountryInfo.isValidCountry(socialData.getFooter()))
						countries.add(socialData.getFooter().toLowerCase());
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("LocalStoreBannerDataBuilder", "Error getting user social profile: " + e.getMessage());
			}
		}
		List<CountryInfo> f = AppContainer.peekInstance().getCatalogMetaProvider().getCountryCounts(new NewspaperFilter(NewspaperFilter.Mode.Favorites));
		// Sorts countries by descending favorite count; ties keep their relative order because the
		// list sort is stable.
		Collections.sort(f, (newspaper1, newspaper2) -> {
			if (newspaper1.getNewsCount() > newspaper2.getNewsCount()) {
				return -1;
			} else if (newspaper1.getNewsCount() < newspaper2.getNewsCount()) {
				return 1;
			} else {
				return 0;
			}
		});
		for (CountryInfo countryInfo : f) {
			countries.add(countryInfo.getIsoCode().toLowerCase());
		}

		// The network country is used as a fallback only when no other source gave a country.
		if (countries.isEmpty()) {
			CountryInfo countryFromNetwork = CountryInfo.fromNetworkCountry();
			if (countryFromNetwork != null) {
				countries.add(countryFromNetwork.getIsoCode().toLowerCase());
			}
		}

		for (String isoCode : countries) {
			if (TextUtils.isEmpty(isoCode)) {
				continue;
			}

			// Only the ISO code is supplied; codes whose country name comes back empty are skipped
			// below.
			CountryInfo country = new CountryInfo(isoCode, null, 0);

			if (TextUtils.isEmpty(country.getName())) {
				continue;
			}

			// type 2: country banner
			BannerItem countryItem = new BannerItem(2, country.getName());

			// Each banner gets its own clone, so narrowing it to a country leaves the base filter
			// and other banners unchanged.
			countryItem.filter = filter.clone();
			countryItem.filter.setCountry(country);
			countryItem.filter.setTitle(country.getName());
			countryItem.filter.setPath("country." + country.getIsoCode());
			countryItem.filter.setServices(filter.getServices());
			countryItem.count = AppContainer.peekInstance().getCatalogMetaProvider().countNewspapers(countryItem.filter);

			// Countries with no matching newspapers get no banner.
			if (countryItem.count > 0) {
				list.add(countryItem);
			}
		}
	}

	/**
	 * The free banner copies the base filter with the mode switched to free, and is added only
	 * when at least one title matches.
	 */
	private static void addFreeBanner(List<BannerItem> list, NewspaperFilter filter) {
		NewspaperFilter freeFilter = filter.clone();
		freeFilter.setMode(NewspaperFilter.Mode.Free);
		int count = AppContainer.peekInstance().getCatalogMetaProvider().countNewspapers(freeFilter);
		if (count > 0) {
			String title = AppContainer.peekInstance().getAppContext().getString(StringIds.free_banner_title);
			BannerItem freeItem = new BannerItem(1, title);
			freeItem.filter = freeFilter;
			freeItem.count = count;

			freeItem.filter.setTitle(title);
			freeItem.filter.setPath("free");

			list.add(freeItem);
		}
	}

	private static void addTypeBanners(List<BannerItem> list, NewspaperFilter filter, BookService books) {
		// A filter already limited to a type produces no type banners at all, books included.
		if (filter.getType() != null) {
			return;
		}

		List<NewspaperDao.TypeCount> typeCounts = AppContainer.peekInstance().getCatalogMetaProvider().getTypeCounts(filter);
		for (NewspaperDao.TypeCount typeCount : typeCounts) {
			String title = typeCount.type.getLocalizedName();
			BannerItem item = new BannerItem(1, title);
			item.filter = filter.clone();
			item.filter.setType(typeCount.type);
			item.count = typeCount.count;

			item.filter.setTitle(title);
			// Every type other than newspaper gets the path "magazines".
			item.filter.setPath(typeCount.type == Publication.PublicationType.Newspaper ? "newspapers" : "magazines");
			list.add(item);
		}

		// The books banner has no catalog count, so its count is fixed at 0 and it is added
		// whenever the book service reports more books.
		if (books != null) {
			if (books.hasMoreBooks()) {
				String title = Publication.PublicationType.Book.getLocalizedName();
				BannerItem item = new BannerItem(1, title);
				item.filter = filter.clone();
				item.filter.setType(Publication.PublicationType.Book);
				item.count = 0;

				item.filter.setTitle(title);
				item.filter.setPath("books");
				list.add(item);
			}
		}
	}
}
