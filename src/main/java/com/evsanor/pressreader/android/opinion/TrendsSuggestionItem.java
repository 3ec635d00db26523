/*
 * Row view that inflates the trends-suggestion layout into itself and sets the suggestion
 * background on itself. It keeps a reference to the flow layout that holds the suggestion items.
 */
package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.view.HorizontalFlowLayout;

public class TrendsSuggestionItem extends LinearLayout {
    private final HorizontalFlowLayout flowLayout;

    public TrendsSuggestionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResIdsMain.trends_suggestions_item, this);
        // The lookup must follow the inflate call, since the flow layout exists only once the
        // layout is inflated.
        flowLayout = findViewById(ViewIds.suggestionItems);
        this.setBackgroundResource(DrawableIds.trends_suggestion_background);
    }
}
