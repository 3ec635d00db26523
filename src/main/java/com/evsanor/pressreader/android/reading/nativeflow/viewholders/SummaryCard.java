/*
 * Article card that shares a four-line text budget between title and description, and shows the
 * image at a 3:2 ratio. bindCard lets the base card bind first, then measures the article's lead
 * text with the title's paint at the text width. The number of lines the lead takes, up to four,
 * becomes the title's limit, and whatever is left of the four goes to the description. The title
 * also uses the subheadline text size.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import android.text.Layout;
import android.text.StaticLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.TextStyles;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import pdf.odyssey.PdfDocumentController;

public class SummaryCard extends ArticleCardHolder {

    public static SummaryCard create(ViewGroup parent) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.summaryCard, parent, false);
        return new SummaryCard(itemView);
    }

    private SummaryCard(View itemView) {
        super(itemView);
    }

    @Override
    protected void applyTextStyles() {
        super.applyTextStyles();
        TextStyles.instance.setSubheadlineSize(getTitle());
    }

    @Override
    public void bindCard(ArticleBlock block, FlowCallbacks flow, PdfDocumentController pdfController, PageSizer pageSizer, ArticleHtmlController.ViewMode viewMode) {
        super.bindCard(block, flow, pdfController, pageSizer, viewMode);

        // A width of zero or less skips the line budget, so the base card's title and description
        // settings are kept.
        int textWidth = block.getWidth() - DisplayUtils.dp(24);
        if (textWidth > 0) {
            itemView.setTag(StringIds.summaryTag, block.isFullWidth());
            final Article article = block.getArticle();
            final String leadOrEmpty = article.getLead() != null ? article.getLead().getText() : "";
            // Measuring uses the title's paint, so the line count matches how the title view
            // breaks text at this width; a missing lead is measured as an empty string.
            StaticLayout layout = new StaticLayout(leadOrEmpty, getTitle().getPaint(), textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
            // E.g. a lead of 3 lines gives the title 3 lines and the description 1; 5 lines gives
            // the title 4 and hides the description.
            int titleMaxLines = Math.min(4, layout.getLineCount());
            getTitle().setMaxLines(titleMaxLines);

            if (getDescription() != null) {
                // Clamped at zero so a lead longer than four lines never yields a negative limit.
                int descriptionMaxLines = Math.max(0, 4 - layout.getLineCount());
                getDescription().setVisibility(descriptionMaxLines > 0 ? View.VISIBLE : View.GONE);
                getDescription().setMaxLines(descriptionMaxLines);
                getDescription().setText(block.getArticle().getText());
            }
        }
    }

    @Override
    public ViewGroup.LayoutParams computeImageLayoutParams(int width, ImageBlock article) {
        int targetWidth;
        // A view that has already been laid out keeps its width; otherwise the width is derived
        // from the card width.
        if (getArticleImage().getWidth() > 0) {
            targetWidth = getArticleImage().getWidth();
        } else {
            final int padding = itemView.getPaddingLeft() * 3;
            // Two columns with three padding gaps, e.g. width 1000 and left padding 20 give (1000
            // - 60) / 2 = 470 px.
            targetWidth = (width - padding) / 2;
        }
        ViewGroup.LayoutParams imageViewParams = getArticleImage().getLayoutParams();
        imageViewParams.width = targetWidth;
        // Height is two thirds of the width, e.g. 470 gives 313 px; the view's own params object
        // is changed and returned.
        imageViewParams.height = targetWidth * 2 / 3;
        return imageViewParams;
    }

    /**
     * Both description hooks answer false, while bindCard sets the description's visibility itself
     * from the line budget.
     */
    @Override
    protected boolean hidesDescription() {
        return false;
    }

    @Override
    protected boolean allowsDescription() {
        return false;
    }
}
