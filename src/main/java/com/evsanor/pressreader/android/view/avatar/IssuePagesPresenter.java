/*
 * Loads an issue by its cid for a ProfileCallback view. An item already in the local library goes
 * straight to onUserLoaded. Otherwise the issue info is fetched on an IO thread, and parsePages
 * builds one thumbnail URL per page and passes them, with the newspaper's right-to-left flag, to
 * onChoicesSelected. No observeOn is applied, so that callback runs on the IO thread. The fetch
 * joins disposables, so dispose cancels it.
 */
package com.evsanor.pressreader.android.view.avatar;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.UrlBuilder;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.IssueApi;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.view.profile.ProfileCallback;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class IssuePagesPresenter extends BasePresenter {

	private final UrlBuilder urlBuilder = new UrlBuilder();

	private ProfileCallback view;

	public IssuePagesPresenter(ProfileCallback view) {
		this.view = view;
	}

	/**
	 * Blocks on the thumbnail base URL, so it must run off the main thread. It returns without
	 * calling the view when there is no current service or the URL is empty. A "Pages" value of 0
	 * yields an empty list.
	 */
	private void parsePages(String cid,  JsonElement element) {
		JsonObject json = element.getAsJsonObject();
		int pages = json.get("Pages").getAsInt();
		Service service = AppContainer.peekInstance().getAccount().getCurrentService();
		String url;
		if (service != null) {
			url = (String) ServiceContentClient
					.fetchThumbnailUrl(service)
					.blockingGet();
		} else {
			url = null;
		}
		if (TextUtils.isEmpty(url)) {
			return;
		}

		List<String> urls = new ArrayList<>();
		for (int i = 1; i <= pages; i++) {
			// The cid must be at least 12 characters: for "ABCD12345678" the two slices are "ABCD"
			// and "12345678". Each page uses the size bucket nearest to 140dp in pixels.
			UrlBuilder.Parameters parameters = new UrlBuilder.Parameters(
					cid.substring(0, 4),
					i,
					null,
					cid.substring(4, 12),
					json.get("Layout").getAsJsonObject().get("LayoutVersion").getAsInt(),
					null,
					ImageSizeBuckets.nearestLargeSize(DisplayUtils.dpToPx(140)),
					null,
					null
			);
			urls.add(urlBuilder.buildUrl(url, parameters));
		}
		view.onChoicesSelected(new ProfileCallback.ChoiceState(
				urls,
				element
						.getAsJsonObject()
						.get("Newspaper")
						.getAsJsonObject()
						.get("IsRightToLeft")
						.getAsBoolean()
		));
	}

	public void loadIssue(String cid) {
		MyLibraryItem item = AppContainer.peekInstance()
				.getLibrary()
				.findByKeyIgnoreCase(cid);
		if (item != null) {
			view.onUserLoaded(item);
		} else {
			disposables.add(
					IssueApi.getIssueInfo(
							AppContainer.peekInstance().getAccount().getCurrentService(),
							cid
					)
							.subscribeOn(Schedulers.io())
							.subscribe(json -> parsePages(cid, json),
									throwable -> Log.e("IssuePagesPresenter", "Failed to load issue info", throwable))
			);
		}
	}
}
