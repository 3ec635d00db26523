/*
 * Binds a slider page label so a section name appears only where its section starts in the issue's
 * page order.
 */
package com.evsanor.pressreader.android.pageslider;

import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.article.Page;

public class PageTitleHolder extends PageSliderViewHolder {
	public PageTitleHolder(View itemView) {
		super(itemView);
	}

	@Override
	protected void bindPageLabel(Page page, TextView view) {
		// Pages whose section is just their number get no label and take no space.
		if (page == null || String.valueOf(page.getNumber()).equals(page.getSection())) {
			view.setVisibility(View.GONE);
			return;
		}

		bindTitle(page, view);

		// Right-to-left layouts compare with the following page, others with the preceding one; a
		// hidden label stays INVISIBLE and keeps its space.
		Page side = page.getIssueLayout().isRightToLeft()
				? page.getFollowingPage()
				: page.getPrecedingPage();

		// Hide the label when the neighbouring page continues the same section
		if (side != null && side.getSection().equals(page.getSection()))
			view.setVisibility(View.INVISIBLE);
		else
			view.setVisibility(View.VISIBLE);
	}
}
