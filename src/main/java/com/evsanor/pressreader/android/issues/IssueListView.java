/*
 * Display side of the issue list: the calls a presenter makes to show issues, sections, dates and
 * services, download and access state, favourite and hotzone content, progress, and messages.
 */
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

public interface IssueListView {
	void bindIssue(Publication issue, IssueDateInfo dateInfo);

	/**
	 * The presenter set here is the object to which user actions go back, such as date, service
	 * and issue selection.
	 */
	void setPresenter(IssueListPresenter presenter);

	void setMenuItem(String title, String key);

	void setActionVisibility(int visibility);

	void setProgressVisible(boolean visible);

	void notifyDataChanged();

	void showMessage(int resId);

	void clear();

	void setDownloadState(NewspaperDownloadProgress.ProgressState state);

	void setProgress(int visibility);

	void setSingleIssueChecked(boolean checked);

	void setOpenedChecked(boolean checked);

	MyLibraryGroupHolder getDownloadProgress();

	void setShareEnabled(boolean enabled);

	void showAccessInfo(IssueAccessState accessState);

	/**
	 * Sections are the grouped lists that SectionsModel.Section holds, and index is the local
	 * store's date index for the issue.
	 */
	void showIssues(Publication issue, List<SectionsModel.Section> sections, boolean horz, IssueDateIndex index);

	void showPublicationHeader(Publication issue, boolean orderable);

	void showEmpty();

	void setRadioEnabled(boolean enabled);

	void showServices(List<Service> services, Service selectedService);

	void hideServices();

	void setDownloadButtonVisibility(int visibility);

	void setIssueListVisibility(int visibility);

	void setActionEnabled(boolean enabled);

	void showProgress();

	void hideProgress();

	/**
	 * One listener receives page changes through PositionListener.
	 */
	void setOnPositionListener(final PositionListener positionListener);

	void setLoading(boolean loading);

	void refreshContent();

	/**
	 * Called with the index of the page now shown.
	 */
	interface PositionListener {
		void onPositionChanged(int pageIndex);
	}

	void setFavorite(boolean favorite);

	void setFavoriteChecked(boolean checked);

	void setSchedule(boolean daily);

	void showErrorMessage(int titleId, String message);

	void showHotzoneContainer();

	void setHotzoneText(HotZoneText hotZone);

	void setHotzoneVisibility(int visibility);

	/**
	 * Shows the issues for one date, with an optional footer and a title, and says whether the
	 * entries react to taps.
	 */
	void showDateIssues(Date date, List<IssueDateInfo> issues, boolean showFooter, String title, boolean clickable);
}
