/*
 * Inflates the layout holding an OrderImageTitle and passes title text through to it.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.resources.LayoutRes;
import com.evsanor.pressreader.android.resources.ViewIds;

public class OrderImageTitleLayout extends RelativeLayout {

    private OrderImageTitle titleView;

    public OrderImageTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(LayoutRes.order_image_title_layout, this);

        titleView = findViewById(ViewIds.order_image_title);
    }

    /**
     * Passing a null or empty string removes the drawn title band.
     */
    public void setData(String title) {
        titleView.setTitle(title);
    }

}
