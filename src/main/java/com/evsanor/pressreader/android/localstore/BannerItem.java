/*
 * Holds one local-store banner entry: a fixed kind and title set at construction, plus mutable
 * selection, pin, count, filter and visibility state, compared by value across every field.
 */
package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;

public class BannerItem {
	public final int type;
	public final String title;
	public boolean selected;
	public boolean pinned;
	public int count;
	public NewspaperFilter filter;
	/**
	 * New items start visible; the banner builder never changes this flag.
	 */
	public boolean visible = true;

	public BannerItem(int type, String title) {
		this.type = type;
		this.title = title;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || BannerItem.class != o.getClass()) return false;

		BannerItem that = (BannerItem) o;

		if (type != that.type) return false;
		if (selected != that.selected) return false;
		if (pinned != that.pinned) return false;
		if (count != that.count) return false;
		if (visible != that.visible) return false;
		if (title != null ? !title.equals(that.title) : that.title != null) return false;
		return filter != null ? filter.equals(that.filter) : that.filter == null;
	}

	@Override
	public int hashCode() {
		int result = type;
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (selected ? 1 : 0);
		result = 31 * result + (pinned ? 1 : 0);
		result = 31 * result + count;
		result = 31 * result + (filter != null ? filter.hashCode() : 0);
		result = 31 * result + (visible ? 1 : 0);
		return result;
	}
}
