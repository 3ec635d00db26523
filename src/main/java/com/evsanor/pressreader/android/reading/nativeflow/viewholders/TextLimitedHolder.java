/*
 * Binds an article card with the text beside an image. bindCard first marks the card as fixed
 * unless its block info says it is expanded, then measures the width left for text beside the
 * image. A fixed card keeps the title at five lines. An expanded card uses the lead as the title
 * and splits four lines between it and the description. loadTopImage sets the image height to
 * match the title's shown lines plus the source name. computeImageLayoutParams hands back the
 * image's current params, so that height is kept.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks;
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer;
import com.evsanor.pressreader.android.reading.nativeflow.views.TextStyles;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import pdf.odyssey.PdfDocumentController;

public class TextLimitedHolder extends ArticleCardHolder {

    /**
     * Set only by measureWidth, and only when the card has an image. Without an image it keeps its
     * previous value.
     */
    private int textWidth = 0;
    /**
     * True unless the block info says the card is expanded. It decides between the five-line title
     * and the lead/description split, and whether loadTopImage resizes the image.
     */
    private boolean fixedLines = false;

    /**
     * A lead that is blank after trimming hides the title and gives the description all four
     * lines. Otherwise the lead is measured at textWidth and the title is capped at up to four
     * lines. For example, a 3-line lead leaves one line for the description.
     */
    private void bindSummary(ArticleBlock block) {
        Article article = block.getArticle();
        String summaryText = article.getLead() != null ? article.getLead().getText() : "";
        int usedLines;
        if (TextUtils.isEmpty(summaryText.trim())) {
            getTitle().setVisibility(View.GONE);
            usedLines = 0;
        } else {
            getTitle().setVisibility(View.VISIBLE);
            StaticLayout layout = new StaticLayout(summaryText, getTitle().getPaint(), textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true);
            final int lineCount = layout.getLineCount();
            usedLines = Math.min(4, lineCount);
            getTitle().setMaxLines(usedLines);
        }

        TextView description = getDescription();
        if (description != null) {
            // The result is floored at 0, so a four-line title hides the description and clears
            // its text.
            final int maxLines = Math.max(0, 4 - usedLines);
            final boolean hasSpace = maxLines > 0;
            description.setVisibility(hasSpace ? View.VISIBLE : View.GONE);
            description.setMaxLines(maxLines);
            TextStyles.instance.setQuoteSize(description);
            description.setText(hasSpace ? article.getText() : null);
        }
    }

    @Override
    protected boolean hidesDescription() {
        return false;
    }

    @Override
    protected boolean allowsDescription() {
        return false;
    }

    // Width left for the text beside the image.
    private void measureWidth(ArticleBlock block) {
        // Example: block width 1080, image width 300, group left margin 24 and card_padding 32
        // give 1080 - 300 - 24 - 64 = 692. The image's own layout width is used, so it is read as
        // a pixel size.
        if (getArticleImage() != null) {
            ViewGroup group = (ViewGroup) ((ViewGroup) getArticleImage().getParent());
            ViewGroup.MarginLayoutParams groupLayoutParams = (ViewGroup.MarginLayoutParams) group.getLayoutParams();
            ViewGroup.MarginLayoutParams imageLayoutParams = (ViewGroup.MarginLayoutParams) getArticleImage().getLayoutParams();
            int width = block.getWidth() - imageLayoutParams.width - groupLayoutParams.leftMargin - itemView.getResources().getDimensionPixelOffset(DimenIds.card_padding) * 2;
            textWidth = width;
        }
    }

    @Override
    protected boolean hidesImagePlaceholder() {
        return false;
    }

    public static TextLimitedHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResIdsMain.article_text_limited, parent, false);
        return new TextLimitedHolder(view);
    }

    private TextLimitedHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void applyTextStyles() {
        super.applyTextStyles();
        TextStyles.instance.setSubheadlineSize(getTitle());
    }

    @Override
    public void bindCard(ArticleBlock block, FlowCallbacks callbacks, PdfDocumentController pdfDocumentController, PageSizer pageSizer, ArticleHtmlController.ViewMode preferredViewMode) {
        ArticleBlock.Info info = block.getInfo();
        // A null info counts as not expanded.
        fixedLines = info == null || !info.isExpanded();
        measureWidth(block);
        // The five-line cap is set before the base binding and applied again after it, so it holds
        // both during the base binding and once it returns.
        if (fixedLines && getArticleImage() != null && textWidth > 0) {
            getTitle().setMaxLines(5);
        }
        super.bindCard(block, callbacks, pdfDocumentController, pageSizer, preferredViewMode);
        if (getArticleImage() != null && textWidth > 0) {
            if (fixedLines) {
                getTitle().setMaxLines(5);
            } else {
                // Expanded cards replace the cap with the lead-based split from bindSummary.
                bindSummary(block);
            }
        }
    }

    @Override
    protected void loadTopImage(PdfDocumentController pdfDocumentController, PageSizer pageSizer, ImageBlock article) {
        if (fixedLines && textWidth > 0) {
            // The image takes the height of the shown title lines plus the source name.
            StaticLayout layout = new StaticLayout(getTitle().getText(), getTitle().getPaint(), textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
            final int textMaxLines = getTitle().getMaxLines();
            final int lineCount = layout.getLineCount();
            final int usedLines = Math.min(textMaxLines, lineCount);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getSourceName().getLayoutParams();
            final int height = layout.getLineBottom(usedLines - 1) + params.height + params.bottomMargin;
            getArticleImage().getLayoutParams().height = height;
        }
        // The base image loading runs in both cases, after any height change.
        super.loadTopImage(pdfDocumentController, pageSizer, article);
    }

    @Override
    public ViewGroup.LayoutParams computeImageLayoutParams(int width, ImageBlock article) {
        return getArticleImage().getLayoutParams();
    }
}
