/*
 * Holds the state of one publication's issue list in public fields that are read and written
 * directly: services, issues grouped into sections, dates, the current and latest issue, pending
 * download and action flags, favourite and hotzone text.
 */
package com.evsanor.pressreader.android.issues;

import com.evsanor.pressreader.android.core.IssueOrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.hotzone.model.HotZoneText;

import java.util.ArrayList;
import java.util.List;

public class SectionsModel {
	public boolean loaded = false;
	public List<Service> services;
	public Service service;
	public String title;
	public List<Publication> issues = new ArrayList<Publication>();
	/**
	 * Each section groups issues under a type and a title.
	 */
	public List<SectionsModel.Section> sections = new ArrayList<SectionsModel.Section>();
	public IssueOrderHelper.OrderState order = new IssueOrderHelper.OrderState();
	public Publication latestIssue;
	public Publication currentIssue;
	public boolean pendingDownload;
	public int pendingAction;
	public boolean favorite;
	/**
	 * Whether more issue dates can be loaded than those shown.
	 */
	public boolean flag;
	public HotZoneText hotzoneText;
	public boolean downloading;
	public boolean visible = true;

	public List<IssueDateInfo> issueDates;

	public List<Service> favoriteServices;


	public static class Section {
		public SectionType type;
		public String title;
		public List<Publication> issues = new ArrayList<Publication>();

		/**
		 * Sections come in two kinds, supplements and latest issues.
		 */
		public enum SectionType {
			Supplements,
			LatestIssues,
		}

		/**
		 * Package-private, so sections are created only inside this package.
		 */
		Section(SectionType type) {
			this.type = type;
		}
	}
}
