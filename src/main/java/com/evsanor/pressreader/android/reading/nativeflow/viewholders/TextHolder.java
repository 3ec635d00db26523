/*
 * Binds a text-only article card. After the base card binding, it measures the article's lead text
 * at the block width minus 32dp using the title's paint. The title is capped at that line count,
 * up to four lines, and the description gets whatever is left of a four-line budget. The
 * description shows the article body, or is hidden and emptied when no lines remain.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import android.text.Layout;
import android.text.StaticLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.TextStyles;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import pdf.odyssey.PdfDocumentController;

public class TextHolder extends ArticleCardHolder {

    private TextHolder(View itemView) {
        super(itemView);
    }

    public static TextHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.article_text, parent, false);
        return new TextHolder(view);
    }

    @Override
    protected boolean allowsDescription() {
        return false;
    }

    /**
     * On top of the base styles, the title uses the subheadline text size.
     */
    @Override
    protected void applyTextStyles() {
        super.applyTextStyles();
        TextStyles.instance.setSubheadlineSize(getTitle());
    }

    @Override
    public void bindCard(ArticleBlock block, FlowCallbacks callbacks, PdfDocumentController pdfDocumentController, PageSizer pageSizer, ArticleHtmlController.ViewMode preferredViewMode) {
        super.bindCard(block, callbacks, pdfDocumentController, pageSizer, preferredViewMode);
        Article article = block.getArticle();
        // When the block is 32dp wide or less, nothing is measured and the base binding stands as
        // it is.
        int width = block.getWidth() - DisplayUtils.dpToPx(32);
        if (width > 0) {
            // A null lead is measured as an empty string.
            String summaryText = article.getLead() != null ? article.getLead().getText() : "";
            StaticLayout layout = new StaticLayout(summaryText, getTitle().getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1f, 0.0f, true);
            final int lineCount = layout.getLineCount();
            // Example: a lead that wraps to 6 lines gives a title capped at 4 lines and 0
            // description lines, so the description is hidden. A lead that wraps to 2 lines gives
            // a 2-line title and 2 description lines.
            final int titleLines = Math.min(4, lineCount);
            getTitle().setMaxLines(titleLines);
            TextView description = getDescription();
            if (description != null) {
                final int descLines = Math.max(0, 4 - layout.getLineCount());
                description.setVisibility(descLines <= 0 ? View.GONE : View.VISIBLE);
                description.setMaxLines(descLines);
                TextStyles.instance.setQuoteSize(description);
                // The text is set to null when there is no room, so a hidden description keeps
                // nothing from an earlier binding.
                description.setText(descLines > 0 ? article.getText() : null);
            }
        }

    }
}
