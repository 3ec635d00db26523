/*
 * Image grid variant that wraps each tile in an inflated frame when the first image is a video
 * artifact, and keeps its pending requests when detached from the window.
 */
package com.evsanor.pressreader.android.reading.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArtifactImageRequest;
import com.evsanor.pressreader.android.reading.nativeflow.model.VideoArtifact;

import pdf.odyssey.PdfDocumentController;

import java.util.List;

public class CommentsImages extends ArticleImages {
	private boolean hasCommentThreads;

	public CommentsImages(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected void addToRow(ViewGroup row, View image, LayoutParams lp) {
		// Inserting at index 0 puts the tile beneath the frame's own children, and the row's
		// layout params go on the frame instead of the tile.
		if (hasCommentThreads) {
			ViewGroup frameView = (ViewGroup) LayoutInflater.from(row.getContext()).inflate(ResIdsMain.videoImageFrame, null);
			frameView.addView(image, 0);
			image = frameView;
			row.addView(image, lp);
		} else {
			super.addToRow(row, image, lp);
		}

	}

	@Override
	public void populate(List<ImageBlock> images, ImageBlock selectedImage, PdfDocumentController pdfController, int maxWidth) {
		hasCommentThreads = false;
		if (images.size() > 0) {
			ImageBlock first = images.get(0);
			if ((first instanceof ArtifactImageRequest) && ((ArtifactImageRequest) first).getArtifact() instanceof VideoArtifact) {
				// Decided afresh on each populate, so tiles are wrapped only when the first image is a video.
				hasCommentThreads = true;
			}
		}
		super.populate(images, selectedImage, pdfController, maxWidth);
	}

	/**
	 * Detaching leaves requests running here, so clearing them is left to explicit clearRequests
	 * calls.
	 */
	@Override
	protected boolean shouldClearOnDetach() {
		return false;
	}
}
