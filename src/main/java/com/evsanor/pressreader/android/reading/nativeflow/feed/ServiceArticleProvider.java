/*
 * Builds one sectioned article list for an issue in a single load. With language set, article text
 * is requested from the service named by the layout's library item and then parsed; without it,
 * the layout's own articles are used. createSource walks the articles in order, adding a label
 * whenever the page section changes and one block per root article id within each run of a
 * section. After that load, isExhausted stays true until refresh.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.IssueLayout;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.articlexml.ArticleParser;
import com.evsanor.pressreader.android.core.net.ArticleRequests;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RetryWithDelay;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.LabelItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem;

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Service articles. Merges articles from the {@link IssueLayout}'s data provider with actual text data.
 */

public class ServiceArticleProvider extends DataProvider {
    /**
     * Set when a load has produced its list; it is the whole exhausted state of this provider.
     */
    private boolean loaded;
    final IssueLayout dataSource;

    public ServiceArticleProvider(Service service, IssueLayout dataSource) {
        super(service);
        this.dataSource = dataSource;
    }

    @Override
    public boolean isExhausted() {
        return loaded;
    }

    @Override
    protected Observable<List<ListItem>> loadArticleDetails(List<ListItem> items) {
        // Items go out as built, and no extra detail request is made.
        return Observable.just(items);
    }

    @Override
    public void refresh() {
        loaded = false;
    }

    public IssueLayout getDataSource() {
        return dataSource;
    }

    protected Single<List<Article>> fetchRemoteArticles() {
        List<Single<JsonElement>> loaders = new ArrayList<>();
        // Text items are requested in chunks of 40 article ids.
        for (int index = 0; index < dataSource.getArticleNames().size(); index += 40) {
            HashSet<String> ids = new HashSet<>();
            ids.addAll(dataSource.getArticleNamePage(index));
            loaders.add(ArticleRequests
                    .getTextItems(
                            AppContainer.peekInstance().getAccount().findByName(dataSource.getLibraryItem().getServiceName()),
                            ids, language
                    )
                    .retryWhen(new RetryWithDelay(3, 2000)));
        }

        // zip waits for every chunk and fails if any chunk fails. Articles are collected in chunk
        // order, then in each response's order.
        return Single.zip(loaders, new Function<Object[], List<Article>>() {
            @Override
            public List<Article> apply(Object[] objects) {
                List<Article> result = new ArrayList<>();
                for (Object object : objects) {
                    for (JsonElement serviceArticle : ((JsonElement) object).getAsJsonObject().get("Articles").getAsJsonArray()) {
                        try {
                            result.add(ArticleParser.parseArticle(serviceArticle.getAsJsonObject()));
                        } catch (RuntimeException ex) {
                            // A RuntimeException while parsing falls back to the layout's own
                            // article with the response's ArticleId.
                            result.add(dataSource.findArticle(serviceArticle.getAsJsonObject().get("ArticleId").getAsString()));
                        }
                    }
                }

                return result;
            }
        });
    }

    protected Single<List<Article>> fetchLocalArticles() {
        return Single.fromCallable(new Callable<List<Article>>() {
            @Override
            public List<Article> call() {
                // Runs on the thread that subscribes.
                return dataSource.getArticles();
            }
        });
    }

    @Override
    protected String getEndpoint() {
        return "";
    }

    @Override
    protected Observable<List<ListItem>> createSource() {
        return (language != null ? fetchRemoteArticles() : fetchLocalArticles())
                .flatMapObservable(new Function<List<Article>, Observable<List<ListItem>>>() {
                    @Override
                    public Observable<List<ListItem>> apply(List<Article> serviceArticles) {
                        // loaded is set as soon as the articles arrive, before the list is built.
                        loaded = true;
                        List<ListItem> result = new LinkedList<>();

                        String currentSection = null;
                        HashSet<String> uniqueArticles = new HashSet<>();
                        for (final Article serviceArticle : serviceArticles) {
                            Page page = serviceArticle.getPage();
                            // TextUtils.equals treats two nulls as equal, so leading articles
                            // whose section is null get no label. Example: sections S1, S1, S2, S1
                            // give labels S1, S2, S1.
                            if (!TextUtils.equals(currentSection, page.getSection())) {
                                currentSection = page.getSection();
                                result.add(new LabelItem(currentSection));
                                // Duplicates are dropped only within one run of a section, so the
                                // same root article can appear again under a later label.
                                uniqueArticles.clear();
                            }

                            // Within a run, articles that share a root article id collapse to the
                            // first one.
                            final String articleId = serviceArticle.getRootArticleId();
                            if (!uniqueArticles.contains(articleId)) {
                                result.add(new ArticleBlock(serviceArticle));
                                uniqueArticles.add(articleId);
                            }
                        }

                        return Observable.just(result);
                    }
                });
    }
}
