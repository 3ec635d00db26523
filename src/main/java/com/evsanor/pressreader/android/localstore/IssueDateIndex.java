/*
 * Tracks which issues exist by keeping a set of string keys, each a cid followed by the issue date
 * formatted as yyyyMMdd. indexIssues replaces the whole set from a publication list, and
 * containsIssue builds the same key form to look one up. The class also holds a library controller
 * and disposes the previous one when a different one is set.
 */
package com.evsanor.pressreader.android.localstore;

import android.text.TextUtils;

import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class IssueDateIndex {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
	private boolean ready = true;
	private HashSet<String> issueKeys = new HashSet<>();
	private MyLibraryController library;

	public MyLibraryController getLibrary() {
		return library;
	}

	public boolean containsIssue(String cid, Date date) {
		// An empty cid or a null date never matches, rather than producing a key with a missing
		// part.
		if (TextUtils.isEmpty(cid) || date == null) {
			return false;
		}

		return issueKeys.contains(cid + dateFormat.format(date));
	}

	public void setLibrary(MyLibraryController library) {
		// Setting the same instance again keeps it alive; only a different replacement disposes
		// the old one.
		if (this.library != null && this.library != library) {
			this.library.dispose();
		}
		this.library = library;
	}

	public void indexIssues(List<Publication> allLibraryIssues) {
		// A fresh set replaces the old one, so issues absent from this list stop matching.
		this.issueKeys = new HashSet<>();

		for (Publication publication : allLibraryIssues) {
			// Publications without an issue date are left out and can never match.
			if (publication.issueDate != null) {
				issueKeys.add(publication.getCid() + dateFormat.format(publication.issueDate));
			}
		}
	}
}
