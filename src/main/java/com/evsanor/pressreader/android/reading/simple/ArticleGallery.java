/*
 * A full-screen, black ViewPager that shows one article image per page with its caption, byline
 * and page counter, and lets each image be zoomed through TouchImageView. showArticles installs an
 * adapter that inflates and binds a page for each position. A single tap flips the shared
 * controlsHidden flag and shows or hides that page's controls. Glide loads each image at its
 * original size into the zoomable view. Pages are separated by a 10 dp gap and move with the
 * DepthPageTransformer parallax.
 */
package com.evsanor.pressreader.android.reading.simple;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.util.GlideModels;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.view.TouchImageView;

import pdf.odyssey.PdfDocumentController;

import java.util.List;

/**
 * Displays list of images and captions for an article.
 * 
 * Allows to zoom in to images.
 */
public class ArticleGallery extends ViewPager {

	/**
	 * Shared by all pages: a tap updates only the tapped page at once, but every page bound later
	 * reads this flag, so new pages match the last toggle.
	 */
	private boolean controlsHidden;
	private boolean detached;

	public ArticleGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		setPageMargin(DisplayUtils.dpToPx(10));
		setPageTransformer(true, new DepthPageTransformer());
	}

	private void toggleControls(final View imagesPage) {
		controlsHidden = !controlsHidden;
		imagesPage.findViewById(ViewIds.galleryControls).setVisibility(controlsHidden ? INVISIBLE : VISIBLE);
		onControlsToggled(controlsHidden);
	}

	/**
	 * Empty hook that receives the new hidden state after each toggle, for subclasses that react
	 * to the controls changing.
	 */
	protected void onControlsToggled(boolean controlsHidden) { };

	/**
	 * Visible frame of the activity window in pixels; the size getters fall back to display
	 * metrics when it reports a zero dimension.
	 */
	private Rect getDisplayRectangle() {
		Rect bounds = new Rect();
		ScreenNavigator.findActivity(getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);
		return bounds;
	}
	
	private int getImageMaxHeight() {
		int height = getDisplayRectangle().height();
		if (height == 0) {
			height = getResources().getDisplayMetrics().heightPixels;
		}
		return height;
	}
	
	private int getImageMaxWidth() {
		int width = getDisplayRectangle().width();
		if (width == 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		return width;
	}

	public void markDetached() {
		detached = true;
	}

	public void showArticles(final List<ImageBlock> articles, final ImageBlock initialArticle, final PdfDocumentController pdfController) {
		setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key, so identity is the
				// whole match and destroyItem can remove the key directly.
				return view == object;
			}

			@Override
			public int getCount() {
				return articles.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public Object instantiateItem(final ViewGroup container, int position) {
				final View imagesPage = LayoutInflater.from(getContext()).inflate(ResIdsMain.articleGalleryPage, container, false);
				final ImageBlock article = articles.get(position);
				container.addView(imagesPage);
				bindPage(imagesPage, article);
				return imagesPage;
			}

			private void bindPage(final View imagesPage, ImageBlock article) {
				final TouchImageView image = imagesPage.findViewById(ViewIds.image);

				// Each callback returns false, reporting the tap as not consumed by this listener.
				image.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						toggleControls(imagesPage);

						return false;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						return false;
					}

					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						return false;
					}
				});

				final TextView caption = imagesPage.findViewById(ViewIds.caption);
				final TextView pageNumber = imagesPage.findViewById(ViewIds.pageNumber);
				final TextView byline = imagesPage.findViewById(ViewIds.byline);
				final ProgressBar progressBar = imagesPage.findViewById(ViewIds.progress);

				imagesPage.findViewById(ViewIds.galleryControls).setVisibility(controlsHidden ? INVISIBLE : VISIBLE);
				// One-based position from indexOf: the third of five images passes 3 and 5, and a
				// block listed twice shows its first position on both pages.
				pageNumber.setText(AppContainer.peekInstance().getAppContext().getString(StringIds.galleryPageNumber,
						articles.indexOf(article) + 1, getCount()));
				// INVISIBLE rather than GONE, so a lone page still reserves the counter's space.
				pageNumber.setVisibility(getCount() > 1 ? VISIBLE : INVISIBLE);

				byline.setText("");
				if (article.getByline() != null) {
					byline.setText(article.getByline().getText());
				}

				caption.setText("");
				if (article.getCaption() != null) {
					caption.setText(article.getCaption().getText());
				}

				progressBar.setVisibility(View.VISIBLE);

				// The key is sized to the visible window width, and Integer.MIN_VALUE for both
				// dimensions is Glide's original-size marker. On arrival the zoom is reset to 1,
				// so every page starts unzoomed.
				Glide.with(image)
						.load(GlideModels.keyForIndex(pdfController, article, getImageMaxWidth()))
						.override(Integer.MIN_VALUE, Integer.MIN_VALUE)
						.into(new SimpleTarget<Drawable>() {
							@Override
							public void onResourceReady(Drawable resource, Transition<? super Drawable> glideAnimation) {
								progressBar.setVisibility(View.GONE);
								image.setImageDrawable(resource);
								image.setZoom(1);
							}
						});
			}
		});

		// If the initial image is not in the list, indexOf gives -1, which ViewPager clamps to the
		// first page.
		setCurrentItem(articles.indexOf(initialArticle));
	}

	@Override
	protected void onDetachedFromWindow() {
		markDetached();
		super.onDetachedFromWindow();
	}
}
