/*
 * Builds a styled copy of an article in a TextView so its text can be selected: the lead in bold
 * 26 sp, the header at 22 sp, a gray 12 sp block of source and title between two drawn rules, and
 * indented 18 sp body lines. setArticle waits for a layout pass before building the text, because
 * the rules take the TextView's width. The close button reports to the DismissListener, and select
 * all selects the whole text and then long-clicks the view.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.view.LineSpan;

public class CopyArticleView extends LinearLayout {
    private TextView textView;

    public interface DismissListener {
        void onDismiss();
    }

    public CopyArticleView(final Context context, final DismissListener listener) {
        super(context);

        LayoutInflater.from(context).inflate(ResIdsMain.copy_article_view, this);

        textView = findViewById(ViewIds.article_text);

        findViewById(ViewIds.close_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDismiss();
            }
        });

        findViewById(ViewIds.select_all).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast needs the TextView to hold Spannable text; the long click then runs
                // with the full range selected.
                Selection.selectAll((Spannable) textView.getText());
                textView.performLongClick();
            }
        });
    }

    public void setArticle(final Article article) {

        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on its first call, so the text is built once, after the width is known.
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                applyArticleText(article);
            }
        });
    }

    private void applyArticleText(Article article) {
        SpannableStringBuilder content = new SpannableStringBuilder();

        if (article.getLead() != null && !article.getLead().isEmpty())
            content.append(article.getLead().getText()).append("\n\n");

        // Both spans run from 0 to the current end, so with no lead they cover nothing.
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26, getResources().getDisplayMetrics())), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The subtitle (the article's header block, as the parser fills it) starts here and gets 22 sp.
        int headerStart = content.length();

        if (article.getHeader() != null && !article.getHeader().isEmpty()) {
            content.append(article.getHeader().getText()).append("\n\n");

            content.setSpan(new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics())), headerStart, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // sourceStart to sourceEnd is the source and title block between the two rule characters;
        // it is styled gray at 12 sp below.
        int sourceStart = content.length();
        // Each rule is a single space carrying a LineSpan sized to the view's width.
        content.append(" ");
        LineSpan topRule = new LineSpan(textView.getWidth());
        content.setSpan(topRule, content.length() - 1, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // A null source adds nothing, leaving only the title text, if any, between the rules.
        if (article.getSource() != null)
            content.append(article.getSource().getTitle());

        // The byline goes on a line of its own under the publication.
        if (article.getTitleText() != null && !article.getTitleText().isEmpty())
            content.append("\n").append(article.getTitleText().getText());

        content.append("\n");

        content.append(" ");
        LineSpan bottomRule = new LineSpan(textView.getWidth());
        content.setSpan(bottomRule, content.length() - 1, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.append("\n");

        // sourceEnd falls after the newline that follows the bottom rule, so both rules sit inside
        // the gray 12 sp range.
        int sourceEnd = content.length();
        content.append("\n");
        content.append("\n");

        int bodyStart = content.length();

        // Failures while reading or iterating the lines are swallowed; lines appended before the
        // failure stay and the text is still set.
        try {
            for (String line : article.getLines()) {
                // Every body line is indented with two tabs.
                content.append("\t\t").append(line).append("\n");
            }
        } catch (Exception e) {
        }

        content.setSpan(new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics())), bodyStart, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Black covers the whole text, including the source block that the next span marks gray.
        content.setSpan(new ForegroundColorSpan(Color.BLACK), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.setSpan(new ForegroundColorSpan(Color.GRAY), sourceStart, sourceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.setSpan(new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics())), sourceStart, sourceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(content);
    }
}
