/*
 * Contract for article editing: the two methods that return Single hand a finished content block
 * to the subscriber, while the void methods report through ArticleRepositoryImpl's ArticleView. It
 * also extends the project's Disposable type.
 */
package com.evsanor.pressreader.android.article2;

import com.evsanor.pressreader.android.article.model.Article;
import com.evsanor.pressreader.android.upload.multipart.MultipartUploader;
import com.evsanor.pressreader.android.view.avatar.Disposable;

import io.reactivex.Single;

import java.io.InputStream;
import java.util.List;

public interface ArticleRepository extends Disposable {
    Single<Article.ContentBlock> uploadImage(InputStream body, MultipartUploader.ProgressListener progressListener);
    void submitArticle(Article.Heading title, List<Article.ContentBlock> paragraphs);
    void saveArticle(Article.Heading title, List<Article.ContentBlock> paragraphs);
    void loadArticle(String postId);
    void loadDraft();
    Single<Article.ContentBlock> loadArticleFromCache(String videoId);
}
