/*
 * Describes the thumbnail of an issue's first page. buildQuery() builds the query string that
 * serves as the cache key and, appended to a service's thumbnail base URL, as the download
 * address. Glide loads are keyed by a ThumbnailKey that pairs that base URL with the query.
 * findService() picks the service whose base URL is used, and each base-URL lookup runs
 * blockingGet(), so these methods block the calling thread.
 */
package com.evsanor.pressreader.android.core.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.glide.util.ThumbnailKey;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ThumbnailRequest extends ThumbnailOptions {
    public final Publication issue;

    /**
     * Builds a fresh Publication from the newspaper info and stamps it with the id of the
     * account's current service.
     */
    public ThumbnailRequest(NewspaperInfo info) {
        this.issue = new Publication();
        this.issue.setCid(info.cid);
        this.issue.issueDate = info.date;
        this.issue.setId(AppContainer.peekInstance().getAccount().getCurrentService().getId());
    }

    public ThumbnailRequest(Publication issue) {
        this.issue = issue;
    }

    /**
     * Returns null when no service has a non-empty thumbnail URL.
     */
    private String getServiceUrl() {
        Service service = findService();
        return service != null ? ServiceContentClient.fetchThumbnailUrl(service).blockingGet() : null;
    }

    @Override
    public RequestBuilder<Bitmap> load(View view) {
        return loadFromView(getServiceUrl(), view);
    }

    public RequestBuilder<Bitmap> loadIntoActivity(Activity activity) {
        return loadFromActivity(getServiceUrl(), activity);
    }

    /**
     * The main load uses this request. When width > 0, a clone that differs only in width is
     * loaded as Glide's thumbnail request and is shown while the main load completes.
     */
    public RequestBuilder<Bitmap> loadScaled(View view, int width) {
        String serviceUrl = getServiceUrl();

        RequestBuilder<Bitmap> drSmall = loadFromView(serviceUrl, view);
        if (width > 0) {
            ThumbnailRequest request = (ThumbnailRequest) this.clone();
            request.width = width;
            return drSmall.thumbnail(Glide.with(view).asBitmap().load(ThumbnailKey.create(serviceUrl, request.buildQuery())));
        }

        return drSmall;
    }

    public RequestBuilder<Bitmap> loadFromActivity(String serviceUrl, Activity activity) {
        return Glide.with(activity).asBitmap().load(ThumbnailKey.create(serviceUrl, this.buildQuery()));
    }

    public RequestBuilder<Bitmap> loadFromView(String serviceUrl, View view) {
        return Glide.with(view).asBitmap().load(ThumbnailKey.create(serviceUrl, this.buildQuery()));
    }

    public int getHeight() {
        // Heights round to the nearest small bucket and widths to the nearest large one.
        // Integer.MIN_VALUE marks an unset size, but buildQuery() calls these only for positive
        // values.
        return this.height > 0 ? ImageSizeBuckets.nearestSmallSize(this.height) : Integer.MIN_VALUE;
    }

    public int getWidth() {
        return this.width > 0 ? ImageSizeBuckets.nearestLargeSize(this.width) : Integer.MIN_VALUE;
    }

    /**
     * Services are sorted with the current one first. Those that carry the issue on its date are
     * tried in that order, then the rest; the first one with a non-empty thumbnail URL wins, and
     * the method returns null if none has one.
     */
    Service findService() {
        List<Service> list = AppContainer.peekInstance().getSubscriptionsProvider()
                .sortWithCurrentFirst(new ArrayList<>(this.issue.getServices()), null);
        List<Service> others = new ArrayList<>();

        // Services that carry this issue are preferred; the rest are tried afterwards
        for (Service service : list) {
            boolean isOurService = this.issue.hasIssue(service, this.issue.issueDate);
            if (isOurService) {
                String serviceUrl = ServiceContentClient.fetchThumbnailUrl(service).blockingGet();

                if (!TextUtils.isEmpty(serviceUrl)) {
                    return service;
                }
            } else {
                others.add(service);
            }
        }

        for (Service service : others) {
            String serviceUrl = ServiceContentClient.fetchThumbnailUrl(service).blockingGet();

            if (!TextUtils.isEmpty(serviceUrl)) {
                return service;
            }
        }

        return null;
    }

    private String formatDate(Date date) {
        // Creates a new formatter on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the eight digits ASCII.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    /**
     * For example, cid "abc" with version 3, no expunge version and width 150 gives
     * "?cid=abc&page=1&date=<yyyyMMdd>&v=3&width=<bucket>". Changing the parameters or their order
     * changes every cache key, so existing cached files would no longer be found.
     */
    public String buildQuery() {
        Date date = this.issue.issueDate;
        StringBuilder builder = new StringBuilder("?cid=" + this.issue.getCid());
        builder.append("&page=1");

        if (date != null) {
            builder.append("&date=");
            builder.append(formatDate(date));
        }

        builder.append("&v=");
        builder.append(this.issue.issueVersion);
        if (!TextUtils.isEmpty(this.issue.expungeVersion)) {
            builder.append("&ver=");
            builder.append(this.issue.expungeVersion);
        }

        if (this.width > 0) {
            builder.append("&width=");
            builder.append(this.getWidth());
        }
        if (this.height > 0) {
            builder.append("&height=");
            builder.append(this.getHeight());
        }

        return builder.toString();
    }
}
