/*
 * Shows a strip of page thumbnails and a list of sections for the open document, and keeps the two
 * lists scrolled in proportion to each other. The list the user last touched is stored in
 * activeScroller. Its scroll listener converts its offset through the ratio of the two content
 * lengths and moves the other list, whose own listener then ignores that programmatic scroll. On
 * tablets the section list is horizontal and updateTitle places a floating section title over the
 * page strip; on phones the list is vertical and its ends are padded toward the centre. The
 * controller holds the document and current page, and setDocument must install the adapters before
 * any syncing or scrolling does anything.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.newspaperview.LayoutIds;
import com.evsanor.pressreader.android.newspaperview.ViewIds;
import com.evsanor.pressreader.android.view.MemoryCallbacks;

import java.lang.ref.WeakReference;
import java.util.List;

public class PageSliderView extends RelativeLayout {

	/**
	 * Host callbacks: the value passed to onPageSelected comes from Page.getNumber() and arrives
	 * 200 ms after the click; onVisibilityChanged fires only when setSliderVisible actually
	 * applies the change.
	 */
	public static interface PageSliderListener {
		void onPageSelected(int pageIndex);
		void onVisibilityChanged(boolean visible);
	}

	/**
	 * Read once at construction; when false the page strip container is GONE and getPagesHeight
	 * leaves out the image height.
	 */
	protected final boolean showPageImages;
	protected final RecyclerView sectionRecycler;
	protected final RecyclerView pageRecycler;
	/**
	 * The list that drives syncing; only scroll events from this list are copied to the other
	 * list, so programmatic scrolls of the follower do not echo back. Null stops syncing in both
	 * directions.
	 */
	protected View activeScroller;
	/**
	 * Created on the constructing thread, so posted work runs on that thread's Looper; carries
	 * delayed page-selection callbacks and page refreshes from the controller.
	 */
	private Handler handler = new Handler();
	/**
	 * 5 dp gap used when pushing the floating title away from a neighbouring section; inside
	 * updateTitle a local 15 dp spacing shadows it, hence this.spacing there.
	 */
	private final int spacing;
	/**
	 * Set in onDetachedFromWindow; from then on isUnavailable is true and setSliderVisible only
	 * deactivates the controller.
	 */
	private volatile boolean detached;
	public PageSliderListener listener;
	/**
	 * Spread whose own titles are currently faded by highlightHolder; held weakly so a recycled
	 * holder is not kept alive by this view.
	 */
	private WeakReference<PageSliderViewHolder> selectedHolder;
	private TextView sectionTitle;

	public PageSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		showPageImages = AppContainer.peekInstance().getUserProvider().isPageImagesEnabled();

		LayoutInflater.from(context).inflate(getLayout(), this);

		// An empty click listener makes the layout clickable, so taps on its empty areas are
		// consumed here instead of reaching views underneath.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		ImageView closeButton = findViewById(ViewIds.page_slider_close);
		ImageView backButton = findViewById(ViewIds.page_slider_back);

		if (closeButton != null) {
			// The close button is shown only on tablets; both buttons perform the activity's back
			// press.
			closeButton.setVisibility(isTablet() ? View.VISIBLE : GONE);
			closeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ScreenNavigator.findActivity(getContext()).onBackPressed();
				}
			});
		}
		if (backButton != null) {
			backButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ScreenNavigator.findActivity(getContext()).onBackPressed();
				}
			});
		}

		setFocusable(true);
		spacing = DisplayUtils.dp(5);
		sectionTitle = findViewById(ViewIds.page_slider_section_title);

		// Tablets use the horizontal section list with prev/next arrows; phones use the vertical
		// list, whose decoration pads the ends so the first and last section can reach the list's
		// centre.
		if (isTablet()) {
			View overlayLayout = findViewById(ViewIds.page_slider_sections_panel);
			if (overlayLayout != null)
				overlayLayout.setVisibility(View.VISIBLE);

			sectionRecycler = findViewById(ViewIds.page_slider_sections_horizontal);
			sectionRecycler.setLayoutManager(new LinearLayoutManager(getContext(),
					LinearLayoutManager.HORIZONTAL, false));

			findViewById(ViewIds.page_slider_scroll_prev).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollSectionBy(true);
				}
			});
			findViewById(ViewIds.page_slider_scroll_next).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollSectionBy(false);
				}
			});
		} else {
			sectionRecycler = findViewById(ViewIds.page_slider_sections_vertical);
			sectionRecycler.setVisibility(View.VISIBLE);
			sectionRecycler.setLayoutManager(new LinearLayoutManager(getContext(),
					LinearLayoutManager.VERTICAL, false));

			sectionRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
						RecyclerView.State state) {
					int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
					applyOffsets(outRect, position);
				}
			});
		}

		View layout = findViewById(ViewIds.page_slider_pages_container);
		// The container height is fixed before layout from getPagesHeight.
		layout.getLayoutParams().height = getPagesHeight();
		if (!showPageImages)
			layout.setVisibility(View.GONE);

		pageRecycler = findViewById(ViewIds.page_slider_pages);
		pageRecycler.setLayoutManager(new LinearLayoutManager(getContext(),
				LinearLayoutManager.HORIZONTAL, false));
		pageRecycler.addItemDecoration(createItemDecoration());

		pageRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				syncSectionScroll();
			}
		});
		// Both touch listeners return false, so they only record the active list and leave
		// scrolling to RecyclerView.
		pageRecycler.setOnTouchListener((v, event) -> onPagesTouch(v, event));

		sectionRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				syncPagesScroll();
				// After syncing the pages, visible phone section items rescale to their new
				// positions.
				refreshSections();
			}
		});
		sectionRecycler.setOnTouchListener((v, event) -> onSectionsTouch(v, event));
	}

	/**
	 * Maps the page strip's horizontal offset onto the section list, positioning item 0 at minus
	 * the converted offset.
	 */
	private void syncSectionScroll() {
		if (pageRecycler == activeScroller) {
			if (!hasAdapters())
				return;

			// Ratio between the scrollable width of the pages strip and the section list content
			PageSliderAdapter pagesAdapter = (PageSliderAdapter) pageRecycler.getAdapter();
			// Example: 3000 px of page content in a 1000 px strip gives 2000 px of travel; with
			// 500 px of section content the scale is 4, so a page offset of 800 px puts section
			// item 0 at −200.
			float scale = 1f * (pagesAdapter.getContentWidth() - getPagesWidth())
					/ getSectionContentSize();

			int scroll = (int) (getPageViewScrollX() / scale);

			((LinearLayoutManager) sectionRecycler.getLayoutManager())
					.scrollToPositionWithOffset(0, -scroll);
		}
		// Runs even when the section list is the active one, but not when an adapter is missing or
		// empty.
		updateTitle();
	}

	/**
	 * Inverse of syncSectionScroll: the section offset times the scale gives a pixel offset into
	 * the page strip, which is turned into a slot position plus an offset inside it by walking the
	 * slot widths.
	 */
	private void syncPagesScroll() {
		if  (sectionRecycler == activeScroller) {
			if (!hasAdapters())
				return;

			PageSliderAdapter pagesAdapter = (PageSliderAdapter) pageRecycler.getAdapter();
			float scale = 1f * (pagesAdapter.getContentWidth() - getPagesWidth()) / getSectionContentSize();
			int sectionScroll = getSectionScroll();
			int newScroll = (int) (sectionScroll * scale);

			int totalWidth = 0;
			// Example: slots 300 px wide and newScroll 700: slot 0 ends at 300, slot 1 at 600,
			// slot 2 at 900 ≥ 700, so slot 2 is placed at 600 − 700 = −100.
			for (int i = 0; i < pagesAdapter.getItemCount(); i++) {
				PageSliderItem item = pagesAdapter.getSlot(i);
				if (totalWidth + item.getWidth() >= Math.abs(newScroll)) {
					((LinearLayoutManager) pageRecycler.getLayoutManager())
							.scrollToPositionWithOffset(i, totalWidth - newScroll);
					break;
				}
				totalWidth += item.getWidth();
			}
			// Posted so updateTitle reads child positions after the layout requested by
			// scrollToPositionWithOffset.
			post(() -> refreshTitle());
		}
	}

	/**
	 * Phone only: each attached section holder recomputes its scale; items without an attached
	 * view are skipped.
	 */
	private void refreshSections() {
		if (!isTablet()) {
			for (int i = 0; i < sectionRecycler.getChildCount(); i++) {
				PageSliderItemViewHolder holder = (PageSliderItemViewHolder) sectionRecycler
						.findContainingViewHolder(sectionRecycler.getChildAt(i));
				if (holder != null)
					holder.updateScale();
			}
		}
	}

	/**
	 * Arrow buttons reveal one item beyond the visible range: left targets the item before the
	 * first visible one, right the item after the last; nothing happens while no item is visible.
	 */
	private void scrollSectionBy(boolean left) {
		LinearLayoutManager layoutManager = (LinearLayoutManager) sectionRecycler.getLayoutManager();
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();

		if (first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION) {
			if (left)
				layoutManager.scrollToPosition(--first);
			else
				layoutManager.scrollToPosition(++last);
		}
	}

	/**
	 * Restores full opacity on the previously highlighted spread, then hides the new holder's
	 * centre title and any side title whose page equals page, since the floating sectionTitle
	 * shows in their place. A null holder only clears the old highlight.
	 */
	private void highlightHolder(PageSliderViewHolder holder, Page page) {
		if (selectedHolder != null) {
			PageSliderViewHolder oldHolder = selectedHolder.get();
			if (oldHolder != null) {
				oldHolder.leftTitle.setAlpha(1f);
				oldHolder.rightTitle.setAlpha(1f);
				oldHolder.centerTitle.setAlpha(1f);
			}
			selectedHolder = null;
		}

		if (holder != null) {
			selectedHolder = new WeakReference<>(holder);
			holder.centerTitle.setAlpha(0f);

			if (page != null && page.equals(holder.item.leftPage))
				holder.leftTitle.setAlpha(0f);
			else
				holder.leftTitle.setAlpha(1f);

			if (page != null && page.equals(holder.item.rightPage))
				holder.rightTitle.setAlpha(0f);
			else
				holder.rightTitle.setAlpha(1f);
		}
	}


	/**
	 * The first item gets a top offset of half the list height less 44 dp and the last a bottom
	 * offset of half the height. Example: a 600 px list gives 300 − dp(44) above item 0 and 300
	 * below the last item; a single item gets both.
	 */
	private void applyOffsets(Rect outRect, int position) {
		outRect.set(0, position == 0 ? (int)(sectionRecycler.getMeasuredHeight() / 2f - DisplayUtils.dp(44)) : 0, 0,
				position == sectionRecycler.getAdapter().getItemCount() - 1 ?
						(int)(sectionRecycler.getMeasuredHeight() / 2f) : 0);
	}

	/**
	 * Tablet only: takes the first fully visible spread (last for right-to-left), decides which of
	 * its pages is current, fades that spread's titles, rebinds the floating title when the
	 * section changes, then computes a translation pinned to the strip edges and pushed aside by
	 * the next section's spread.
	 */
	private void updateTitle() {
		if (isTablet()) {
			highlightHolder(null, null);

			PageSliderSectionAdapter sectionAdapter = (PageSliderSectionAdapter) sectionRecycler.getAdapter();
			PageSliderAdapter pageAdapter = (PageSliderAdapter) pageRecycler.getAdapter();
			if (sectionAdapter != null && pageAdapter != null) {
				LinearLayoutManager layoutManager = (LinearLayoutManager) pageRecycler.getLayoutManager();
				MyLibraryItem document = controller.getDocument();
				int spacing = DisplayUtils.dp(15);
				int pos;
				if (document.isRightToLeft())
					pos = layoutManager.findLastCompletelyVisibleItemPosition();
				else
					pos = layoutManager.findFirstCompletelyVisibleItemPosition();

				if (pos == RecyclerView.NO_POSITION)
					return;

				PageSliderViewHolder viewHolder = (PageSliderViewHolder) pageRecycler.findViewHolderForAdapterPosition(pos);
				if (viewHolder == null)
					return;

				PageSliderItem item = pageAdapter.getSlot(pos);
				PageSliderPageView pageHolder = viewHolder.leftPage;
				// Right-to-left picks the right page once the spread's right edge is within the
				// right image width plus margin of the strip's right edge. Left-to-right picks it
				// once the left page has scrolled more than its width plus margin past 0: with
				// leftWidth 400 and a 30 px margin, left −431 selects the right page and −430
				// keeps the left.
				if (document.isRightToLeft()) {
					if (viewHolder.rightPage.page != null &&
							viewHolder.itemView.getRight() <= pageRecycler.getMeasuredWidth() + viewHolder.rightPage.getImageWidth() + spacing)
						pageHolder = viewHolder.rightPage;
				} else if (viewHolder.rightPage.page != null &&
						viewHolder.itemView.getLeft() < -(item.leftWidth + spacing)) {
					pageHolder = viewHolder.rightPage;
				}

				Page middlePage = pageHolder.page;
				highlightHolder(viewHolder, middlePage);

				// Rebinding and remeasuring happen only when the shown text differs from the
				// page's section.
				if (!sectionTitle.getText().equals(middlePage.getSection())) {
					PageSliderViewHolder.bindTitle(middlePage, sectionTitle);

					// Max width comes from the slot of the spread page the controller resolves for
					// middlePage: both pages when that slot is one section, otherwise only the
					// page belonging to this section. With no match the previous max width stays.
					int group = pageAdapter.indexOfPage(controller.findPageSpread(middlePage).page);
					if (group != RecyclerView.NO_POSITION) {
						PageSliderItem firstChild = pageAdapter.getSlot(group);
						if (firstChild.leftPage != null && firstChild.rightPage != null
								&& firstChild.leftPage.getSection().equals(firstChild.rightPage.getSection()))
							sectionTitle.setMaxWidth(firstChild.leftWidth + firstChild.rightWidth);
						else if (firstChild.leftPage != null && firstChild.leftPage.getSection().equals(middlePage.getSection()))
							sectionTitle.setMaxWidth(firstChild.leftWidth);
						else if (firstChild.rightPage != null && firstChild.rightPage.getSection().equals(middlePage.getSection()))
							sectionTitle.setMaxWidth(firstChild.rightWidth);
					}
					// A MeasureSpec of 0 is UNSPECIFIED, so the title measures at its natural
					// width, capped by the max width above.
					sectionTitle.measure(0, 0);
				}
				int maxWidth = getPagesWidth();
				int x;
				if (document.isRightToLeft()) {
					// Right-aligned with the spread but never past the strip's right edge; pinned
					// to that edge while the following page continues the section.
					x = Math.min(maxWidth - sectionTitle.getMeasuredWidth(),
							viewHolder.itemView.getRight() - sectionTitle.getMeasuredWidth() - spacing);
					if (middlePage.getFollowingPage() != null && middlePage.getFollowingPage().getSection().equals(middlePage.getSection()))
						x = maxWidth - sectionTitle.getMeasuredWidth();
				} else {
					// Starts at the current page but never before 0; pinned to 0 while the preceding
					// page continues the section.
					x = Math.max(0, viewHolder.itemView.getLeft() + spacing + pageHolder.getLeft());
					if (middlePage.getPrecedingPage() != null && middlePage.getPrecedingPage().getSection().equals(middlePage.getSection()))
						x = 0;
				}

				// side is the adjacent page in reading order whose section title may collide with
				// this one.
				Page side;
				if (document.isRightToLeft())
					side = middlePage.getPrecedingPage();
				else
					side = middlePage.getFollowingPage();

				// Skip the other half of a spread that belongs to a single section
				if (side != null && viewHolder.item.leftPage != null
						&& viewHolder.item.rightPage != null
						&& viewHolder.item.leftPage.getSection().equals(viewHolder.item.rightPage.getSection())
						&& (viewHolder.item.leftPage == side || viewHolder.item.rightPage == side)) {
					if (document.isRightToLeft())
						side = side.getPrecedingPage();
					else
						side = side.getFollowingPage();
				}

				// Push the title aside when the neighbouring section's title comes close
				if (side != null && !side.getSection().equals(middlePage.getSection())) {
					int sideGroup = pageAdapter.indexOfPage(side);
					if (sideGroup != RecyclerView.NO_POSITION) {
						PageSliderViewHolder sideView = (PageSliderViewHolder) pageRecycler
								.findViewHolderForAdapterPosition(sideGroup);
						if (sideView != null) {
							// Right-to-left: when the neighbour's edge reaches into the title's
							// span at the strip's right end, the title moves to 5 dp right of it.
							// Left-to-right: when the neighbour's start is nearer than title width
							// plus 5 dp, the title ends 5 dp before it; title 200 px and neighbour
							// at 150 give x = 150 − 205 = −55.
							if (document.isRightToLeft()) {
								int right = sideView.itemView.getRight() - spacing;
								if (side.equals(sideView.leftPage.page) && sideView.rightPage.page != null)
									right -= sideView.rightPage.getWidth();

								if (right + this.spacing > pageRecycler.getMeasuredWidth() - sectionTitle.getMeasuredWidth())
									x = right + this.spacing;
							} else {
								int left = sideView.itemView.getLeft() + spacing;
								if (side.equals(sideView.rightPage.page))
									left += sideView.rightPage.getLeft();

								if (sectionTitle.getMeasuredWidth() + this.spacing > left)
									x = left - (this.spacing + sectionTitle.getMeasuredWidth());
							}
						}
					}
				}

				sectionTitle.setTranslationX(x);
				// Sections named by the page number show no floating title; the text is cleared
				// after positioning.
				if (String.valueOf(middlePage.getNumber()).equals(middlePage.getSection()))
					sectionTitle.setText("");
			}
		}
	}

	private Page getCurrentPage() {
		return controller.getCurrentPage();
	}

	/**
	 * Approximate strip offset: widths of all slots before the first fully visible one plus that
	 * slot's |left|, with slot 0's leading padding removed or added. Example: padding 100 and slot
	 * 0 at left 60 give |60 − 100| = 40. With no fully visible slot the result is 0.
	 */
	private int getPageViewScrollX() {
		if (!hasAdapters())
			return 0;

		PageSliderAdapter adapter = (PageSliderAdapter) pageRecycler.getAdapter();
		int position = ((LinearLayoutManager) pageRecycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

		int totalWidth = 0;
		for (int i = 0; i < position; i++) {
			PageSliderItem item = adapter.getSlot(i);
			totalWidth += item.getWidth();
		}

		if (position >= 0) {
			RecyclerView.ViewHolder holder = pageRecycler.findViewHolderForAdapterPosition(position);
			if (holder != null) {
				totalWidth += Math.abs(holder.itemView.getLeft());
				if (position == 0) {
					if (holder.itemView.getLeft() >= 0)
						totalWidth = Math.abs(holder.itemView.getLeft() - adapter.getSlot(0).padding);
					else
						totalWidth += adapter.getSlot(0).padding;
				}
			}
		}
		return Math.max(0, totalWidth);
	}

	/**
	 * Before layout the RecyclerView width is 0, so the screen width is used.
	 */
	private int getPagesWidth() {
		int width = pageRecycler.getWidth();
		if (width <= 0)
			width = DisplayUtils.getScreenSize(getContext()).x;

		return width;
	}

	/**
	 * Horizontal list: the scrollable range is total width minus viewport; when the content is
	 * narrower the full total is returned, keeping the divisor positive unless the total is 0.
	 * Example: 800 px in a 1000 px list gives −200, so 800 is returned.
	 */
	private int getSectionContentSize() {
		PageSliderSectionAdapter adapter = (PageSliderSectionAdapter) sectionRecycler.getAdapter();
		int result = adapter.getTotalWidth();
		if (((LinearLayoutManager) sectionRecycler.getLayoutManager()).getOrientation()
				== RecyclerView.HORIZONTAL)
			result -= sectionRecycler.getWidth();

		if (result <= 0)
			result = adapter.getTotalWidth();

		return result;
	}

	/**
	 * Estimates the section list's offset in the units of getSectionContentSize. Horizontally it
	 * sums the measured widths of items before the first item whose right edge reaches 0, then
	 * adds that item's |left|; items with no attached holder count their full measured width.
	 */
	private int getSectionScroll() {
		if (!hasAdapters())
			return 0;

		PageSliderSectionAdapter adapter = (PageSliderSectionAdapter) sectionRecycler.getAdapter();
		LinearLayoutManager layoutManager = (LinearLayoutManager) sectionRecycler.getLayoutManager();
		int width = DisplayUtils.dp(20);
		float centerY = sectionRecycler.getMeasuredHeight() / 2f;

		float result = 0;
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = sectionRecycler.findViewHolderForLayoutPosition(i);
			if (holder != null) {
				if (layoutManager.getOrientation() == RecyclerView.HORIZONTAL) {
					result += holder.itemView.getRight() <= 0 ?
							adapter.getItem(i).measuredWidth :
							Math.abs(holder.itemView.getLeft());
					if (holder.itemView.getRight() >= 0)
						break;
				} else {
					// Vertical list: measure items against the list's vertical center
					if (holder.itemView.getTop() >= centerY)
						break;

					// Vertically, an item clear of the band of measuredWidth height ending at the
					// centre line counts fully, an overlapping one by overlap or remainder.
					// RectF.intersect replaces rect with the overlap when it returns true, so
					// rect.top below already holds the clipped value.
					RectF rect = new RectF(0, holder.itemView.getTop(), width, holder.itemView.getBottom());
					RectF titleRect = new RectF(0, centerY - adapter.getItem(i).measuredWidth, width, centerY);
					float h;
					if (rect.intersect(titleRect)) {
						RectF intersection = new RectF(0,
								Math.max(rect.top, titleRect.top),
								width,
								Math.min(rect.bottom, titleRect.bottom));

						h = rect.top > titleRect.top
								|| i == adapter.getItemCount() - 1
								? intersection.height()
								: adapter.getItem(i).measuredWidth - intersection.height();
					} else h = adapter.getItem(i).measuredWidth;

					result += h;
					if (holder.itemView.getBottom() >= centerY)
						break;
				}
			} else {
				PageSliderPageInfo slot = adapter.getItem(i);
				result += slot.measuredWidth;
			}
		}
		return Math.max(0, (int)result);
	}

	private boolean isUnavailable() {
		return detached || controller.getDocument() == null;
	}

	/**
	 * Guards every adapter cast and scale division: both lists need adapters with at least one
	 * item.
	 */
	private boolean hasAdapters() {
		PageSliderSectionAdapter sectionAdapter = (PageSliderSectionAdapter) sectionRecycler.getAdapter();
		PageSliderAdapter pagesAdapter = (PageSliderAdapter) pageRecycler.getAdapter();

		return sectionAdapter != null && pagesAdapter != null &&
				sectionAdapter.getItemCount() > 0 && pagesAdapter.getItemCount() > 0;
	}

	@SuppressWarnings("unused")
	private boolean onPagesTouch(View v, MotionEvent event) {
		activeScroller = v;
		return false;
	}

	@SuppressWarnings("unused")
	private boolean onSectionsTouch(View v, MotionEvent event) {
		activeScroller = v;
		return false;
	}

	/**
	 * After detach the field is null and the callback is dropped.
	 */
	private void dispatchPageSelected(int pageNumber) {
		PageSliderListener l = listener;
		if (l != null)
			l.onPageSelected(pageNumber);
	}

	private void refreshTitle() {
		updateTitle();
	}

	public void showSlider() {
		getPageSliderController().clearLoadSubscriptions();
	}

	public void hideSlider() {
		getPageSliderController().requestThumbnails();
	}

	/**
	 * Makes the page strip the driver and maps its current offset onto the section list.
	 */
	protected void resetScroll() {
		activeScroller = pageRecycler;
		syncSectionScroll();
	}

	/**
	 * With empty adapters, no current page for a show request, or a detached view or missing
	 * document, the controller is deactivated and visibility and listener are left untouched.
	 * Otherwise the listener hears of the change before the view turns VISIBLE or GONE.
	 */
	public void setSliderVisible(boolean visible) {
		boolean hasAdapters = hasAdapters();
		if (!hasAdapters || (visible && getCurrentPage() == null) || isUnavailable()) {
			controller.setActive(false);
			return;
		}

		controller.setActive(visible);
		if (listener != null)
			listener.onVisibilityChanged(visible);

		if (visible)
			resetSlider();

		setVisibility(!visible ? View.GONE : VISIBLE);
	}

	/**
	 * Re-measures sections, clears the controller's current page and updates the title, moves the
	 * strip to the current page, then rescales phone sections after 100 ms and syncs the section
	 * list from the strip after layout.
	 */
	public void resetSlider() {
		PageSliderSectionAdapter sectionAdapter = (PageSliderSectionAdapter) sectionRecycler.getAdapter();
		if (sectionAdapter != null && sectionAdapter.getItemCount() > 0)
			sectionAdapter.measureItems();

		activeScroller = pageRecycler;
		controller.setCurrentPage(null);
		updateTitle();

		scrollToCurrentPage(false, true);
		postDelayed(() -> refreshSections(), 100);
		post(this::resetScroll);
	}

	/**
	 * Rebinds both adapters; with forceScroll the strip moves only when the current page's slot is
	 * outside the visible range. The slot is placed so its left page ends at the strip's centre: a
	 * 1200 px strip and 400 px left page give offset 600 − 400 = 200. firstTime clears
	 * activeScroller so neither list mirrors this jump; size holds a slot index.
	 */
	protected void scrollToCurrentPage(boolean firstTime, boolean forceScroll) {
		if (!hasAdapters())
			return;

		PageSliderSectionAdapter sectionAdapter = (PageSliderSectionAdapter) sectionRecycler.getAdapter();
		PageSliderAdapter pagesAdapter = (PageSliderAdapter) pageRecycler.getAdapter();
		sectionAdapter.notifyDataSetChanged();
		pagesAdapter.notifyDataSetChanged();

		if (forceScroll) {
			int size = pagesAdapter.indexOfPage(getCurrentPage());
			if (size != RecyclerView.NO_POSITION) {
				PageSliderItem item = pagesAdapter.getSlot(size);
				LinearLayoutManager layoutManager = (LinearLayoutManager) pageRecycler.getLayoutManager();
				int firstVisible = layoutManager.findFirstVisibleItemPosition();
				int lastVisible = layoutManager.findLastVisibleItemPosition();

				if (size < firstVisible || size > lastVisible) {
					int leftOffset = (int) (getPagesWidth() / 2f) - item.leftWidth;
					if (firstTime)
						activeScroller = null;
					else
						activeScroller = pageRecycler;
					((LinearLayoutManager) pageRecycler.getLayoutManager())
							.scrollToPositionWithOffset(size, leftOffset);

					post(() -> updateTitle());
				}
			}
		}
	}

	/**
	 * Page-change notifications are posted to handler, so visible thumbnails refresh on the view's
	 * thread, and only while both adapters have items.
	 */
	protected final PageSliderController controller = new PageSliderController() {
		private void refreshPages(List<Page> pages) {
			if (hasAdapters()) {
				((PageSliderAdapter) pageRecycler.getAdapter()).refreshVisiblePages(pageRecycler, pages);
			}
		}

		@Override
		protected void onPagesChanged(List<Page> pages) {
			handler.post(() -> refreshPages(pages));
		}
	};

	public int getLayout() {
		return LayoutIds.page_slider_view;
	}

	public PageSliderController getPageSliderController() {
		return controller;
	}

	/**
	 * Page image height when images are shown, plus 50 dp.
	 */
	protected int getPagesHeight() {
		int imageHeight = showPageImages ? PageSliderPageView.getImageHeight() : 0;
		return imageHeight + DisplayUtils.dp(50);
	}

	/**
	 * Does nothing unless the document has a layout. A section click marks the section list
	 * active; if the strip must jump, scrollToCurrentPage(true, …) then clears it so the jump is
	 * not mirrored.
	 */
	public void setDocument(MyLibraryItem document) {
		if (document != null && document.getLayout() != null) {
			controller.setDocument(document);

			sectionRecycler.setAdapter(new PageSliderSectionAdapter(ScreenNavigator.findActivity(getContext()), controller) {
				@Override
				protected void onItemClick(PageSliderItemViewHolder holder) {
					dispatchPageSelectedDelayed(holder.item.page.getNumber());

					activeScroller = sectionRecycler;
					controller.setCurrentPage(holder.item.page);
					scrollToCurrentPage(true, true);
				}
			});
			pageRecycler.setAdapter(createPageAdapter());

			sectionRecycler.scrollToPosition(Page.indexOfPage(
					document.getLayout().getPages(), document.getCurrentPage()));
		}
	}

	/**
	 * Pads the outside of the strip: slot 0 gets its padding on the left, the last slot on the
	 * right; a single slot gets only the left padding because of the else-if.
	 */
	protected RecyclerView.ItemDecoration createItemDecoration() {
		return new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
				PageSliderItem item = ((PageSliderAdapter) parent.getAdapter()).getSlot(position);

				int leftPad = 0;
				int rightPad = 0;

				if (position == 0)
					leftPad = item.padding;
				else if (position == parent.getAdapter().getItemCount() - 1)
					rightPad = item.padding;

				outRect.set(leftPad, 0, rightPad, 0);
			}
		};
	}

	protected PageSliderAdapter createPageAdapter() {
		return new PageSliderAdapter(ScreenNavigator.findActivity(getContext()), controller) {
			@Override
			protected void onPageClicked(PageSliderPageView holder) {
				// The finally block dispatches the selection even if updating the controller or
				// scrolling throws.
				try {
					controller.setCurrentPage(holder.page);

					activeScroller = pageRecycler;
					scrollToCurrentPage(false, false);
				} finally {
					dispatchPageSelectedDelayed(holder.page.getNumber());
				}
			}
		};
	}

	public void clearSlider() {
		controller.ensureZipLoaded();
	}

	public boolean canShow() {
		return controller.isActive();
	}

	protected boolean isTablet() {
		return DisplayUtils.isTablet();
	}

	/**
	 * Component callbacks are registered only while attached.
	 */
	@Override
	protected void onAttachedToWindow() {
		getContext().registerComponentCallbacks(componentCallbacks);
		super.onAttachedToWindow();
	}

	/**
	 * Destroys the controller and drops both adapters; detached then limits setSliderVisible to
	 * deactivating the controller.
	 */
	@Override
	protected void onDetachedFromWindow() {
		getContext().unregisterComponentCallbacks(componentCallbacks);

		controller.destroy();

		activeScroller = null;
		sectionRecycler.setAdapter(null);
		pageRecycler.setAdapter(null);
		selectedHolder = null;

		detached = true;
		listener = null;
		super.onDetachedFromWindow();
	}

	/**
	 * The 200 ms delay runs through handler; a listener cleared by detach by then receives
	 * nothing.
	 */
	protected void dispatchPageSelectedDelayed(int pageNumber) {
		handler.postDelayed(() -> dispatchPageSelected(pageNumber), 200);
	}

	/**
	 * On a configuration change while shown, sections are re-measured and rebound and phone scale
	 * refreshes 200 ms later; a memory trim clears the controller's cache.
	 */
	private final MemoryCallbacks componentCallbacks = new MemoryCallbacks() {
		private void refreshSectionVisibility() {
			refreshSections();
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			if (hasAdapters() && canShow()) {
				PageSliderSectionAdapter sections = (PageSliderSectionAdapter) sectionRecycler.getAdapter();
				sections.measureItems();
				sections.notifyDataSetChanged();

				postDelayed(() -> refreshSectionVisibility(), 200);
			}
		}

		@Override
		public void onTrimMemory(int level) {
			controller.clearCache();
		}
	};
}
