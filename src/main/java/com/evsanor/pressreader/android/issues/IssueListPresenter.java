package com.evsanor.pressreader.android.issues;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Publication;

/**
 * Receives events from an IssueListView: scrolling, date, service and issue selection, refresh,
 * visibility and activity changes, and lifecycle calls.
 */
public interface IssueListPresenter {
	boolean isLoading();

	void onScrolled(int position, boolean setup, boolean userScroll);

	void onDateSelected(IssueDateInfo dateInfo, boolean isLatest);

	void onServiceSelected(Service service);

	void onIssueSelected(Publication issue);

	void onRefresh();

	void onVisibilityChanged(boolean visible);

	void onActiveChanged(boolean isActive);

	void onResume();

	void onPause();

	void onDestroy();

	String getTitle();

	void onBackPressed();

	void onClose();
}
