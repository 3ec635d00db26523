/*
 * Builds a grid of an article's images, leaving out the selected one, in at most two rows sized to
 * a given width. populate sorts the remaining blocks by shape, groups them into ImageRow objects
 * of one to three slots, and drops rows past the second. layoutRows then inflates, sizes and loads
 * a tile for each slot. When images are left over, the last tile shows a "+N" overlay. Any layout
 * change rebuilds the whole grid.
 */
package com.evsanor.pressreader.android.reading.simple;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.util.GlideModels;
import com.evsanor.pressreader.android.view.RecyclerViewEx;

import pdf.odyssey.PdfDocumentController;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class ArticleImages extends LinearLayout {
	/**
	 * Sizes from layoutRows: width and height are the image scaled to cover its tile, and
	 * frameWidth and frameHeight are the tile's own box.
	 */
	public static class ImageSlot  {
		public ImageBlock article;
		public int width;
		public int height;
		public int frameWidth;
		public int frameHeight;
		
		public ImageSlot(ImageBlock article) {
			this.article = article;
		}
	}
	
	private static class ImageRow {
		public List<ImageSlot> images = new ArrayList<ArticleImages.ImageSlot>();
		
		public ImageRow(ImageBlock image) {
			images.add(new ImageSlot(image));
		}

		public ImageRow() {
		}

		public void insertAt(int pos, ImageBlock image) {
			images.add(pos, new ImageSlot(image));
		}

		public void add(ImageBlock image) {
			images.add(new ImageSlot(image));
		}
	}

	private ImageBlock selectedImage;
	private List<ImageBlock> images = new ArrayList<>();
	private List<ImageRow> rows = new ArrayList<ArticleImages.ImageRow>();
	private CompositeDisposable disposables = new CompositeDisposable();
	private ImageClickListener listener;
	private PdfDocumentController pdfController;

	public ArticleImages(Context context, AttributeSet attr) {
		super(context, attr);
		setOrientation(VERTICAL);
		// The rebuild is posted, so the children are replaced after the current layout pass
		// instead of during it.
		addOnLayoutChangeListener(new RecyclerViewEx.LayoutChangeHandler() {
			@Override
			protected void onLayoutChanged(View v, int left, int top, int right, int bottom,
				int oldLeft, int oldTop, int oldRight, int oldBottom) {
				post(new Runnable() {
					@Override
					public void run() {
						relayout(getWidth());
					}
				});
			}
		});
	}

	public void clearRequests() {
		disposables.clear();
	}
	
	/**
	 * Lists only the images placed in rows, in row order, so the selected image and any cut by the
	 * two-row limit are absent.
	 */
	public List<ImageBlock> getImages() {
		List<ImageBlock> images = new ArrayList<ImageBlock>();
		for (ImageRow row: rows) {
			for (ImageSlot slot: row.images) {
				images.add(slot.article);
			}
		}
		return images;
	}
	
	public void populate(List<ImageBlock> images, ImageBlock selectedImage, PdfDocumentController pdfController, int maxWidth) {
		this.images = images;
		this.pdfController = pdfController;
		this.selectedImage = selectedImage;
		
		disposables.clear();
		removeAllViews();
		
		rows = new ArrayList<ImageRow>();
		// The list passed in is also kept for relayout, so the caller's list loses the selected
		// image too.
		images.remove(selectedImage);
		if (!images.isEmpty()) {
			List<ImageBlock> horizontalImages = new ArrayList<ImageBlock>();
			List<ImageBlock> verticalImages = new ArrayList<ImageBlock>();
			for (ImageBlock image: images) {
				// Blocks at least as tall as wide go to horizontalImages and wider ones to
				// verticalImages; the row rules use these lists as named.
				if (image.getRect().height >= image.getRect().width) {
					horizontalImages.add(image);
				} else {
					verticalImages.add(image);
				}
			}
			
			// Builds up to three rows, trimmed to two below; each image taken from a list goes
			// into exactly one row.
			while (rows.size() <= 2 && (!horizontalImages.isEmpty() || !verticalImages.isEmpty())) {
				// A multi-image row is built when more than one image remains and either this is
				// the first row, the previous row holds one image, no wide blocks remain, at most
				// two images remain, or the row count is not a multiple of three. Otherwise the
				// largest block by area, preferring wide ones, takes a row alone. For example,
				// three tall blocks and one wide block give a row of three, then the wide block
				// alone.
				if ((horizontalImages.size() + verticalImages.size() > 1)
						&& (verticalImages.isEmpty()
								|| horizontalImages.size() + verticalImages.size() <= 2
								|| rows.size() % 3 != 0
								|| rows.size() <= 0 || rows.get(rows.size() - 1).images.size() <= 1)) {

 
					if (horizontalImages.size() + verticalImages.size() <= 2) {
						ImageRow row = new ImageRow();
						
						if (verticalImages.size() > 0 && horizontalImages.size() > 0) {
							row.add(verticalImages.remove(0));
							row.add(horizontalImages.remove(0));
						}
						
						for (int i = 0; i < 2 && row.images.size() < 2; i++) {
							if (!horizontalImages.isEmpty()) {
								row.add(horizontalImages.remove(0));
							} else if (!verticalImages.isEmpty()){
								row.add(verticalImages.remove(0));
							}
						}
						rows.add(row);
						continue;
					}
					// The widest tall block sits in the middle, between the first two remaining
					// tall blocks.
					if (horizontalImages.size() >= 3) {
						ImageRow row = new ImageRow();
						row.add(takeLargestImage(horizontalImages, true, true));
						
						row.insertAt(0, horizontalImages.remove(0));
						row.insertAt(2, horizontalImages.remove(0));
						rows.add(row);
					} else if (verticalImages.size() >= 2) {
						ImageRow row = new ImageRow();
						row.add(verticalImages.remove(0));
						row.add(verticalImages.remove(0));
						rows.add(row);
					} else if (horizontalImages.size() + verticalImages.size() > 1) {
						ImageRow row = new ImageRow();
						
						if (!verticalImages.isEmpty()) {
							row.add(verticalImages.remove(0));
						}
						if (!horizontalImages.isEmpty()) {
							row.add(horizontalImages.remove(0));
						}
						if (row.images.size() < 2) {
							if (!horizontalImages.isEmpty()) {
								row.add(horizontalImages.remove(0));
							}
						}
						rows.add(row);
					}
				} else {
					ImageRow row = new ImageRow(takeLargestImage(verticalImages.isEmpty() ? horizontalImages : verticalImages, true, false));
					
					rows.add(row);
				}
			}
			
			while (rows.size() > 2) {
				rows.remove(rows.size() - 1);
			}
			
			layoutRows(maxWidth, images.size(), pdfController);
		}
	}

	public void relayout(int maxWidth) {
		populate(images, selectedImage, pdfController, maxWidth);
	}
	
	private void layoutRows(int maxWidth, int totalCount, PdfDocumentController pdfController) {
		
		Point screen = DisplayUtils.getScreenSize(getContext());
		
		int imagesPlaced = 0;

		for (int i = 0; i < rows.size(); i++) {
			ImageRow row = rows.get(i);

			
			LinearLayout rowLayout = new LinearLayout(getContext(), null);
			rowLayout.setOrientation(HORIZONTAL);
			addView(rowLayout);
			
			for (int j = 0; j < row.images.size(); j++) {
				imagesPlaced++;
				
				View gridItem = LayoutInflater.from(getContext()).inflate(ResIdsMain.articleImageItem, rowLayout, false);
				ImageView imageView = gridItem.findViewById(ViewIds.image);
				
				// The overlay counts unplaced images: with totalCount 7 and four tiles placed, it
				// reads +3.
				if (j == row.images.size() - 1 && i == rows.size() - 1 && imagesPlaced < totalCount) {
					TextView cntView = gridItem.findViewById(ViewIds.moreCount);
					cntView.setText("+" + (String.valueOf(totalCount - imagesPlaced)));
					gridItem.findViewById(ViewIds.moreOverlay).setVisibility(View.VISIBLE);
					TextView moreView = gridItem.findViewById(ViewIds.moreLabel);
					moreView.setText(getResources().getString(StringIds.more).toLowerCase());
				}
				
				final ImageSlot slot = row.images.get(j);
				final ImageBlock image = slot.article;
				imageView.setTag(image);
				
				int margin = DisplayUtils.dpToPx(5);
				int framePlainHeight = DisplayUtils.dpToPx(103);
				// The width after the 5 dp gaps is split evenly. In a three-tile row the middle
				// tile gains 20 dp and each side loses 10, so the total is unchanged. At density 1
				// and maxWidth 1000, tiles of 330 become 320, 350 and 320.
				int width = (maxWidth - ((row.images.size() - 1) * margin)) / row.images.size();
				
				if (row.images.size() == 3) {
					if (j == 1) {
						width += DisplayUtils.dpToPx(10) * 2;
					} else {
						width -= DisplayUtils.dpToPx(10);
					}
				}
				
				// A lone tile spans maxWidth and takes its frame height from the aspect ratio,
				// capped at 90% of screen height, or 25% when the image is over three times as
				// wide as tall. Other tiles keep the fixed 103 dp frame.
				if (row.images.size() == 1) {
					float portraitHeight = maxWidth * 1f * image.getRect().height / image.getRect().width;
					framePlainHeight = Math.min((int) portraitHeight, (int) (screen.y * 0.9f));
					
					if (image.getRect().width * 1f / image.getRect().height > 3f) {
						framePlainHeight = Math.min(framePlainHeight, (int) (screen.y * 0.25f));
						width = maxWidth;
					} else {
						width = maxWidth;
					}
				}
				
				slot.width = width;
				// Cover scaling: a 400x100 image in a 320-wide tile would be 80 high, below the
				// 103 frame, so it becomes 412x103.
				slot.height = (int) (slot.width * 1f * image.getRect().height / image.getRect().width);
				if (slot.height < framePlainHeight) {
					slot.height = framePlainHeight;
					slot.width = (int) (slot.height * 1f * image.getRect().width / image.getRect().height);
				}
				
				slot.frameHeight = framePlainHeight;
				slot.frameWidth = width;
				
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width, framePlainHeight);
				if (j > 0) {
					layout.leftMargin = margin;
				}
				layout.topMargin = margin;
				
				addToRow(rowLayout, gridItem, layout);
				
				// Only attached if a listener is already set; a later setListener applies at the
				// next populate.
				if (listener != null) {
					imageView.setOnClickListener(v -> onImageClick(v));
				}
				
				Glide.with(imageView)
						.load(GlideModels.keyFor(null, slot.article))
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(imageView);
			}
		}
	}

	/**
	 * A strict comparison keeps the first of equal candidates. An empty list returns null, and the
	 * result is removed when asked.
	 */
	private ImageBlock takeLargestImage(List<ImageBlock> images, boolean remove, boolean widthBased) {
		ImageBlock result = null;
		for (ImageBlock next: images) {
			if (widthBased ? result == null || result.getRect().width < next.getRect().width
					: result == null || (result.getRect().width * result.getRect().height < next.getRect().width * next.getRect().height)) {
					result = next;
			}
		}

		if ((result != null) && remove) {
			images.remove(result);
		}
		return result;
	}

	@Override
	protected void onDetachedFromWindow() {
		if (shouldClearOnDetach()) {
			clearRequests();
		}

		super.onDetachedFromWindow();
	}

	protected void addToRow(ViewGroup row, View image, LayoutParams lp) {
		row.addView(image, lp);
	}

	public void setListener(ImageClickListener listener) {
		this.listener = listener;
	}

	private void onImageClick(View v) {
		if (listener != null) {
			listener.onImageClick((ImageBlock) v.getTag());
		}
	}
	
	protected boolean shouldClearOnDetach() {
		return true;
	}

	public interface ImageClickListener {
		void onImageClick(ImageBlock image);
	}
}
