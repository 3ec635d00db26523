/*
 * Inflates a layout holding a logo image and two progress bars, and exposes them so callers can
 * show or hide each one; all four constructors pass through inflateLayout.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;

public class LogoLoaderLayout extends LinearLayout {

    private ImageView logo;
    private ProgressBar progressBar;
    private ProgressBar progressBar2;


    public LogoLoaderLayout(Context context) {
        super(context);
        inflateLayout(context);
    }

    public LogoLoaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public LogoLoaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public LogoLoaderLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout(context);
    }


    /**
     * Fills the three fields from the inflated layout; the getters return null if the layout lacks
     * one of the ids.
     */
    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(ResIdsMain.logo_loader_layout, this);
        logo = findViewById(ViewIds.logo);
        progressBar = findViewById(ViewIds.logo_progress);
        progressBar2 = findViewById(ViewIds.logo_progress2);
    }

    /**
     * Returns the declared layout width, which can be a MATCH_PARENT or WRAP_CONTENT constant
     * rather than a measured pixel width.
     */
    public int getLogoWidth() {
        return logo.getLayoutParams().width;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ProgressBar getProgressBar2() {
        return progressBar2;
    }

    /**
     * Affects only the first progress bar; the second one is reachable only through
     * getProgressBar2.
     */
    public void setLogoProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    public void setLogoVisibility(int visibility) {
        logo.setVisibility(visibility);
    }
}
