/*
 * Article card that adds a related-stories strip built from the article's children. bindModel lets
 * the base card bind first and then fills the strip, sending story clicks to the flow callbacks.
 * updateHeight passes each scroll position to the base card and then on to the strip as its scroll
 * offset.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.RelatedStoriesView;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import pdf.odyssey.PdfDocumentController;

public class RelatedStoriesCard extends ArticleCardHolder {
    private RelatedStoriesView relatedStories;

    public static RelatedStoriesCard create(ViewGroup parent) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(ResIdsMain.relatedStoriesCard, parent, false);
        return new RelatedStoriesCard(itemView);
    }

    private RelatedStoriesCard(View itemView) {
        super(itemView);
        relatedStories = itemView.findViewById(ViewIds.relatedStories);
    }

    @Override
    public void updateHeight(int heightPosition) {
        super.updateHeight(heightPosition);
        relatedStories.setScrollOffset(heightPosition);
    }

    @Override
    public void bindModel(Service service, ArticleBlock block, final FlowCallbacks flow, PdfDocumentController pdfController, PageSizer pageSizer, ArticleHtmlController.ViewMode viewMode) {
        super.bindModel(service, block, flow, pdfController, pageSizer, viewMode);

        // A layout without the related-stories view leaves the field null; the card then binds as
        // a plain article card.
        if (relatedStories == null) {
            return;
        }
        final Article parent = block.getArticle();
        // The strip is sized to the full screen width; each story comes from the parent article's
        // children.
        relatedStories.bindStories(parent.getChildren(), pageSizer.screenWidth, new RelatedStoriesView.RelatedStoriesListener() {
            @Override
            public void onStoryClick(Article story) {
                // A story click is reported as a share of that story's primary block.
                flow.onArticleShared(story, story.getPrimaryBlock());
            }

            @Override
            public void onStoryViewClick(Article story, View v) {
                // A click that carries a view is reported as an article click with that view, so
                // the flow knows which view was tapped.
                flow.onArticleClicked(story, v);
            }
        });
    }
}
