/*
 * Contract for the component that renders an article from HTML, a URL or pages. It also manages
 * the view's search state, fullscreen, visibility, navigation and teardown. attachTo binds it to a
 * parent ViewGroup in a given view mode, together with an ArticleSource holding either a library
 * item or a URL, a lifecycle owner, an articles view model and a Conductor router. Callbacks go to
 * an ArticleHtmlWebViewRoot.Listener set through setListener.
 */
package com.evsanor.pressreader.android.articleview;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.search.SearchQuery;
import com.evsanor.pressreader.android.util.images.ImageCache;

import io.reactivex.Completable;

import pdf.odyssey.PdfDocumentController;

import java.util.List;

public interface ArticleView {

    void clearArticle();

    void openArticleInMode(Article article, ArticleHtmlController.ViewMode mode);

    void release();

    /**
     * Returns an RxJava Completable, which reports only completion or an error for the whole list,
     * not a result per page.
     */
    Completable preloadPages(List<Page> pages);

    void setHtml(String html);

    void loadUrl(String url);

    void reload();

    boolean canGoBack();

    void destroy();

    ImageCache getImageServer();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void clearState();

    void setFullscreen(boolean fullscreen);

    void setSearch(SearchQuery query);

    void showSearch(SearchQuery query);

    void setMyLibraryClickFinish(boolean b);

    int getVisibility();

    void setVisibility(int visibility);

    void setTop(int top);

    void setFlags(boolean podcast, boolean podcastDownloadedToDevice);

    void setShowNav(boolean show);

    void setDocumentUrl(String url, String baseUrl);

    Article getArticle();

    void showArticle(Article article, Comment comment);

    void refresh();

    void setOpinion(Opinion opinion);

    void showArticleView(Article article, View menuView);

    /**
     * Reports an ArticleHtmlController.ViewMode, the same type passed to attachTo and
     * openArticleInMode.
     */
    ArticleHtmlController.ViewMode getMode();

    void attachTo(ArticleHtmlController.ViewMode mode, ViewGroup parent, ArticleSource source, LifecycleOwner lifecycle, ArticlesViewModel articlesViewModel, Router router);

    void setListener(ArticleHtmlWebViewRoot.Listener listener);

    void setArticle(Article article);

    void setPdfController(PdfDocumentController pdfDocumentController);
}
