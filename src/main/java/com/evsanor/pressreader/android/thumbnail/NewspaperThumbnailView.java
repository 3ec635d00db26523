/*
 * Image view that shows a publication thumbnail loaded through Glide, and acts as its own bitmap
 * target. bind records the issue's cid and fills the title view if there is one, then sizes the
 * layout params and starts a load from the request. recycle cancels any Glide request for this
 * view and clears its tag and image. Each load first blanks the image and clears the previous
 * request, so a reused view does not show an old cover while the new one loads.
 */
package com.evsanor.pressreader.android.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.ImageLoaderManager;
import com.evsanor.pressreader.android.core.glide.ThumbnailOptions;
import com.evsanor.pressreader.android.core.glide.ThumbnailRequest;
import com.evsanor.pressreader.android.core.glide.transform.TopCropTransformation;
import com.evsanor.pressreader.android.view.BitmapTarget;

public class NewspaperThumbnailView extends AppCompatImageView implements BitmapTarget {
    /**
     * The pixel size that bind last applied to the layout params.
     */
    protected int width;
    protected int height;
    /**
     * Content id of the bound issue, refreshed on every bind.
     */
    protected String cid;
    /**
     * While this is true the title stays hidden, even when the issue has one; bind skips all title
     * work while titleView is null.
     */
    protected boolean hideTitle = true;

    protected TextView titleView;
    protected ThumbnailOptions loader;

    public NewspaperThumbnailView(Context context) {
        super(context);
    }

    public NewspaperThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewspaperThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void applySize(int width, int height, ThumbnailOptions opts) {
        this.width = width;
        this.height = height;

        // Existing params are edited in place; new ones are created when the view has none yet.
        ViewGroup.LayoutParams targetParams = getLayoutParams();
        if (targetParams == null) {
            setLayoutParams(new ViewGroup.LayoutParams(this.width, this.height));
        } else {
            targetParams.width = this.width;
            targetParams.height = this.height;
        }

        // Kept so that reload can repeat the same request.
        loader = opts;
        reload();
        invalidate();
    }

    private void reload() {
        // The image is blanked first so the previous thumbnail is not visible during the new load.
        setImageBitmapInternal(null);
        loadImage(loader);
    }

    private void loadImage(ThumbnailOptions options) {
        RequestManager requestManager = Glide.with(this);
        // Cancels any earlier request that targets this view, so its late result cannot overwrite
        // the new image.
        requestManager.clear(NewspaperThumbnailView.this);

        RequestBuilder<Bitmap> rm = options.load(NewspaperThumbnailView.this);
        // The options may return no builder; in that case the view stays blank.
        if (rm != null) {
            rm
                    .apply(RequestOptions.bitmapTransform(new TopCropTransformation()))
                    .into(NewspaperThumbnailView.this);
        }
    }

    private void setImageBitmapInternal(Bitmap bm) {
        setImageBitmap(bm);
    }

    public void bind(int width, int height, ThumbnailRequest request) {
        Publication issue = request.issue;
        cid = issue.getCid();
        String title = issue.getTitle();
        if (titleView != null) {
            // Caps the title width at the thumbnail width less 4 dp, never below 1 px. Example: if
            // 4 dp is 8 px, a 100 px thumbnail allows 92 px.
            titleView.setMaxWidth(Math.max(1, width - DisplayUtils.dpToPx(4)));
            titleView.setText(title);
            // The title is hidden when it is empty or when hideTitle is set.
            titleView.setVisibility(TextUtils.isEmpty(title) || hideTitle ? GONE : VISIBLE);
        }

        applySize(width, height, request);
    }

    public void recycle() {
        // Glide.with throws IllegalArgumentException for a view whose activity is destroyed. That
        // exception is swallowed so the tag and bitmap are still cleared.
        try {
            RequestManager requestManager = Glide.with(this);
            requestManager.clear(NewspaperThumbnailView.this);
        } catch (IllegalArgumentException ignored) {
        }
        ImageLoaderManager.setViewTag(this, null);
        setImageBitmap(null);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, boolean b, Object targetType) {
        setImageBitmapInternal(bitmap);
    }
}
