package com.evsanor.pressreader.android.issues;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Publication;

/**
 * Receives events from an IssueListView: downloads, date, service and issue selection, reload,
 * the option switches, paging between dates, favourite and closing.
 */
public interface IssueListPresenter {
	boolean isLoading();

	void requestDownload(int source, boolean force, boolean notifyUser);

	void onDateSelected(IssueDateInfo dateInfo, boolean isLatest);

	void onServiceSelected(Service service);

	void onIssueSelected(Publication issue);

	void reloadIssue();

	void setBookmarked(boolean bookmarked);

	void setOffline(boolean isOffline);

	void selectPrevious();

	void selectNext();

	void downloadCurrentIssue();

	String getTitle();

	void toggleFavorite();

	void close();
}
