/*
 * Returns the rectangles where a search text occurs on a page, computing them in the background on
 * the first request. findMatches answers from matchCache when it can. Otherwise it starts an
 * io-thread job that loads the page's words (unzipping the index entry from the issue archive if
 * needed, then parsing its XML), gathers the rects of words containing the text, stores them in
 * matchCache and emits on searchSubject. The main-thread subscriber set up on a page change then
 * calls postInvalidate on the view, so the next findMatches call finds the cached result.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Rect;
import android.graphics.RectF;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;

import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.TextHighlighter;
import com.evsanor.pressreader.android.util.FileHelper;
import androidx.collection.LruCache;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Finds and caches the rectangles of a search text on a page.
 */
class WordSearchCache {
    /**
     * Holds the parsed words of one page only, keyed by page number.
     */
    private final LruCache<String, List<TextHighlighter>> wordCache = new LruCache<>(1);
    /**
     * Keeps rect lists for up to three page-and-text keys.
     */
    private final LruCache<String, List<RectF>> matchCache = new LruCache<>(3);
    private final PublishSubject<String> searchSubject = PublishSubject.create();
    private Disposable loadDisposable;
    private Disposable searchDisposable;
    private Page currentPage;
    private List<RectF> matches;

    /**
     * Expects word elements with a text attribute inside a words root, each holding rect elements
     * with x, y, w and h. Any parse or I/O failure is printed and the words read so far are
     * returned; a missing file yields an empty list.
     */
    private List<TextHighlighter> parseWords(File file) {
        final List<TextHighlighter> words = new ArrayList<>();

        if (file.exists()) {
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                RootElement root = new RootElement("words");
                Element word = root.getChild("word");
                word.setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attributes) {
                        TextHighlighter currentWord = new TextHighlighter(attributes.getValue("text"));
                        words.add(currentWord);
                    }
                });

                word.getChild("rect").setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attributes) {
                        // A rect belongs to the word opened most recently; x=10, y=20, w=30, h=5
                        // becomes the edges 10, 20, 40, 25.
                        TextHighlighter currentWord = words.get(words.size() - 1);
                        int x = Integer.parseInt(attributes.getValue("x"));
                        int y = Integer.parseInt(attributes.getValue("y"));
                        int width = Integer.parseInt(attributes.getValue("w"));
                        int height = Integer.parseInt(attributes.getValue("h"));
                        currentWord.addRect(new Rect(x, y, x + width, y + height));
                    }
                });

                Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                FileHelper.StreamUtils.closeQuietly(in);
            }
        }
        return words;
    }

    public List<RectF> findMatches(final View view, final Page page, final String text) {
        // Only the latest request keeps running, because each call cancels the previous background
        // search.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        loadDisposable = null;

        // Pages are compared by identity; a new page drops all state and resubscribes the view for
        // redraws.
        if (currentPage != page) {
            clear();
            if (view != null) {
                searchDisposable = getSearchSubject().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        view.postInvalidate();
                    }
                });
            }
        }
        currentPage = page;

        // For page 5 and the text news, the key is 5_news.
        final String key = page.getNumber() + "_" + text;
        synchronized (matchCache) {
            List<RectF> rects = matchCache.get(key);
            if (rects != null) {
                matches = rects;
                if (loadDisposable != null) {
                    loadDisposable.dispose();
                    loadDisposable = null;
                }

                return rects;
            }
        }

        // An empty search clears the result and starts no job.
        if (TextUtils.isEmpty(text)) {
            matches = null;
        }

        if (!TextUtils.isEmpty(text)) {
            loadDisposable = Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(CompletableEmitter subscriber) {
                    final String wordKey = "" + page.getNumber();
                    List<TextHighlighter> words = null;

                    synchronized (wordCache) {
                        words = wordCache.get(wordKey);
                    }

                    // Disposal is checked between steps, so a cancelled search stops early and
                    // caches nothing.
                    if (subscriber.isDisposed()) {
                        return;
                    }

                    if (words == null) {
                        File articleFile = page.getIssueLayout().getLibraryItem().getIndexFile();
                        File indexFile = page.getIndexFile();
                        // The index entry is extracted from the archive only when the archive has
                        // content and the entry is not already on disk.
                        if (articleFile.exists() && articleFile.length() != 0 && !indexFile.exists()) {
                            try {
                                List<String> entries = new ArrayList<>();
                                entries.add(indexFile.getName());

                                FileHelper.StreamUtils.unzip(articleFile, indexFile.getParentFile(), entries, false, subscriber);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }

                        if (subscriber.isDisposed()) {
                            return;
                        }

                        // An empty list from a missing or unreadable file is cached too, so the
                        // file is not reread for this page while that entry stays.
                        words = parseWords(indexFile);

                        synchronized (wordCache) {
                            wordCache.put(wordKey, words);
                        }
                    }

                    if (subscriber.isDisposed()) {
                        return;
                    }

                    List<RectF> sum = new ArrayList<>();

                    for (TextHighlighter w : words) {
                        if (subscriber.isDisposed()) {
                            return;
                        }

                        // Only words that contain the text are asked for their rects.
                        if (w.containsText(text)) {
                            List<RectF> rects = w.findRects(text, subscriber);
                            sum.addAll(rects);
                        }
                    }

                    if (subscriber.isDisposed()) {
                        return;
                    }

                    synchronized (matchCache) {
                        matchCache.put(key, sum);
                    }
                    subscriber.onComplete();
                }
            }).subscribeOn(Schedulers.io()).subscribe(new Action() {
                @Override
                public void run() {
                    // Emitted on an io thread; the subscriber moves to the main thread before
                    // invalidating the view.
                    searchSubject.onNext("");
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }

        // Until the job finishes, the call returns whatever matches held before, which is null
        // after a page change or clear.
        return matches;
    }

    public PublishSubject<String> getSearchSubject() {
        return searchSubject;
    }

    /**
     * Cancels both subscriptions, forgets the page and the result, and empties both caches, so the
     * next findMatches call treats any page as new.
     */
    public void clear() {
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        searchDisposable = null;

        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        loadDisposable = null;

        currentPage = null;
        matches = null;

        synchronized (matchCache) {
            matchCache.evictAll();
        }

        synchronized (wordCache) {
            wordCache.evictAll();
        }
    }
}
