/*
 * Binds one dated issue into a page view that shows a cover image, a subtitle built from country
 * and language, and a header message that slides sideways as the app bar collapses. The subtitle,
 * meta and cover views are looked up in bindViews, so the other methods rely on it having run
 * first. bindIssue sets the cover width once from the preview aspect ratio and then requests a
 * thumbnail for the selected date. When the bitmap arrives, resizeCover recomputes the cover
 * height, and any preview size missing from the catalog is taken from the bitmap and saved. The
 * coverTarget field marks the newest load, so results from older loads are dropped.
 */
package com.evsanor.pressreader.android.issues;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.material.appbar.AppBarLayout;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.ImageLoaderManager;
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets;
import com.evsanor.pressreader.android.core.glide.ThumbnailRequest;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.resources.DimenRes;
import com.evsanor.pressreader.android.resources.ViewIds;

public class IssueItemHolder extends PublicationsPageView {
	private final NewspaperDao catalog;
	private TextView subtitleView;
	private View metaView;
	private View coverView;
	/**
	 * Zero until the first bind that has both a preview width and a laid-out cover; once set, the
	 * width is not computed again on later binds.
	 */
	private int cachedCoverWidth;
	private SimpleTarget<Bitmap> coverTarget;

	public IssueItemHolder(View view) {
		super(view);
		this.catalog = AppContainer.peekInstance().getCatalogMetaProvider();
	}

	private void updateTitleFade(float translationRange, AppBarLayout appBarLayout, int verticalOffset) {
		final float scrollRange = appBarLayout.getTotalScrollRange();
		// A zero range would divide by zero below, and while the date text is not visible the
		// message keeps its current offset.
		if (scrollRange == 0 || dateText.getVisibility() != View.VISIBLE) {
			return;
		}
		// Collapse fraction: for a range of 200 and an offset of -50 this gives 0.25, so the
		// message moves a quarter of translationRange; fully collapsed moves it the whole range.
		float alpha = 0.0f + Math.abs(verticalOffset / scrollRange);
		messageView.setTranslationX(translationRange * alpha);
	}

	@Override
	public void setLoading(boolean loadSubscription) {
		super.setLoading(loadSubscription);
		// When loading ends, the message is pushed the full range, the same position a fully
		// collapsed bar produces.
		if (!loadSubscription) {
			final float translationRange = context.getResources().getDimension(DimenRes.issue_header_translation);
			messageView.setTranslationX(translationRange);
		}
	}


	@Override
	protected void bindViews(View view) {
		super.bindViews(view);

		subtitleView = view.findViewById(ViewIds.issue_subtitle);
		metaView = view.findViewById(ViewIds.issue_meta);
		coverView = view.findViewById(ViewIds.issue_cover);

		coverImage.setListener(v -> {
		});

		final float translationRange = context.getResources().getDimension(DimenRes.issue_header_translation);
		AppBarLayout appBarLayout = view.findViewById(ViewIds.app_bar_layout);
		// The cast picks the OnOffsetChangedListener overload for the lambda.
		appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, verticalOffset) -> {
			updateTitleFade(translationRange, layout, verticalOffset);
		});
	}

	protected void resizeCover(Publication issue) {
		int textH = 0;
		metaView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textH += metaView.getMeasuredHeight();
		if (accountText.getVisibility() == View.VISIBLE) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) accountText.getLayoutParams();
			textH += accountText.getMeasuredHeight() + lp.topMargin;
		}

		// At most a third of the screen, and no taller than the preview's aspect ratio allows
		int coverHeight = (int) (DisplayUtils.getScreenHeight(context) * 0.33);
		// Skipped until the cover is laid out and the preview width is known, which also avoids
		// dividing by zero. Example: a 1800 px screen gives 594; a 400 px wide cover with a
		// 900×600 preview caps this at 400*600/900 = 266.
		if (coverView.getWidth() > 0 && issue.getPreviewWidth() > 0) {
			int maxH = coverView.getWidth() * issue.getPreviewHeight() / issue.getPreviewWidth();
			if (coverHeight > maxH) {
				coverHeight = maxH;
			}
		}

		coverView.getLayoutParams().height = coverHeight;
		coverView.requestLayout();
	}

	@Override
	public void bindIssue(final Publication issue, IssueDateInfo info) {
		if (issue == null || info == null) {
			return;
		}

		// The width ratio is clamped, minimum first and then maximum, so the maximum wins if the
		// two conflict. Example: cover height 500 and screen width 1080 give a maximum of 864/500
		// = 1.728; if dpToPx(200) is 400, the minimum is 0.8, so a 600×900 preview (0.667) is
		// raised to 0.8 and the width becomes 400. A zero preview height gives an infinite ratio,
		// which the maximum caps.
		if (cachedCoverWidth == 0 && issue.getPreviewWidth() > 0 && coverView.getHeight() > 0) {
			final int coverHeight = coverView.getHeight();
			final float maxWidth = screenMetrics.getScreenWidth() * 0.80F;
			final float maxCoverRatio = maxWidth * 1.0F / coverHeight;
			final float minCoverRatio = 1.0F * DisplayUtils.dpToPx(200) / coverHeight;
			final float coverRatio = 1.0F * issue.getPreviewWidth() / issue.getPreviewHeight();
			float ratio = coverRatio;
			if (coverRatio < minCoverRatio) {
				ratio = minCoverRatio;
			}
			if (ratio > maxCoverRatio) {
				ratio = maxCoverRatio;
			}
			cachedCoverWidth = (int) (coverHeight * ratio);
			coverView.getLayoutParams().width = cachedCoverWidth;
			coverView.requestLayout();
		}

		// The selected date's schedule, version and date are set on the clone, not on issue, and
		// only the clone goes into the request.
		Publication imageSpec = (Publication) issue.clone();
		imageSpec.expungeVersion = info.schedule;
		imageSpec.issueVersion = info.version;
		imageSpec.issueDate = info.date;

		ThumbnailRequest request = new ThumbnailRequest(imageSpec);

		// Before layout the cover has no width, so the screen width is used instead; either width
		// is rounded to a size bucket.
		if (coverView.getWidth() > 0) {
			request.width = ImageSizeBuckets.nearestLargeSize(coverView.getWidth());
		} else {
			request.width = ImageSizeBuckets.nearestLargeSize(this.screenMetrics.getScreenWidth());
		}

		request.scaleMode = ImageLoaderManager.ImageScaleMode.None;
		request.aspectRatioFit = false;
		request.load(coverImage).into(coverTarget = new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition transition) {
				// A load superseded by a later bind leaves the current cover alone.
				if (coverTarget != this) {
					return;
				}
				// A zero preview width means the catalog had no dimensions, so they come from the
				// decoded bitmap and are saved asynchronously for later binds.
				if (issue.getPreviewWidth() == 0) {
					issue.setPreviewWidth(resource.getWidth());
					issue.setPreviewHeight(resource.getHeight());
					catalog.persistPreviewAsync(issue);
				}
				resizeCover(issue);
				coverImage.setImageBitmap(resource);
			}
		});

	}

	@Override
	public void showPublicationHeader(final Publication issue, boolean orderable) {
		loadCover(issue, orderable);

		// Builds text such as "Canada | English"; a null part is left out, and the separator
		// appears only when both parts are present.
		StringBuilder subtitle = new StringBuilder();
		if (issue.getCountry() != null) {
			subtitle.append(issue.getCountry().getName());
		}
		if (issue.getLanguage() != null) {
			if (subtitle.length() > 0) {
				subtitle.append(" | ");
			}
			subtitle.append(issue.getLanguage().getName());
		}
		subtitleView.setText(subtitle.toString());
	}

	@Override
	public boolean isCoverCentered() {
		return false;
	}

}
