/*
 * Shows an issue's pages as a horizontal strip of thumbnails that the user can tick on and off.
 * Content arrives through the ProfileCallback methods. An issue item binds IssueAdapter, which
 * composites each page's layers on an I/O thread. A choice state binds PagePathAdapter, which
 * loads image paths with Glide. Both routes post to the UI thread, swap the adapter, set the
 * reading direction and edge decoration, mark the view loaded and scroll to a selected page. Each
 * adapter copies the view's selected set when it is built, and reports every toggle to the
 * listener with that copy.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.ImageSizeBuckets;
import com.evsanor.pressreader.android.core.glide.PageBitmaps;
import com.evsanor.pressreader.android.core.glide.util.GlideRequestCleaner;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.view.decoration.HorizontalEdgeDecoration;
import com.evsanor.pressreader.android.view.avatar.IssuePagesPresenter;
import com.evsanor.pressreader.android.view.profile.ProfileCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class PagesView extends RecyclerViewEx implements ProfileCallback
{
	public interface SelectionListener
	{
		void onSelectionChanged(Set<Integer> set);
	}
	
	/**
	 * Both paddings are fixed at 8dp whatever a layout or setPadding supplies, because these
	 * getters return a constant instead of the stored values.
	 */
	@Override
	public int getPaddingLeft()
	{
		return DisplayUtils.dpToPx(8);
	}
	
	@Override
	public int getPaddingRight()
	{
		return DisplayUtils.dpToPx(8);
	}
	
	/**
	 * disposeLoads acts on this container, which holds the latest page load started by IssueAdapter
	 * for each holder.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();

	private SelectionListener listener;
	private IssuePagesPresenter pageLoader;
	private Set<Integer> selectedPages;
	private LinearLayoutManager layoutManager;
	
	private boolean loaded;
	
	/**
	 * CompositeDisposable.clear disposes every pending page composite and empties the container,
	 * which stays usable for loads started by later binds.
	 */
	public void disposeLoads()
	{
		disposables.clear();
	}
	
	/**
	 * True once applyReverseLayout has run for an issue or a choice set; nothing in this view sets
	 * it back to false.
	 */
	public boolean isLoaded()
	{
		return loaded;
	}
	
	public void loadPath(String path)
	{
		// Delegates to the presenter that the constructor built with this view.
		pageLoader.loadIssue(path);
	}
	
	@Override
	public void onUserLoaded(MyLibraryItem item)
	{
		// post queues the bind on the UI thread's message queue, whichever thread calls this.
		post(() -> bindIssue(item));
	}
	
	public void setListener(@Nullable SelectionListener listener)
	{
		this.listener = listener;
	}
	
	public void setSelectedPages(@Nullable Set<Integer> selectedPages)
	{
		// Read when an adapter is built and by scrollToSelected; an adapter already set keeps its
		// own copy, so a change here shows only after the next bind.
		this.selectedPages = selectedPages;
	}
	
	public PagesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
		setLayoutManager(layoutManager);
		
		pageLoader = new IssuePagesPresenter(this);
	}
	
	private void applyReverseLayout(boolean r2l)
	{
		// When r2l is true the strip is laid out from the right, so page 1 sits at the right end;
		// the new decoration is built from the same flag.
		layoutManager.setReverseLayout(r2l);
		// The edge decoration of an earlier issue or choice set is replaced, not stacked.
		if (getItemDecorationCount() > 0) {
			removeItemDecorationAt(0);
		}
		addItemDecoration(new HorizontalEdgeDecoration(r2l));
		
		loaded = true;
		
		// Scrolling is posted rather than called directly, so it runs in a later message after
		// this bind returns.
		post(this::scrollToSelected);
	}
	
	@Override
	public void onChoicesSelected(ChoiceState state)
	{
		post(() -> bindPageSource(state));
	}
	
	private void bindPageSource(ChoiceState state)
	{
		setAdapter(new PagePathAdapter(state.getChoices()));
		applyReverseLayout(state.isEnabled());
	}
	
	private void bindIssue(MyLibraryItem item)
	{
		setAdapter(new IssueAdapter(item));
		applyReverseLayout(item.isRightToLeft());
	}
	
	private void scrollToSelected()
	{
		if (selectedPages != null && selectedPages.size() > 0) {
			// Pages are 1-based and adapter positions 0-based, so page 3 scrolls to position 2;
			// with several pages selected, the one used is whichever the set's iterator returns
			// first.
			scrollToPosition(selectedPages.iterator().next() - 1);
		}
	}
	
	private abstract class SelectableAdapter extends SafeRecyclerAdapter
	{
		/**
		 * Each adapter owns this copy, so toggles change neither PagesView.selectedPages nor the
		 * set the caller passed in.
		 */
		protected Set<Integer> selectedPages = new HashSet<>();
		
		@Override
		public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			ImageView iv = new SelectableViewPage(getContext());
			iv.setId(ViewIds.selectablePage);
			
			RelativeLayout rl = new RelativeLayout(getContext());
			// Width is 140dp passed through ImageSizeBuckets.nearestLargeSize; height is the
			// strip's height at the moment the holder is created.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ImageSizeBuckets.nearestLargeSize(DisplayUtils.dpToPx(140)), getHeight());
			// -1 is the value of RelativeLayout.TRUE, so this switches the bottom-alignment rule
			// on.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			rl.addView(iv, params);
			
			return new PageViewHolder(rl);
		}
		
		/**
		 * Resets a recycled view for a new position: it sets a fresh click listener and the
		 * checked state from the set, and clears the image so the previous page's picture is not
		 * shown before the new one arrives.
		 */
		protected SelectableViewPage bindPage(final PageViewHolder holder, int position)
		{
			final SelectableViewPage v = holder.getPage();
			
			final int pageNumber = position + 1;
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view)
				{
					// remove reports whether the page was selected, so one call both tests and
					// unticks; tapping page 4 while {4} is selected leaves {} and unchecks, and
					// tapping again adds 4 back and checks.
					boolean selected = selectedPages.remove(pageNumber);
					v.setChecked(!selected);
					
					if (!selected) {
						selectedPages.add(pageNumber);
					}
					
					if (listener != null) {
						// The listener gets the adapter's live set, not a copy, so later taps
						// change what it holds.
						listener.onSelectionChanged(selectedPages);
					}
					
					v.invalidate();
				}
			});
			
			v.setChecked(selectedPages.contains(pageNumber));
			v.setPageNumber(position);
			v.setImageBitmap(null);
			
			return v;
		}
		
		protected SelectableAdapter()
		{
			// With a null set on the view, the adapter starts with no pages selected.
			if (PagesView.this.selectedPages != null) {
				this.selectedPages.addAll(PagesView.this.selectedPages);
			}
		}
		
		public class PageViewHolder extends BaseViewHolder
		{
			private SelectableViewPage page;
			// The page load IssueAdapter last started for this holder.
			private Disposable load;
			
			public PageViewHolder(View itemView)
			{
				super(itemView);
				
				page = itemView.findViewById(ViewIds.selectablePage);
			}
			
			@Override
			public void bind()
			{
				GlideRequestCleaner.clearView(getContext(), page);
			}
			
			public SelectableViewPage getPage()
			{
				return page;
			}
		}
	}
	
	private class PagePathAdapter extends SelectableAdapter
	{
		private List<String> paths;
		
		public PagePathAdapter(List<String> paths)
		{
			this.paths = paths;
		}
		
		@Override
		public int getItemCount()
		{
			return paths.size();
		}
		
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position)
		{
			PageViewHolder h = (PageViewHolder)vh;
			SelectableViewPage v = bindPage(h, position);
			// Glide's into replaces any earlier request on this view, so a recycled holder does
			// not show the path of its old position; dontAnimate shows the image without a
			// transition.
			Glide.with(h.itemView.getContext()).load(paths.get(position)).apply(new RequestOptions().dontAnimate()).into(v);
		}
	}
	
	private class IssueAdapter extends SelectableAdapter
	{
		private MyLibraryItem issue;
		
		public IssueAdapter(MyLibraryItem issue)
		{
			this.issue = issue;
		}
		
		@Override
		public int getItemCount()
		{
			// Position p shows page p + 1, so a 12-page issue uses positions 0 to 11 for pages 1
			// to 12.
			return issue.getPageCount();
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position)
		{
			PageViewHolder h = (PageViewHolder)vh;
			SelectableViewPage v = bindPage(h, position);
			
			final int pageNumber = position + 1;
			
			// A rebound holder drops the load of its earlier page, which would otherwise set that
			// page's image when it finishes.
			if (h.load != null) {
				disposables.remove(h.load);
			}
			
			// Reading and compositing run on an I/O thread, and the bitmap is set on the main
			// thread.
			Disposable disposable = Single.fromCallable(new Callable<Bitmap>() {
				@Override
				public Bitmap call()
				{
					Bitmap[] bitmaps = PageBitmaps.loadPageLayers(issue.getPagesDir(), pageNumber);
					if (bitmaps == null || bitmaps.length == 0 || bitmaps[0] == null) {
						return null;
					}
					else {
						// Draws all page layers on top of each other into one bitmap
						//noinspection ConstantConditions
						Bitmap bitmap = Bitmap.createBitmap(bitmaps[0].getWidth(),
								bitmaps[0].getHeight(), bitmaps[0].getConfig());
						
						Canvas canvas = new Canvas(bitmap);
						for (Bitmap b : bitmaps) {
							if (b != null) {
								canvas.drawBitmap(b, new Matrix(), null);
							}
						}
						
						return bitmap;
					}
				}
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>(){
				@Override
				public void accept(Bitmap bitmap)
				{
					v.setImageBitmap(bitmap);
				}});
			
			// Keeping the load both in the shared container and on the holder lets disposeLoads
			// cancel all loads, and the next bind of this holder cancel just this one, because
			// CompositeDisposable.remove also disposes.
			disposables.add(disposable);
			h.load = disposable;
		}
	}
}
