/*
 * Builds a horizontal strip of related-story cards from an inflated layout and applies a layered
 * sliding effect driven by an outside scroll offset. bindStories sizes each card from the
 * available width and the number of stories, and fits the summary under the headline within four
 * lines. It wires two click paths per card: the click area reports onStoryViewClick, and the card
 * itself reports onStoryClick through the overridable bindClickListener. setScrollOffset depends
 * on the small positive translations that bindStories gives each card.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.ui.util.SingleClickListener;
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ArticleCardBinder;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.List;

public class RelatedStoriesView extends FrameLayout {

    protected LinearLayout storiesContainer;

    public RelatedStoriesView(Context context) {
        super(context);
        init();
    }

    public RelatedStoriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RelatedStoriesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(ResIdsMain.related_stories, this);
        storiesContainer = findViewById(ViewIds.related_stories_container);
    }

    public void setScrollOffset(int offset) {
        // A positive offset gives a base shift of 40% of the container width plus a third of the
        // offset, or a quarter when there are two cards; a zero or negative offset resets all
        // cards.
        int finalOffset = offset > 0 ? ((int) (storiesContainer.getWidth() / 2.5) + offset / (storiesContainer.getChildCount() == 2 ? 4 : 3)) : 0;
        int layers = Math.min(storiesContainer.getChildCount(), 3);
        for (int i = 0; i < storiesContainer.getChildCount(); i++, layers--) {
            // Earlier cards subtract more 30dp layers; e.g. width 1000, offset 300, three cards at
            // density 1 give base 500 and shifts 410, 440, 470. A card whose translation is
            // already zero stays at zero, since only positively translated cards move.
            int overOffset = finalOffset - DisplayUtils.dp(30) * layers;
            storiesContainer.getChildAt(i).setTranslationX(overOffset > 0 && storiesContainer.getChildAt(i).getTranslationX() > 0 ? overOffset : 0);
        }
    }

    public void bindStories(List<Article> stories, int containerWidth, RelatedStoriesListener listener) {
        boolean hasRelatedStories = stories != null && stories.size() > 0;
        setVisibility(hasRelatedStories ? VISIBLE : GONE);
        if (hasRelatedStories) {
            storiesContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(storiesContainer.getContext());
            // The cast requires this view to sit in a LinearLayout; its own side margins are taken
            // off the available width.
            LinearLayout.LayoutParams parent = (LinearLayout.LayoutParams) getLayoutParams();
            int margin = getResources().getDimensionPixelOffset(DimenIds.related_story_margin);
            containerWidth -= (parent.leftMargin + parent.rightMargin);

            int cardWidth;
            // e.g. width 1000 and margin 20: up to two stories get 470 each, three or more get 580
            // on phones and 376 on tablets.
            if (stories.size() <= 2) {
                cardWidth = (int) (.5 * (containerWidth - 3 * margin));
            } else if (!DisplayUtils.isTablet()) {
                cardWidth = (int) (.6 * containerWidth) - margin;
            } else {
                cardWidth = (int) (.4 * (containerWidth - 3 * margin));
            }
            cardWidth = Math.max(0, cardWidth);
            int index = 0;
            for (Article story : stories) {
                final View card = inflater.inflate(ResIdsMain.related_story_item, null);
                TextView headline = card.findViewById(ViewIds.related_story_headline);
                TextView summary = card.findViewById(ViewIds.related_story_summary);
                TextView source = card.findViewById(ViewIds.related_story_source);
                TextView pubDate = card.findViewById(ViewIds.related_story_date);
                Space spacer = card.findViewById(ViewIds.related_story_spacer);
                View clickView = card.findViewById(ViewIds.related_story_click_area);

                TextStyles.instance.setSubheadlineSize(headline);
                TextStyles.instance.setNormalSize(summary);
                TextStyles.instance.setCaptionSize(pubDate);

                headline.setText(story.getLead() != null ? story.getLead().getText() : "");
                // The source line falls back from the issue source to the author to blank, keeping
                // the date in step; the date view is optional in the layout.
                if (story.getSource() != null) {
                    ArticleCardBinder.INSTANCE.bindIssueLabel(story.getSource(), source, false);
                    if (pubDate != null) {
                        pubDate.setText(ArticleCardBinder.INSTANCE.formatIssueDate(getContext(), story.getSource()));
                    }
                } else if (story.getAuthor() != null) {
                    source.setText(story.getAuthor().getCreatorName());
                    if (pubDate != null) {
                        pubDate.setText(ArticleCardBinder.INSTANCE.formatPostTime(getContext(), story.getAuthor().getCreated()));
                    }
                } else {
                    source.setText(null);
                    if (pubDate != null) {
                        pubDate.setText(null);
                    }
                }

                // The headline is measured at card width to find how many of four text lines
                // remain for the summary; e.g. a three-line headline leaves one summary line,
                // while four or more hide the summary and show the spacer.
                StaticLayout headlineLayout = new StaticLayout(story.getLead() != null ? story.getLead().getText() : "", headline.getPaint(), cardWidth, Layout.Alignment.ALIGN_NORMAL, 1F, 1F, true);
                int lines = 4 - headlineLayout.getLineCount();
                summary.setVisibility(lines > 0 ? VISIBLE : GONE);
                spacer.setVisibility(lines > 0 ? GONE : VISIBLE);
                if (lines > 0) {
                    summary.setMaxLines(lines);
                    summary.setText(story.getText());
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, LayoutParams.MATCH_PARENT);
                // Every card except the last gets the right margin.
                if (index < stories.size() - 1) {
                    params.rightMargin = margin;
                }
                headline.requestLayout();
                // Each card starts with a small positive translation of stories.size() minus its
                // index (3, 2, 1 for three stories), which setScrollOffset needs before it will
                // move the card.
                card.setTranslationX(stories.size() - index);
                storiesContainer.addView(card, params);
                final Article clickedStory = story;
                clickView.setOnClickListener(v -> listener.onStoryViewClick(clickedStory, v));
                bindClickListener(listener, clickedStory, card);
                index++;
            }
        }
    }

    /**
     * Hook for the whole-card click; subclasses can replace or suppress it.
     */
    protected void bindClickListener(RelatedStoriesListener listener, Article story, View card) {
        card.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                listener.onStoryClick(story);
            }
        });
    }

    /**
     * x and y are in the card's coordinates; returns true when the point lies inside the card's
     * click area.
     */
    public boolean hitTest(int x, int y, ViewGroup card) {
        Rect clipRect = ViewUtils.getRectRelativeTo(card.findViewById(ViewIds.related_story_click_area), card);
        return clipRect.contains(x, y);
    }

    public interface RelatedStoriesListener {
        void onStoryClick(Article story);

        void onStoryViewClick(Article story, View view);
    }
}
