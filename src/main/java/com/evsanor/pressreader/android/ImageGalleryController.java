/*
 * Builds its view in code as a black ViewPager. The pager's adapter creates one TouchImageView per
 * link, adds it to the pager at full size and submits a LoadGalleryItemTask to the shared
 * TaskExecutor to fill it. The page view is also the adapter's key object, which is what
 * isViewFromObject compares and destroyItem removes.
 */
package com.evsanor.pressreader.android;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evsanor.pressreader.android.article.BaseController;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.glide.LoadGalleryItemTask;
import com.evsanor.pressreader.android.view.TouchImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen gallery of a page's image-gallery link: one zoomable page per image of the
 * "resource_ids" argument, each loaded and scaled to the screen width.
 */
public class ImageGalleryController extends BaseController {

    public ImageGalleryController(Bundle args) {
        super(args);
    }

    @NonNull
    @Override
    protected View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @Nullable Bundle savedViewState) {
        // A missing argument becomes an empty list, so the pager has zero pages instead of
        // getCount failing on null.
        ArrayList<String> images = getArgs().getStringArrayList("resource_ids");
        final List<String> links = images != null ? images : new ArrayList<String>();

        ViewPager pager = new ViewPager(container.getContext());
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return links.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // An identity check works here because instantiateItem returns the page view
                // itself as the key.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup pages, int position) {
                TouchImageView imageView = new TouchImageView(pages.getContext());
                pages.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Loading runs on the shared executor, not on this call. The task gets the view,
                // the link at this position and the display width in pixels to scale to.
                TaskExecutor.getShared().execute(new LoadGalleryItemTask(imageView, links.get(position),
                        pages.getResources().getDisplayMetrics().widthPixels));
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup pages, int position, @NonNull Object object) {
                pages.removeView((View) object);
            }
        });
        return pager;
    }
}
