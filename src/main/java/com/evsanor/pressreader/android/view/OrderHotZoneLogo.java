/*
 * Fills a title and a subtitle text view from a HotZoneText, putting the default hot-zone title in
 * place of a missing or duplicate title.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.hotzone.model.HotZoneText;
import com.evsanor.pressreader.android.resources.LayoutRes;
import com.evsanor.pressreader.android.resources.StringRes;
import com.evsanor.pressreader.android.resources.ViewIds;

public class OrderHotZoneLogo extends RelativeLayout {

    private TextView titleView;
    private TextView subtitleView;

    public OrderHotZoneLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(LayoutRes.order_hotzone_logo, this);
        titleView = findViewById(ViewIds.title);
        subtitleView = findViewById(ViewIds.subtitle);
    }

    /**
     * text must not be null. Cases in order: both empty gives the default title with detail; empty
     * title gives the default title with subtitle; empty subtitle gives title with detail; equal
     * strings, for example "News" and "News", give the default title with "News"; otherwise title
     * and subtitle.
     */
    public void bindHotZone(HotZoneText text) {
        if (TextUtils.isEmpty(text.title) && TextUtils.isEmpty(text.subtitle)) {
            titleView.setText(getContext().getString(StringRes.hotzone_default_title));
            subtitleView.setText(text.detail);
        }
        else if (TextUtils.isEmpty(text.title)) {
            titleView.setText(getContext().getString(StringRes.hotzone_default_title));
            subtitleView.setText(text.subtitle);
        }
        else if (TextUtils.isEmpty(text.subtitle)) {
            titleView.setText(text.title);
            subtitleView.setText(text.detail);
        }
        else if (text.title.equals(text.subtitle)) {
            titleView.setText(getContext().getString(StringRes.hotzone_default_title));
            subtitleView.setText(text.subtitle);
        }
        else {
            titleView.setText(text.title);
            subtitleView.setText(text.subtitle);
        }
    }
}
