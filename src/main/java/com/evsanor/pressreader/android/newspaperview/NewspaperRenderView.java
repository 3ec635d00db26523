/*
 * Hosts one page-rendering view, picked from the displayMode attribute, together with a pool of
 * loading indicators laid over pages. A LogoLoaderLayout's tag holds the page index it shows, and
 * null marks it as free. showLogo claims or creates an indicator for a page, places it and fills
 * in progress from the PDF controller. resetLogos frees the whole pool, and refreshLogos re-reads
 * progress for every claimed indicator. Progress is only shown after setPdfDocumentController has
 * supplied a controller.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.evsanor.pressreader.android.view.LogoLoaderLayout;

import pdf.odyssey.PdfDocumentController;

import java.util.ArrayList;
import java.util.List;

public class NewspaperRenderView extends CoordinatorLayout {

    /**
     * The render view chosen at construction; it is never replaced afterwards.
     */
    private BaseRenderView currentView;
    private PdfDocumentController pdfDocumentController;
    /**
     * Indicators are pooled and reused, never removed; a null tag marks one as free.
     */
    private List<LogoLoaderLayout> logoLoaders = new ArrayList<>();

    public NewspaperRenderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewspaperRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        TypedArray extAttrs = context.obtainStyledAttributes(attrs, R.styleable.NewspaperRenderView, defStyleAttr, 0);
        // A missing attribute reads as 0, which selects the single-page view; any other value
        // selects the double-page view.
        int mode = extAttrs.getInt(R.styleable.NewspaperRenderView_displayMode, 0);
        attachView(mode == 0
                ? new SinglePageNewspaperView(context, null)
                : new DoublePageNewspaperView(context, null));
        extAttrs.recycle();

    }

    private void attachView(BaseRenderView view) {
        // The fitsSystemWindows flag comes from a boolean resource, so it can differ per
        // configuration.
        view.setFitsSystemWindows(getContext().getResources().getBoolean(R.bool.pr_fitsSystemWindows));
        currentView = view;
        // Index 0 puts the render view beneath the indicators, which are added later at the end.
        addView(view, 0);
    }

    public BaseRenderView getCurrent() {
        return currentView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // pass event to DoublePageNewspaperView
        if (currentView instanceof DoublePageNewspaperView)
            currentView.dispatchTouchEvent(ev);
        // The forwarding does not affect the return value, which still comes from the base class.
        return super.onInterceptTouchEvent(ev);
    }

    public void refreshLogos() {
        // Without a controller there is no progress to read, so the call does nothing.
        if (pdfDocumentController == null) {
            return;
        }
        for (LogoLoaderLayout logoLoader : logoLoaders) {
            Integer pageIndex = ((Integer) logoLoader.getTag());
            // Only indicators currently tagged with a page are refreshed; freed ones keep whatever
            // values they had.
            if (pageIndex != null) {
                updateLogoProgress(pageIndex, logoLoader);
            }
        }
    }

    public void setPdfDocumentController(PdfDocumentController pdfDocumentController) {
        this.pdfDocumentController = pdfDocumentController;
    }

    private void updateLogoProgress(Integer pageIndex, LogoLoaderLayout logoLoader) {
        int progress = pdfDocumentController.getPageProgress(pageIndex);
        // Both unknown progress (0 or below) and finished progress (100) show as indeterminate;
        // for example, 0 and 100 spin while 45 shows a bar at 45.
        logoLoader.getProgressBar2().setIndeterminate(progress <= 0 || progress == 100);
        logoLoader.getProgressBar2().setProgress(progress);
    }

    /**
     * Frees every indicator by parking it at -500 and clearing its tag, so showLogo can reuse it.
     */
    void resetLogos() {
        for (View logoLoader : logoLoaders) {
            logoLoader.setTranslationX(-500);
            logoLoader.setTag(null);
        }
    }

    /**
     * Picks the first pooled indicator in list order that is either free or already showing this
     * page, and creates and pools a new one only when none matches. It then retags, positions and
     * updates it.
     */
    void showLogo(Integer pageIndex, float x, boolean hideIcon, boolean hideViewer) {
        LogoLoaderLayout logoLoader = null;
        for (LogoLoaderLayout layout : logoLoaders)
            if (layout.getTag() == null || layout.getTag().equals(pageIndex)) {
                logoLoader = layout;
                break;
            }
        if (logoLoader == null) {
            logoLoader = new LogoLoaderLayout(getContext(), null);
            logoLoader.getProgressBar().setVisibility(GONE);
            logoLoader.getProgressBar2().setMax(100);
            logoLoader.getProgressBar2().setVisibility(VISIBLE);
            addView(logoLoader);
            // The cast holds because addView has already given the child CoordinatorLayout
            // parameters.
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) logoLoader.getLayoutParams();
            lp.gravity = Gravity.CENTER_VERTICAL;
            logoLoaders.add(logoLoader);

        }
        logoLoader.setTag(pageIndex);
        logoLoader.setLogoVisibility(hideIcon ? INVISIBLE : VISIBLE);
        logoLoader.getProgressBar2().setVisibility(hideViewer ? GONE : VISIBLE);
        // Centres the logo on x; for example x = 400 with a logo width of 120 gives a translation
        // of 340.
        logoLoader.setTranslationX(x - logoLoader.getLogoWidth() / 2.0f);
        if (pdfDocumentController != null) {
            updateLogoProgress(pageIndex, logoLoader);
        }
    }


}
