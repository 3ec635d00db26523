package com.evsanor.pressreader.android.readaloud.queue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Optional;
import com.evsanor.pressreader.android.core.article.Article2;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.di.module.ItemFilter;
import com.evsanor.pressreader.android.radio.events.ArticleChangedEvent;
import com.evsanor.pressreader.android.radio.model.FeedItem;
import com.evsanor.pressreader.android.radio.model.RadioArticle;
import com.evsanor.pressreader.android.radio.model.RadioSection;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;

import pdf.odyssey.PdfDocumentController;

import g.b.e0.b;
import g.b.f0.f_2;
import g.b.l0.a;
import g.b.x;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Loads radio content
 */
public abstract class ThumbnailLoader {
    /**
     * The default filter accepts every article.
     */
    protected ItemFilter filter = (RadioArticle article) -> true;
    protected a<FeedItem> itemsSubject = a.i0();
    private a<ArticleChangedEvent> readySubject = a.i0();
    a<Bitmap> bitmapSubject = a.i0();
    /**
     * Holds the background loads started by loadBitmapAsync.
     */
    g.b.e0.a disposables = new g.b.e0.a();
    PdfDocumentController document;
    private PageSizer layoutHelper = AppContainer.peekInstance().getArticleView();


    protected ThumbnailLoader() {
    }

    /**
     * Blocks until the image arrives, so it runs only inside loadBitmapAsync's callable. Returns
     * null when the article has no picture URL.
     */
    private Bitmap fetchRemoteBitmap(RadioArticle article) throws InterruptedException, ExecutionException {
        if (!TextUtils.isEmpty(article.getPictureUrl())) {
            String url = article.getPictureUrl();
            // Appends "&" if the URL already has a query, else "?", e.g. "img?w=1" becomes
            // "img?w=1&scale=150".
            url += url.contains("?") ? "&" : "?";
            url += "scale=" + computeScale(article);

            return (Bitmap) com.bumptech.glide.c_2.v(AppContainer.peekInstance().getAppContext().getApplicationContext())
                    .f()
                    .O0(url)
                    .T0()
                    .get();
        }

        return null;
    }

    protected void emitItem(ArticleChangedEvent event) {
        // Starts the bitmap load, then notifies ready subscribers of the event.
        loadBitmapAsync(event.getArticle());
        readySubject.c(event);
    }

    protected void loadBitmapAsync(final RadioArticle article) {
        disposables.b(x.y(new Callable<Optional<Bitmap>>() {
            @Override
            public Optional<Bitmap> call() throws InterruptedException, ExecutionException {
                // Online uses the remote picture at the computed scale; offline decodes a local
                // page image sized to the screen width.
                if (NetworkMonitor.isNetworkConnected()) {
                    // May wrap null when there is no picture URL; the consumer below drops it.
                    return Optional.of(fetchRemoteBitmap(article));
                } else { // fallback to local bitmap
                    Article2 scalable = layoutHelper.pickBestPage(article.getSourceArticle());
                    if (scalable != null) {
                        int requiredWidth = PageSizer.adjustForPageScale(scalable, layoutHelper.screenWidth);
                        File scaledImageFile = ArticleImageUtils.getScaledImageFile(document, scalable, requiredWidth, 1);

                        return Optional.of(BitmapFactory.decodeFile(scaledImageFile.getAbsolutePath()));
                    } else {
                        return Optional.empty();
                    }
                }
            }
        })
                .O(g.b.k0.a.c())
                .D(g.b.d0.b.a.a())
                .M(new f_2<Optional<Bitmap>>() {
                    @Override
                    public void accept(Optional<Bitmap> value) {
                        // Null bitmaps are skipped, so subscribers only receive real images.
                        if (value.getValue() != null) {
                            bitmapSubject.c(value.getValue());
                        }
                    }
                }, new f_2<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Failures are only printed; subscribers get nothing.
                        throwable.printStackTrace();
                    }
                }));
    }

    /**
     * Percent scale that fits the picture in screen width minus 50 px and half the screen height,
     * capped at 400; 150 without a rect. Example: a 1080x1920 screen and a 515x480 rect give
     * scaleX 2.0 and scaleY 2.0, so 200. A zero-size rect gives infinity, which the cap turns into
     * 400.
     */
    protected int computeScale(RadioArticle article) {
        Rect rect = article.getPictureRect();
        if (rect != null) {
            Point displaySize = DisplayUtils.getDisplaySize(AppContainer.peekInstance().getAppContext().getApplicationContext());
            int padding = 50;
            int width = displaySize.x - padding;
            float height = displaySize.y / 2f;
            float scaleX = 1f * width / rect.width();
            float scaleY = 1f * height / rect.height();

            return Math.min(400, (int) (100 * Math.min(scaleX, scaleY)));
        }
        return 150;
    }

    public b subscribeItems(f_2<FeedItem> onNext, f_2<? super Throwable> onError) {
        return itemsSubject.R(g.b.d0.b.a.a()).X(onNext, onError);
    }

    public b subscribeReady(f_2<ArticleChangedEvent> next) {
        return readySubject.R(g.b.d0.b.a.a()).W(next);
    }

    public b subscribeBitmaps(f_2<Bitmap> bitmapConsumer) {
        // Unlike the other subscribe methods, this passes the subject on without changing its
        // scheduler.
        return bitmapSubject.W(bitmapConsumer);
    }

    public void setFilter(ItemFilter filter) {
        this.filter = filter;
    }

    public abstract void reload();
    public abstract void setLoading(Boolean loading);
    public abstract void release();
    /**
     * Navigation
     */
    public abstract void nextPage();
    public abstract void previousPage();
    public abstract void selectPage(int page);

    public abstract void startPlayback();
    public abstract void stopPlayback();

    public abstract boolean isLoaded();
    public abstract String getIssueTitle();
    public abstract int getPageCount();
    public abstract int getCurrentPage();
    public abstract List<RadioArticle> getArticles(int sectionIndex);
    public abstract List<RadioSection> getSections();
}
