/*
 * Abstract base for loaders that publish feed items, article-change events and article thumbnails
 * through three BehaviorSubjects, so a late subscriber first gets the latest value. Subclasses
 * push items into itemsSubject and call emitItem when the current article changes. emitItem starts
 * a background thumbnail load and then publishes the event. Thumbnails come from the picture URL
 * through Glide when the network is up, and otherwise from a scaled page image of document. Each
 * load is held in disposables, and navigation, playback and data access are left to subclasses.
 */
package com.evsanor.pressreader.android.readaloud.queue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Optional;
import com.evsanor.pressreader.android.core.article.ImageBlock;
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

import com.bumptech.glide.Glide;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Loads radio content
 */
public abstract class ThumbnailLoader {
    /**
     * The default filter accepts every article; setFilter replaces it.
     */
    protected ItemFilter filter = (RadioArticle article) -> true;
    protected BehaviorSubject<FeedItem> itemsSubject = BehaviorSubject.create();
    private BehaviorSubject<ArticleChangedEvent> readySubject = BehaviorSubject.create();
    BehaviorSubject<Bitmap> bitmapSubject = BehaviorSubject.create();
    /**
     * Collects each thumbnail load's subscription so a subclass can dispose them together.
     */
    CompositeDisposable disposables = new CompositeDisposable();
    PdfDocumentController document;
    /**
     * Resolved once, at construction, from the app container.
     */
    private PageSizer layoutHelper = AppContainer.peekInstance().getArticleView();


    protected ThumbnailLoader() {
    }

    private Bitmap fetchRemoteBitmap(RadioArticle article) throws InterruptedException, ExecutionException {
        if (!TextUtils.isEmpty(article.getPictureUrl())) {
            String url = article.getPictureUrl();
            // Adds the scale parameter with & when the URL already has a query and with ?
            // otherwise. Example: "a.jpg" with scale 206 becomes "a.jpg?scale=206".
            url += url.contains("?") ? "&" : "?";
            url += "scale=" + computeScale(article);

            // submit().get() blocks until Glide delivers the bitmap, so this must run off the main
            // thread; loadBitmapAsync calls it on the io scheduler.
            return Glide.with(AppContainer.peekInstance().getAppContext().getApplicationContext())
                    .asBitmap()
                    .load(url)
                    .submit()
                    .get();
        }

        return null;
    }

    protected void emitItem(ArticleChangedEvent event) {
        // The load starts before the event is published but finishes later; its bitmap reaches
        // bitmap subscribers separately.
        loadBitmapAsync(event.getArticle());
        readySubject.onNext(event);
    }

    protected void loadBitmapAsync(final RadioArticle article) {
        disposables.add(Single.fromCallable(new Callable<Optional<Bitmap>>() {
            @Override
            public Optional<Bitmap> call() throws InterruptedException, ExecutionException {
                // Only the network check chooses the source; offline, an article with no usable
                // page image gives an empty result.
                if (NetworkMonitor.isNetworkConnected()) {
                    return Optional.of(fetchRemoteBitmap(article));
                } else { // fallback to local bitmap
                    ImageBlock scalable = layoutHelper.pickBestPage(article.getSourceArticle());
                    if (scalable != null) {
                        // Width the page image needs at the current screen width, used to pick the
                        // scaled image file.
                        int requiredWidth = PageSizer.adjustForPageScale(scalable, layoutHelper.screenWidth);
                        File scaledImageFile = ArticleImageUtils.getScaledImageFile(document, scalable, requiredWidth, 1);

                        return Optional.of(BitmapFactory.decodeFile(scaledImageFile.getAbsolutePath()));
                    } else {
                        return Optional.empty();
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Optional<Bitmap>>() {
                    @Override
                    public void accept(Optional<Bitmap> value) {
                        // Empty results are dropped, so bitmapSubject keeps its previous bitmap.
                        if (value.getValue() != null) {
                            bitmapSubject.onNext(value.getValue());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Failures are only printed; no bitmap is emitted for that load.
                        throwable.printStackTrace();
                    }
                }));
    }

    /**
     * Percent scale that fits the picture rect into the display width minus 50 and half the
     * display height, capped at 400; without a rect it is 150. Example: a 1080x1920 display and a
     * 500x400 rect give 1030/500 = 2.06 and 960/400 = 2.4, and the smaller yields 206.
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

    public Disposable subscribeItems(Consumer<FeedItem> onNext, Consumer<? super Throwable> onError) {
        // Item and ready subscribers are called on the main thread.
        return itemsSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(onNext, onError);
    }

    public Disposable subscribeReady(Consumer<ArticleChangedEvent> next) {
        return readySubject.observeOn(AndroidSchedulers.mainThread()).subscribe(next);
    }

    public Disposable subscribeBitmaps(Consumer<Bitmap> bitmapConsumer) {
        // No thread switch is applied here; bitmaps from loadBitmapAsync already arrive on the
        // main thread.
        return bitmapSubject.subscribe(bitmapConsumer);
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
