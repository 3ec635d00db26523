package com.evsanor.pressreader.android.issues;

import com.evsanor.pressreader.android.core.IssueAccessState;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.hotzone.model.HotZoneText;
import com.evsanor.pressreader.android.localstore.IssueDateIndex;
import com.evsanor.pressreader.android.thumbnail.MyLibraryGroupHolder;
import com.evsanor.pressreader.android.thumbnail.NewspaperDownloadProgress;

import java.util.Date;
import java.util.List;

/**
 * Display side of the issue list. A presenter drives it, set through setPresenter, and it reports
 * back through IssueListPresenter and PositionListener.
 */
public interface IssueListView {
	void setHeaderVisible(boolean b);

	void bindIssue(Publication issue, IssueDateInfo dateInfo);

	void setPresenter(IssueListPresenter presenter);

	void setCalendarVisible(boolean visible);

	void setHeader(String title, String selectedDateInfo);

	void setDownloadVisible(boolean visible);

	void setRefreshing(boolean refreshing);

	void hideHeader();

	void setLoadingVisible(boolean b);

	void refresh();

	void hideLoading();

	void showNotice(int iconId, String message);

	void clear();

	void setDownloadState(NewspaperDownloadProgress.ProgressState state);

	void setProgress(int progress);

	void setMaxProgress(int totalSize);

	void setTotal(int total);

	MyLibraryGroupHolder getDownloadProgress();

	void setOptionsEnabled(boolean b);

	void showAccess(IssueAccessState accessState);

	void showIssues(Publication issue, List<SectionsModel.Section2> sections, boolean horz, IssueDateIndex index);

	void setCover(Publication issue, boolean orderable);

	void showEmpty();

	void setServicesEnabled(boolean b);

	void showServices(List<Service> services, Service selectedService);

	void setOffset(int offset);

	void setInteractive(boolean b);

	void setActionEnabled(boolean b);

	void showProgress();

	void hideProgress();

	void setOnPositionListener(final PositionListener positionListener);

	void setScrollEnabled(boolean b);

	void reset();

	/**
	 * Notified with the new page index. It is registered through setOnPositionListener.
	 */
	interface PositionListener {
		void onPositionChanged(int pageIndex);
	}

	void setPageSize(int pageSize);

	void setHotZone(HotZoneText hotZone);

	void setSelection(int position);

	void showDateIssues(Date date, List<IssueDateInfo> issues, boolean showFooter, String title, boolean clickable);
}
