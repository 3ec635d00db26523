/*
 * Shows one article in a fixed layout. bindArticle stores the article and service, picks a lead
 * image, fills the author row and toolbar, then builds the content blocks. While only the header
 * is ready, the footer is shown above 40 dp of bottom padding; once content is ready, the footer
 * is hidden and the padding removed. The view releases itself when detached from the window.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.search.SearchQuery;

@Deprecated
public class SimpleArticleView extends ArticleDetailsView {
    @Override
    protected int getLayoutId() {
        return ResIdsMain.simpleArticleView;
    }

    @Override
    protected void resetHeader() {
    }

    @Override
    protected void onHeaderReady() {
        footerView.setVisibility(VISIBLE);
        // Only the bottom padding changes; the other three sides are kept as they are.
        scrollContainer.setPadding(scrollContainer.getPaddingLeft(), scrollContainer.getPaddingTop(), scrollContainer.getPaddingRight(), DisplayUtils.dpToPx(40));
        scrollContainer.requestLayout();
    }

    @Override
    protected void onContentReady() {
        footerView.setVisibility(GONE);
        scrollContainer.setPadding(scrollContainer.getPaddingLeft(), scrollContainer.getPaddingTop(), scrollContainer.getPaddingRight(), 0);
        scrollContainer.requestLayout();
    }

    public void bindArticle(final Article article, Service service) {
        int maxWidth = getImageMaxWidth();

        this.article = article;
        this.previousArticle = article;
        this.service = service;

        images = article.getAllBlocks();

        ImageBlock imageBlock = article.getPrimaryBlock();

        // Falls back to the largest block when there is no primary one. The chosen block is
        // removed from images so it is not listed twice.
        if (imageBlock == null) {
            imageBlock = article.findLargestBlock();
        }

        if (imageBlock != null) {
            selectedBlock = imageBlock;
            images.remove(imageBlock);
        }
        // Reassigned after the if, so selectedBlock is null when neither block exists.
        selectedBlock = imageBlock;

        updateImageSize(maxWidth);

        // Without an author, the author row and meta view keep their current visibility.
        if (article.getAuthor() != null) {
            metaView.setVisibility(GONE);
            authorContainer.setVisibility(VISIBLE);
            authorContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the author row starts a profile search for the creator's name.
                    listener.onSearch(SearchQuery.forProfileBookmark(article.getAuthor().getCreatorName(), null));
                }
            });
            authorNameView.setText(article.getAuthor().getCreatorName());
            authorDetailView.setText(article.getAuthor().getDateText());
            avatarView.setAvatar(article.getAuthor().getCreatorName(), article.getAuthor().getIconUrl());
        }

        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setSubtitleTextColor(Color.BLACK);
        toolbar.setBackgroundResource(ColorIds.toolbarBackground);
        updateToolbarIcon(true);

        updateArticleViews();
        buildContentBlocks();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // release runs after the parent's detach handling.
        release();
    }

    public SimpleArticleView(Context context, AttributeSet attrs, LifecycleOwner lifecycleOwner) {
        super(context, attrs, null, null, lifecycleOwner);
    }
}
