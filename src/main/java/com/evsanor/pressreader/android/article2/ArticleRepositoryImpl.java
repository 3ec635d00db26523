/*
 * Keeps one ArticleDraft and an ArticleView that it updates. submitArticle and saveArticle first
 * copy the editor's title and paragraphs into the draft with fillDraft, then pass the draft to the
 * injected PostDraftStore; loadArticle and loadDraft replace the draft with a fetched one and show
 * it. Work that ends in view calls is moved to the Android main thread, and its subscription is
 * kept in the disposables inherited from BasePresenter. uploadImage and loadArticleFromCache
 * return a Single that builds a new block for the caller.
 */
package com.evsanor.pressreader.android.article2;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.article.model.Article;
import com.evsanor.pressreader.android.article.model.ArticleDraft;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.net.ImageUploadApi;
import com.evsanor.pressreader.android.core.net.PostService;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.cache.PostDraftStore;
import com.evsanor.pressreader.android.reading.nativeflow.imaging.VideoInfo;
import com.evsanor.pressreader.android.reading.nativeflow.imaging.VideoInfoResolver;
import com.evsanor.pressreader.android.upload.multipart.MultipartUploader;
import com.evsanor.pressreader.android.view.avatar.BasePresenter;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.util.List;

public class ArticleRepositoryImpl extends BasePresenter implements ArticleRepository
{
    private ArticleView view;
    /**
     * Null until a load result arrives or fillDraft creates one; every submit, save and load reads
     * or replaces this one object.
     */
    private ArticleDraft draft;

    /**
     * Package-private so that ArticleRepositoryInjector can assign it during the inject call in
     * the constructor; submitArticle, saveArticle and loadDraft dereference it.
     */
    PostDraftStore articleSource;

    public ArticleRepositoryImpl(ArticleView view)
    {
        AppContainer.peekInstance().getAppComponent().inject(this);
        this.view = view;
    }

    /**
     * Replaces the draft outright, so any title and paragraphs that fillDraft stored before the
     * load finished are no longer in the draft.
     */
    private void onDraftLoaded(ArticleDraft article)
    {
        draft = article;
        view.showDraft(article);
        view.hideLoading();
    }

    private void onArticleLoaded(ArticleDraft article)
    {
        draft = article;
        view.showDraft(article);
        view.hideLoading();
    }

    /**
     * The only place in this class that sets the published flag to true.
     */
    private void onPublished()
    {
        view.hideLoading();
        view.showContent();
        draft.setPublished(true);
    }

    /**
     * getMessage() can return null for an exception built without a message, and that null reaches
     * showError unchanged.
     */
    private void onFailure(Throwable error)
    {
        error.printStackTrace();
        view.hideLoading();
        view.showError(error.getMessage());
    }

    /**
     * Reuses the existing draft, which keeps its articleId and published flag. It stores the
     * caller's paragraphs list reference itself, so later changes to that list show up in the
     * draft.
     */
    private void fillDraft(Article.Heading title, List<Article.ContentBlock> paragraphs)
    {
        if (draft == null) {
            draft = new ArticleDraft();
        }

        if (draft.getContent() == null) {
            draft.setContent(new Article.ArticleSection());
        }

        draft.getContent().setTitle(title);
        draft.getContent().setParagraphs(paragraphs);
    }

    @Override
    public Single<Article.ContentBlock> uploadImage(InputStream body, MultipartUploader.ProgressListener progressListener)
    {
        return ImageUploadApi
                .uploadImage(
                        AppContainer.peekInstance().getAccount().getCurrentService(),
                        "article-images",
                        "image/jpeg",
                        body,
                        progressListener)
                .map(id -> {
                    // The uploaded image's id becomes the block's imageId; no scheduler is set
                    // here, so threading is left to ImageUploadApi and the subscriber.
                    Article.ContentBlock imageBlock = ArticleDraft.createImageBlock();
                    imageBlock.setImageId(id);
                    return imageBlock;
                });
    }

    @Override
    public void submitArticle(Article.Heading title, List<Article.ContentBlock> paragraphs)
    {
        fillDraft(title, paragraphs);

        // Checked after fillDraft, so an empty draft is still kept in the field; the error text
        // comes from the app context's resources.
        if (draft.isEmpty()) {
            view.showError(AppContainer.peekInstance().getAppContext().getString(StringIds.emptyArticleMessage));
            return;
        }

        view.showLoading();

        disposables.add(articleSource
                .uploadDraft(AppContainer.peekInstance().getAccount().getCurrentService(), draft)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPublished, this::onFailure)
        );
    }

    @Override
    public void saveArticle(Article.Heading title, List<Article.ContentBlock> paragraphs)
    {
        fillDraft(title, paragraphs);

        // an already published draft is not stored again
        if (draft.isPublished()) {
            return;
        }

        disposables.add(articleSource
                .publishDraft(AppContainer.peekInstance().getAccount().getCurrentService(), draft)
                .onErrorComplete()
                .subscribe()
        );
    }

    @Override
    public void loadArticle(String postId)
    {
        // When offline the method does nothing: it shows no loading indicator or error, and the
        // draft stays unchanged.
        if (NetworkMonitor.isNetworkConnected()) {
            view.showLoading();

            disposables.add(PostService
                    .getPost(AppContainer.peekInstance().getAccount().getCurrentService(), postId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onArticleLoaded, this::onFailure)
            );
        }
    }

    @Override
    public void loadDraft()
    {
        view.showLoading();

        disposables.add(articleSource
                .loadDraft(AppContainer.peekInstance().getAccount().getCurrentService())
                .onErrorReturn(e -> new ArticleDraft())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDraftLoaded)
        );
    }

    @Override
    public Single<Article.ContentBlock> loadArticleFromCache(String videoId)
    {
        return VideoInfoResolver.resolveAsync(videoId)
                .map(new Function<VideoInfo, Article.ContentBlock>() {
                    @Override
                    public Article.ContentBlock apply(VideoInfo videoInfo)
                    {
                        if (videoInfo == null) {
                            return null;
                        }

                        Article.ContentBlock block = ArticleDraft.createVideoBlock();
                        block.setCaption(videoInfo.title);
                        block.setThumbnail(videoInfo.thumbnailUrl);
                        block.setWidth(videoInfo.width);
                        block.setHeight(videoInfo.height);
                        block.setUrl(videoInfo.url);
                        return block;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

}
