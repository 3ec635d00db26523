/*
 * A navigation panel whose open and close requests do nothing, including the immediate close that
 * the base class makes during setup, so setOpen calls leave its position untouched.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.util.AttributeSet;

public class NewspaperViewNavigationInDrawerPanel extends NewspaperViewNavigationPanel {
    public NewspaperViewNavigationInDrawerPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOpen(boolean open) {
    }

    @Override
    public void setOpenWithDuration(boolean open, int duration) {
    }
}
