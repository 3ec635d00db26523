/*
 * Row for an ArticleBlock whose view type is kept locally rather than read from the block. It
 * starts at 102, becomes 103 or 104 whenever state is set to 2, and the block's own view type
 * replaces it when positive.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;

public class TypedItem extends ListItem {
    private int viewType = 102;

    public TypedItem(ArticleBlock item) {
        super(item);
        // On phones, an article without a primary block starts in state 2; otherwise the block's
        // state is used. setState runs before the check below, so a positive block view type
        // overrides the 103/104 choice.
        setState(item.getArticle().getPrimaryBlock() == null && !DisplayUtils.isTablet() ? 2 : item.getState());

        if (item.getViewType() > 0) {
            setViewType(item.getViewType());
        }
    }

    @Override
    public int getType() {
        return viewType;
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        // State 2 switches the view type depending on whether the article has a primary block
        if (state == 2) {
            if (((ArticleBlock) getItem()).getArticle().getPrimaryBlock() == null) {
                this.viewType = 103;
            } else {
                this.viewType = 104;
            }
        }
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
