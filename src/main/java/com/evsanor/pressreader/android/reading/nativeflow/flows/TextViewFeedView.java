package com.evsanor.pressreader.android.reading.nativeflow.flows;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.feed.IssueFlowProvider;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import pdf.odyssey.PdfDocumentController;

/**
 * Text view of one issue: the articles of the issue layout in reading order, under their section
 * labels. Tapping an article hands it to the TextViewListener and then runs the open listener.
 */
public class TextViewFeedView extends FlowBlockListView {

    public interface TextViewListener {
        void onArticleSelected(Article article);
    }

    private final TextViewListener textViewListener;
    private Runnable onArticleOpenListener;

    public TextViewFeedView(IssueFlowProvider provider,
                            NativeSmartFlow host,
                            FlowCallbacks flowListener,
                            PdfDocumentController pdfDocumentController,
                            TextViewListener textViewListener,
                            PdfDocumentController documentController,
                            PageSizer pageSizer) {
        super(host,
                ArticleHtmlController.ViewMode.TextView,
                flowListener,
                pdfDocumentController,
                pageSizer);
        this.textViewListener = textViewListener;

        setTitleWithListener(provider.getMyLibraryItem().getTitle(), null);
        // Card taps reach the callbacks as onArticleShared; here they select the article instead.
        adapter = new ArticleListAdapter(
                provider,
                new ForwardingFlowListener(flowListener) {
                    @Override
                    public void onArticleShared(Article source, ImageBlock link) {
                        onArticleSelected(source);
                    }
                },
                documentController,
                pageSizer,
                mode,
                true,
                null
        );
        recyclerView.setAdapter(adapter);
    }

    private void onArticleSelected(Article article) {
        if (textViewListener != null) {
            textViewListener.onArticleSelected(article);
        }
        if (onArticleOpenListener != null) {
            onArticleOpenListener.run();
        }
    }

    public void setOnArticleOpenListener(Runnable listener) {
        onArticleOpenListener = listener;
    }

    /**
     * Takes the view off screen; it stays in its parent and can be shown again.
     */
    public void hide() {
        setVisibility(GONE);
    }
}
