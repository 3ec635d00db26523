/*
 * Popup item that shows a text value next to its title, uses its own row layout and can switch
 * between a highlighted and a normal icon.
 */
package com.evsanor.pressreader.android.view.popup;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;

public class TextPopupItem extends PopupItem {
    private String text;

    public TextPopupItem(int type, int iconRes, String title, String text, PopupSelection actionHandler) {
        super(type, iconRes, title, actionHandler);
        // Makes the adapter inflate the text layout and bind getText into its text view.
        this.layoutRes = ResIdsMain.text_popup_item;
        this.text = text;
        // Gives the row a content description from the fixed resource title rather than the passed
        // title.
        setTitleRes(StringIds.text_popup_item_title);
    }

    public String getText() {
        return text;
    }

    public void setText(String textSizeStr) {
        this.text = textSizeStr;
    }

    public void setHighlighted(boolean highlighted) {
        this.iconRes = highlighted ? DrawableIds.ic_highlighted : DrawableIds.ic_normal;
        // Passes a color resource id that the adapter applies only while the item is enabled.
        super.setIconTint(highlighted ? ColorIds.popup_highlighted : ColorIds.popup_enabled);
    }
}
