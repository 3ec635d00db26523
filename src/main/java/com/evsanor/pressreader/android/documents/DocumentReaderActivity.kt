/*
 * Opens a document library item looked up by issue id (from intent extras or saved state), draws
 * its pages in a render view that a ViewSwitcher swaps between single- and double-page modes, and
 * keeps a toolbar, two page sliders and a download progress bar in step with it. onCreate resolves
 * the item and binds the views, then initPdfDocument creates the PDF controller, sets up the
 * render view and starts an asynchronous layout load. onLayoutLoaded picks the page mode through
 * applyOrientation on the first load. While resumed, the activity listens to RxBus toolbar events,
 * page-load requests and network changes, and delayed runnables on the main handler hide the
 * toolbar. finish and onDestroy release the subscriptions, the pending hide callback and the PDF
 * controller.
 */
package com.evsanor.pressreader.android.documents

import android.annotation.TargetApi
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.EmptyController
import com.evsanor.pressreader.android.core.DataStorageHelper
import com.evsanor.pressreader.android.core.MainThreadHandler
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.IssueLayout
import com.evsanor.pressreader.android.core.article.Link
import com.evsanor.pressreader.android.core.article.Page
import com.evsanor.pressreader.android.core.config.AppSettings
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.downloading.DownloadManager
import com.evsanor.pressreader.android.core.events.MyLibraryItemEvent
import com.evsanor.pressreader.android.core.events.PageLoadRequest
import com.evsanor.pressreader.android.core.events.PublicationEvent
import com.evsanor.pressreader.android.core.events.ToolbarButton
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryEvents
import com.evsanor.pressreader.android.core.mylibrary.document.DocumentLibraryItem
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.util.KeyCodeMap
import com.evsanor.pressreader.android.mylibrary.LibraryGroup
import com.evsanor.pressreader.android.mylibrary.MyLibraryController
import com.evsanor.pressreader.android.navigation.ActivityResultRouter
import com.evsanor.pressreader.android.newspaperview.BaseRenderView
import com.evsanor.pressreader.android.newspaperview.DoublePageNewspaperView
import com.evsanor.pressreader.android.newspaperview.HighlightOverlay
import com.evsanor.pressreader.android.newspaperview.NewspaperRenderView
import com.evsanor.pressreader.android.newspaperview.PageViewToolbar
import com.evsanor.pressreader.android.newspaperview.R
import com.evsanor.pressreader.android.newspaperview.SinglePageNewspaperView
import com.evsanor.pressreader.android.pageslider.PageSliderCompact
import com.evsanor.pressreader.android.pageslider.PageSliderView
import com.evsanor.pressreader.android.reading.nativeflow.views.toc.model.TocModel
import com.evsanor.pressreader.android.reading.nativeflow.views.toc.view.TocPopupWindow
import com.evsanor.pressreader.android.thumbnail.MyLibraryGroupHolder
import com.evsanor.pressreader.android.view.ViewUtils
import pdf.odyssey.PdfDocument
import pdf.odyssey.PdfDocumentController
import pdf.odyssey.DownloadChunk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.File

/**
 * Implements ActivityResultRouter by returning one Conductor router for both router slots and by
 * passing activity results, key presses and permission results to the top controller of that
 * router.
 */
class DocumentReaderActivity : BaseActivity(), ActivityResultRouter {

    /**
     * Set in onCreate. Later methods dereference it with !!, so they rely on onCreate having found
     * a DocumentLibraryItem.
     */
    private var currentItem: DocumentLibraryItem? = null
    private var loadingView: View? = null
    private var renderView: BaseRenderView? = null
    private var pageContainer: ViewGroup? = null
    private var secondaryContainer: ViewGroup? = null
    private var viewSwitcher: ViewSwitcher? = null
    private var pdfController: PdfDocumentController? = null
    private var pageSlider: PageSliderView? = null
    private var compactPageSlider: PageSliderCompact? = null
    private var progressBar: ProgressBar? = null
    private var layoutApplied: Boolean = false
    private var toolbar: PageViewToolbar? = null
    /**
     * Computed in onLayoutLoaded from the sizes of pages 2 and 3. When true, landscape uses the
     * double-page view unless single-page mode is saved for this document.
     */
    private var fitsDoublePage = false
    /**
     * Copied from the item in initPdfDocument and passed to the render view each time
     * setupRenderView runs.
     */
    private var rightToLeft = false
    private var offlineDialog: Dialog? = null
    /**
     * Re-entry guard for onNetworkStateChanged. It is set for the duration of one call and cleared
     * at the end.
     */
    private var layoutInProgress = false
    private var documentTitle: String? = null
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var libraryGroupLoader: MyLibraryController? = null
    /**
     * False until the first setupRenderView call, which is the only point where the PDF controller
     * is handed to both switcher children.
     */
    private var pageStateRestored: Boolean = false
    private var router: Router? = null
    private var topBar: Toolbar? = null

    private val settings: AppSettings
    private val myLibrary: MyLibraryEvents
    private val analyticsTracker: TrackerDispatcher

    /**
     * One-based page number. It starts at 1, is replaced by the item's saved page in onCreate, is
     * updated by onPageChanged, and is snapped to an even number by showDoublePageView.
     */
    private var currentPage = 1

    /**
     * Holder passed to MyLibraryController in onResume. refreshState redraws the download progress
     * bar. The LibraryGroup for currentItem is created on the first request and reused afterwards,
     * unless setMylibraryGroup replaces it.
     */
    private val thumbnailCallback = object : MyLibraryGroupHolder {

        private var group: LibraryGroup? = null

        override fun refreshState() {
            if (isFinishing) return
            updateProgressBar()
        }

        override fun getMyLibraryGroupItem(): LibraryGroup {
            if (group == null) {
                group = LibraryGroup(currentItem!!)
            }
            return group!!
        }

        override fun setMylibraryGroup(group: LibraryGroup) {
            this.group = group
        }
    }

    /**
     * Posted with a 3 s delay by setToolbarVisible on tablets and by onPageChanged, and removed on
     * every touch, so it fires only after that long without input. It does nothing if the action
     * bar is already hidden or canShowToolbar is false.
     */
    private val hideToolbarTask = Runnable {
        if (!isFinishing) {
            val actionBar = supportActionBar
            if (actionBar != null && actionBar.isShowing && canShowToolbar()) {
                hideToolbarAndFocus()
            }
        }
    }

    /**
     * Hides the toolbar only while auto-hide is still on and, when a PDF controller exists, only
     * if the current page can be opened.
     */
    private val autoHideToolbarTask = Runnable {
        if (!isFinishing) {
            if (toolbarAutoHide && (pdfController == null || pdfController!!.openDocumentForPage(currentPage, false) != null)) {
                if (canShowToolbar()) {
                    hideToolbarAndFocus()
                }
            }
        }
    }

    /**
     * Starts true. It is cleared by a touch in the top 64 dp or by opening the page slider, and it
     * is never set back to true in this activity, so autoHideToolbarTask then leaves the toolbar
     * alone.
     */
    private var toolbarAutoHide = true

    /**
     * The three disposables have different lifetimes. destroySubscriptions and layoutSubscriptions
     * are cleared in releaseResources. resumeSubscriptions is cleared in onPause and at the start
     * of onResume, so subscribing again never stacks duplicate handlers.
     */
    private val destroySubscriptions = CompositeDisposable()
    private val layoutSubscriptions = CompositeDisposable()
    private val resumeSubscriptions = CompositeDisposable()

    /**
     * Makes onLayoutLoaded apply orientation only for the first layout. Later forced reloads keep
     * the page mode the reader is in.
     */
    private var firstLoad = true

    /**
     * Registered in onResume and removed in onPause, so network changes are only handled while the
     * activity is in the foreground.
     */
    private val networkListener = DataStorageHelper.StorageStateListener { internet, isWiFi -> onNetworkStateChanged(internet, isWiFi) }

    /**
     * Dependencies are read once, when the activity object is constructed, before onCreate runs.
     */
    init {
        val container = AppContainer.peekInstance()
        settings = container.getUserProvider()
        myLibrary = container.getLibrary()
        analyticsTracker = container.permissionsAdapter
    }

    /**
     * Is called when network state changes
     */
    private fun onNetworkStateChanged(internet: Boolean, wifi: Boolean) {
        // Skips the call while a previous one is still running or the activity is closing.
        if (layoutInProgress || isFinishing) {
            return
        }
        layoutInProgress = true
        // Two cases. Offline with an incomplete document shows the dialog, and dismissing it
        // closes the reader. Back online with the dialog still open dismisses it and redraws the
        // current page. runOnUiThread builds the dialog on the main thread whichever thread
        // reports the change.
        if (!internet && !currentItem!!.isComplete) {
            runOnUiThread { showOfflineDialog() }
        } else if (offlineDialog != null) {
            // Dismissed by the returning connection, not by the user, so the reader stays open.
            offlineDialog!!.setOnDismissListener(null)
            offlineDialog!!.dismiss()
            offlineDialog = null
            if (renderView != null) {
                renderView!!.setCurrentPage(currentItem!!.layout!!.getPage(currentPage))
            }
        }
        layoutInProgress = false
    }

    /**
     * Builds the dialog once and reuses it. When the user dismisses it, by cancel or back,
     * finishOnDialogDismiss closes the reader.
     */
    private fun showOfflineDialog() {
        if (offlineDialog == null) {
            offlineDialog = AlertDialog.Builder(this@DocumentReaderActivity)
                    .setTitle(R.string.dlg_no_connection_title)
                    .setMessage(R.string.dlg_no_connection_message)
                    .setCancelable(true)
                    .setOnDismissListener { this@DocumentReaderActivity.finishOnDialogDismiss(it) }
                    .show()
        } else {
            offlineDialog!!.show()
        }
    }

    /**
     * The isFinishing check keeps a repeated dismissal from calling finish a second time.
     */
    private fun finishOnDialogDismiss(dialog: DialogInterface) {
        if (!isFinishing) {
            dialog.dismiss()
            finish()
        }
    }

    /**
     * Hides the toolbar, then jumps only if the requested page is not in any of the render view's
     * display slots. For example, with pages 4 and 5 on screen, a request for 5 moves nothing. The
     * jump goes to the item's saved current page, not to the argument, so callers store the page
     * on the item first, as showPageMenu does.
     */
    private fun goToPage(page: Int) {
        hideToolbarAndFocus()
        var isVisible = false
        val baseRenderView = currentRenderView
        if (baseRenderView != null) {
            val pageDisplays = baseRenderView.displayBox.slots
            for (pageDisplay in pageDisplays) {
                if (pageDisplay?.page?.number == page) {
                    isVisible = true
                    break
                }
            }
        }
        if (!isVisible) {
            val oldListener = renderView?.listener
            // The render listener is detached during the jump so setCurrentPage does not report
            // back through it. The finally block reattaches it even if setCurrentPage throws.
            renderView?.listener = null
            try {
                currentPage = currentItem!!.currentPage
                val contents = currentItem!!.layout
                if (contents != null) {
                    renderView?.setCurrentPage(contents.getPage(currentPage))
                    updatePageModeIcon()
                    onReadingMapRequest()
                }
            } finally {
                renderView?.listener = oldListener
            }
        }
    }

    /**
     * The cast assumes the displayed switcher child is a NewspaperRenderView.
     */
    private val currentNewspaperView: NewspaperRenderView
        get() = viewSwitcher!!.currentView as NewspaperRenderView

    /**
     * Stores the choice per document id. On phones it also stores forced double-page mode, so
     * applyOrientation keeps double pages in landscape even when fitsDoublePage is false.
     */
    private fun switchToDoublePage() {
        if (!isInSinglePageView) return
        settings.setSinglePageMode(currentItem!!.cid, false)
        if (!DisplayUtils.isTablet()) {
            settings.setForceDoublePageMode(currentItem!!.cid, true)
        }
        showDoublePageView()
    }

    /**
     * Title shows the toolbar, PageSlider opens the table-of-contents popup under the event's
     * view, and PageMode toggles between single and double pages. Every other type changes no
     * state here. Each event ends with a toolbar layout refresh.
     */
    private fun handlePageViewEvent(event: ToolbarButton?) {
        val type = event!!.type
        if (ToolbarButton.ToolbarItemType.Title == type) {
            showToolbar()
        } else if (ToolbarButton.ToolbarItemType.PageSlider == type) {
            showPageMenu(event.view)
        } else if (ToolbarButton.ToolbarItemType.SetCurrentPage == type) {

        } else if (ToolbarButton.ToolbarItemType.PageMode == type) {
            if (isInSinglePageView) {
                switchToDoublePage()
            } else {
                switchToSinglePage()
            }
        } else if (ToolbarButton.ToolbarItemType.PageView != type) {
            if (ToolbarButton.ToolbarItemType.TextView != type
                    && ToolbarButton.ToolbarItemType.Radio != type
                    && ToolbarButton.ToolbarItemType.Favorites != type
                    && ToolbarButton.ToolbarItemType.Font != type

                    && ToolbarButton.ToolbarItemType.FontIncrease != type
                    && ToolbarButton.ToolbarItemType.FontDecrease != type
            ) {
                ToolbarButton.ToolbarItemType.More == type
            }
        }
        updateToolbarLayout()
    }

    /**
     * True only with single-tap zoom on and the page slider not showing. Both hide runnables check
     * it before hiding.
     */
    private fun canShowToolbar(): Boolean =
            settings.isSingleTapZoom() && !(pageSlider != null && pageSlider!!.canShow())

    /**
     * Runs through runOrShowDialog from onResume for documents that are incomplete and lack the
     * pages flag.
     */
    private fun loadItemInBackground() {
        currentItem!!.notifyDownload()
        currentItem!!.revalidate()
        currentItem!!.updateLocalDir()
        currentItem!!.notifyLoad(true)
    }

    /**
     * Called from both finish and onDestroy. The null check on pdfController means the controller
     * is closed only once. resumeSubscriptions are left to onPause.
     */
    private fun releaseResources() {
        destroySubscriptions.clear()
        layoutSubscriptions.clear()
        MainThreadHandler.getMainHandler().removeCallbacks(hideToolbarTask)

        if (pdfController != null) {
            pdfController!!.close()
            pdfController = null
        }
    }

    private fun onPageViewEvent(event: ToolbarButton) {
        handlePageViewEvent(event)
    }

    /**
     * Portrait always shows one page. In landscape, a saved single-page choice wins. Otherwise
     * double pages are shown when two pages fit; when they don't, double pages are shown only if
     * forced for this document or on a tablet, and single pages otherwise.
     */
    private fun applyOrientation() {
        if (isFinishing) return

        val configuration = resources.configuration
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            showSinglePageView()
            toolbar?.setDoublePageVisibility(false)
        } else {
            toolbar?.setDoublePageVisibility(true)
            if (settings.isSinglePageMode(currentItem!!.cid)) {
                showSinglePageView()
            } else if (!fitsDoublePage) {
                if (settings.isForceDoublePageMode(currentItem!!.cid) || DisplayUtils.isTablet()) {
                    showDoublePageView()
                } else {
                    showSinglePageView()
                }
            } else {
                showDoublePageView()
            }
        }
        layoutApplied = true
    }

    private fun onDownloadEvent(event: PageLoadRequest) {
        handleDownloadEvent(event)
    }

    private fun createRenderListener(): ReaderRenderListener = ReaderRenderListener()

    private fun switchToSinglePage() {
        if (isInSinglePageView) return

        settings.setSinglePageMode(currentItem!!.cid, true)
        if (!DisplayUtils.isTablet()) {
            settings.setForceDoublePageMode(currentItem!!.cid, false)
        }
        showSinglePageView()
    }

    /**
     * Loads contents asynchronously and delivers the result on the main thread. The subscription
     * joins layoutSubscriptions, so releaseResources drops a result that is still pending. The
     * force flag goes both to the load and to onLayoutLoaded, which then invalidates the render
     * view.
     */
    private fun loadLayout(force: Boolean) {
        layoutSubscriptions.add(currentItem!!
                .loadContentsAsync(force)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { this.onLayoutLoaded(force, it) }
                ) { this.logLayoutError(it) })
    }

    /**
     * Releases the view and removes its touch and render listeners, so it no longer calls back
     * into this activity.
     */
    private fun detachRenderView(renderView: BaseRenderView?) {
        renderView ?: return
        renderView.releaseResources()
        renderView.setOnTouchListener(null)
        renderView.listener = null
    }

    /**
     * Runs on the main thread after loadLayout. For documents with more than two pages, it decides
     * whether pages 2 and 3 side by side fit the screen before choosing a page mode.
     */
    private fun onLayoutLoaded(force: Boolean, layout: IssueLayout) {
        if (isFinishing) return

        // Worked example: a 1920x1080 view gives screenWidth 1920 (longer side) and newWidth 1080
        // (shorter side). With page 2 being 1500 high, scale is 0.72. With pages 2 and 3 each 1000
        // wide, 0.72 x 2000 = 1440, which is more than 0.7 x 1920 = 1344, so fitsDoublePage
        // becomes true.
        if (currentItem!!.pageCount > 2) {
            val view = renderView!!
            val screenWidth: Float
            screenWidth = if (view.height > view.width) {
                view.height * 1.0f
            } else {
                view.width * 1.0f
            }
            val newWidth: Float
            newWidth = if (view.height < view.width) {
                view.height * 1.0f
            } else {
                view.width * 1.0f
            }
            val scale = newWidth / currentItem!!.layout!!.getPage(2)!!.bounds.height
            fitsDoublePage = (scale * (currentItem!!.layout!!.getPage(2)!!.bounds.width + currentItem!!.layout!!.getPage(3)!!.bounds.width)).toInt() > screenWidth * 0.7
        }
        // A document with no pages ends in showErrorAndFinish. The fit check above is skipped for
        // such counts because it needs more than two pages.
        if (currentItem!!.pageCount <= 0) {
            showErrorAndFinish()
            return
        }
        val wasFirstLoad = this.firstLoad
        this.firstLoad = false
        loadingView?.visibility = View.GONE

        // Orientation, and with it the first choice of page mode, is applied only on the first
        // layout. Forced reloads from download events keep the current mode.
        if (wasFirstLoad) {
            applyOrientation()
        }

        if (pageSlider != null) {
            compactPageSlider?.setDocument(currentItem!!)
            compactPageSlider?.setSliderVisible(true)
            pageSlider?.setDocument(currentItem!!)

            // Both sliders share this listener. Opening the full slider stops toolbar auto-hide,
            // closing it shows the toolbar, and a picked page goes through goToPage.
            val pageSliderListener = object : PageSliderView.PageSliderListener {
                override fun onVisibilityChanged(visible: Boolean) {
                    if (visible) {
                        toolbarAutoHide = false
                    } else {
                        showToolbar()
                    }
                    updateToolbarLayout()
                }

                override fun onPageSelected(page: Int) {
                    goToPage(page)
                }
            }
            pageSlider?.listener = pageSliderListener
            compactPageSlider?.listener = pageSliderListener
        }

        if (isFinishing) return
        // Cancels any pending plain hide and schedules the auto-hide check for 2 s later. That
        // check does nothing if a top-area touch or the slider has turned auto-hide off in the
        // meantime.
        MainThreadHandler.getMainHandler().removeCallbacks(hideToolbarTask)
        MainThreadHandler.getMainHandler().postDelayed(autoHideToolbarTask, 2000)
        if (force) {
            renderView?.postInvalidate()
        }
        updateToolbarLayout()
    }

    /**
     * Only BaseController entries in the back stack receive the new configuration. Other
     * controllers are skipped.
     */
    private fun dispatchConfigurationChange(router: Router, newConfig: Configuration) {
        for (backstackElement in router.backstack) {
            val controller = backstackElement.controller
            if (controller is BaseController) {
                controller.onConfigChanged(newConfig)
            }
        }
    }

    private fun logLayoutError(error: Throwable) {
        Logger.error("LoadLayout", error)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun setSystemUiVisible(visible: Boolean): Unit {
        if (isFullscreenSupported()) {
            if (visible) {
                window.decorView.systemUiVisibility = 1536
            } else {
                window.decorView.systemUiVisibility = 5638
            }
        }
    }

    private fun applyOrientationNow() {
        applyOrientation()
    }

    /**
     * Opens the table-of-contents popup under the anchor. A chosen page is first stored on the
     * item and then passed to goToPage, which reads it back from the item.
     */
    private fun showPageMenu(anchor: View) {
        val wrapper = ContextThemeWrapper(anchor.context, R.style.TocPopupTheme)
        val listener = object : TocPopupWindow.OnPageSelectedListener {
            override fun onPageSelected(page: Page) {
                currentItem!!.setCurrentPage(page.number)
                goToPage(page.number)
            }
        }

        val popup = TocPopupWindow(wrapper, listener)
        popup.showAsDropDown(anchor)
        popup.bind(TocModel(currentItem!!))
    }

    /**
     * Used when onCreate cannot find the item and when the layout has no pages. It sets result
     * code 1 before finishing.
     */
    private fun showErrorAndFinish() {
        Toast.makeText(this, getString(R.string.error_opening_document), Toast.LENGTH_SHORT).show()
        setResult(1)
        finish()
    }

    private fun showToolbar() {
        setToolbarVisible(true)
    }

    /**
     * Redraws the item's saved current page with the second argument set to true. The previous
     * render state is reapplied only if the view was in fit-width mode. Called when downloads
     * finish near the current page.
     */
    private fun restorePageState() {
        val renderState = if (renderView != null && renderView!!.isFitWidth) renderView!!.renderViewState else null
        var currentPage: Page? = null
        if (renderView != null) {
            currentPage = currentItem!!.layout!!.getPage(currentItem!!.currentPage)
            renderView!!.setCurrentPage(currentPage, true)
        }
        if (renderState != null) {
            renderView?.restoreRenderViewState(renderState)
        }
    }

    /**
     * Captures the fit-width state of the visible view, flips the switcher if it shows single-page
     * mode, and rebinds through setupRenderView. It then snaps currentPage to even and shows that
     * page. For example, page 7 becomes 6, while page 1 stays 1.
     */
    private fun showDoublePageView() {
        if (isFinishing || viewSwitcher == null) return

        toolbar?.setDoublePage(true)
        var renderState: BaseRenderView.RenderViewState? = null
        val currentView = currentRenderView
        if (currentView != null) {
            if (currentView.isFitWidth) {
                renderState = currentView.renderViewState
            }
            if (currentView.isSinglePageMode) {
                renderView?.releaseResources()
                viewSwitcher?.showNext()
            }
        }
        setupRenderView()

        currentPage = getEvenPage()
        val contents = currentItem!!.layout
        if (contents != null) {
            renderView?.setCurrentPage(contents.getPage(currentPage))
            if (renderState != null) {
                renderView?.restoreRenderViewState(renderState)
            }
        }
    }

    /**
     * Rebinds the full slider only once a layout exists. Called after download event 128.
     */
    private fun updatePageSlider() {
        val contents = currentItem!!.layout
        if (contents != null) {
            pageSlider?.setDocument(currentItem!!)
        }
    }

    /**
     * Mirrors showDoublePageView, but without a switcher it only reads state from renderView. If
     * no saved state with a page exists, it builds a fresh state for currentPage, so
     * restoreRenderViewState always receives a state. currentPage is then synced to the state's
     * page when that page is non-null.
     */
    private fun showSinglePageView() {
        if (isFinishing) return

        toolbar?.setDoublePage(false)
        var renderState: BaseRenderView.RenderViewState? = null

        if (viewSwitcher != null) {
            val currentView = currentRenderView
            if (currentView != null && currentView.isFitWidth) {
                renderState = currentView.renderViewState
            }
            if (currentView !is SinglePageNewspaperView) {
                renderView?.releaseResources()
                viewSwitcher?.showNext()
            }
        } else if (renderView != null && renderView!!.isFitWidth) {
            renderState = renderView!!.renderViewState
        }

        setupRenderView()
        val contents = currentItem!!.layout
        if (contents != null) {
            if (renderState == null || renderState.page == null) {
                renderState = BaseRenderView.RenderViewState()
                renderState.page = contents.getPage(currentPage)
            }
            var page: Page? = renderState.page
            page?.let { me ->
                currentPage = me.getNumber()
            }
            renderView?.setCurrentPage(renderState.page)
            renderView?.restoreRenderViewState(renderState)
        }
    }

    /**
     * With a switcher, this is the inner current view of the displayed NewspaperRenderView.
     * Without one, it is the last renderView set.
     */
    private val currentRenderView: BaseRenderView?
        get() = if (viewSwitcher != null) {
            (viewSwitcher!!.currentView as NewspaperRenderView).current
        } else {
            renderView
        }

    private fun trackOpenedIssue() {
        analyticsTracker.openIssue(this, currentItem!!)
    }

    /**
     * The bottom toolbar part is always hidden and the top part is visible only while the page
     * slider is hidden. The toolbar is forced visible unless single-tap zoom is on and the device
     * is a tablet. The progress bar's bottom margin is 34 dp on a tablet with the slider showing,
     * and -6 dp in every other case.
     */
    private fun updateToolbarLayout() {
        toolbar?.setBottomVisibility(false, true)
        toolbar?.setTopVisibility(isToolbarTopVisible)
        if (!settings.isSingleTapZoom() || !DisplayUtils.isTablet()) {
            toolbar?.setToolbarVisible(true)
        }

        (progressBar?.getLayoutParams() as ViewGroup.MarginLayoutParams).bottomMargin = DisplayUtils.dpToPx(if (DisplayUtils.isTablet()) if (pageSlider?.canShow() == true) 34 else -6 else -6)
    }

    /**
     * Last back stack entry of the router, cast to BaseController, or null when the stack is
     * empty. Key presses, activity results and permission results go to it.
     */
    private val topController: BaseController?
        get() = if (router!!.getBackstackSize() > 0) {
            val backstack = router!!.getBackstack()
            backstack[router!!.getBackstackSize() - 1].controller as BaseController
        } else {
            null
        }

    private val isPageSliderHidden: Boolean
        get() = !(pageSlider != null && pageSlider!!.canShow())

    private val isInSinglePageView: Boolean
        get() = renderView != null && renderView!!.isSinglePageMode

    /**
     * The top toolbar row is shown exactly when the page slider is hidden.
     */
    private val isToolbarTopVisible: Boolean
        get() = isPageSliderHidden

    /**
     * Updates icon state in toolbar
     */

    private fun updatePageModeIcon() {
        // Passes true while the double-page view is shown.
        toolbar?.updatePageLabel(!isInSinglePageView)
    }

    /**
     * An IllegalStateException from the default back handling is swallowed, and the press is then
     * ignored.
     */
    private fun callSuperOnBackPressed() {
        try {
            super.onBackPressed()
        } catch (ignored: IllegalStateException) {
        }

    }

    /**
     * Shows the item's progress value and hides the bar at 100 or more. For example, 42 shows the
     * bar at 42, and 100 hides it.
     */
    private fun updateProgressBar() {
        val progressPercent = currentItem!!.progressValue
        progressBar?.let { pb ->
            pb.progress = progressPercent
            pb.visibility = if (progressPercent >= 100) View.GONE else View.VISIBLE
        }
    }

    /**
     * Fullscreen flags are used only on API 19 and later, and only in single-tap zoom mode.
     */
    private fun isFullscreenSupported(): Boolean = isKitKatOrLater() && settings.isSingleTapZoom()

    private fun isKitKatOrLater(): Boolean = Build.VERSION.SDK_INT >= 19

    /**
     * Does nothing without single-tap zoom, so in that mode the toolbar stays up. Otherwise it
     * hides the toolbar and moves focus to the render view, so key events go to the pages.
     */
    private fun hideToolbarAndFocus() {
        if (settings.isSingleTapZoom()) {
            setToolbarVisible(false)
            renderView?.requestFocus(View.FOCUS_DOWN)
        }
    }

    private fun onReadingMapRequest() {

    }

    /**
     * Setup render view and switch to correct view
     */

    private fun setupRenderView() {
        // The PDF controller is handed to both switcher children only on the first call.
        // pageStateRestored then stays true.
        if (!pageStateRestored) {
            (viewSwitcher!!.getChildAt(0) as NewspaperRenderView).setPdfDocumentController(pdfController)
            (viewSwitcher!!.getChildAt(1) as NewspaperRenderView).setPdfDocumentController(pdfController)
        }
        renderView = currentRenderView
        pageStateRestored = true

        val configuration = resources.configuration
        // A double-page view is never kept in portrait. The switcher flips to the other child and
        // renderView is read again.
        if (viewSwitcher != null && renderView is DoublePageNewspaperView && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewSwitcher?.showNext()
            renderView = currentRenderView
        }

        // Every call rebinds the current view: PDF flag, background, reading direction, controller
        // and a new render listener. Without single-tap zoom, the content is also padded below the
        // header.
        renderView?.let { rv ->
            rv.setPdf(pdfController != null)
            rv.updateView()
            rv.setBackgroundColor(currentItem!!.backgroundColor)
            rv.setRightToLeftOrientation(rightToLeft)
            rv.setController(pdfController)
            rv.setReadingMapListener { onReadingMapRequest() }
            rv.listener = createRenderListener()
            if (!settings.isSingleTapZoom()) {
                rv.setPaddingTop(ViewUtils.getHeaderOffset(), ViewUtils.getHeaderHeight())
            }
            rv.visibility = View.VISIBLE
        }
    }

    /**
     * Creates the PDF controller once, when PDF rendering is supported. If the controller is not
     * ready, a dialog offers OK to exit or Cancel to stay. Render setup and layout loading go
     * ahead either way, without waiting for the dialog. Without PDF support, pdfController stays
     * null and the render view gets setPdf(false).
     */
    private fun initPdfDocument() {
        if (pdfController == null && PdfDocument.isPDFSupported()) {
            pdfController = PdfDocumentController(currentItem!!)
            if (!pdfController!!.isReady) {
                AlertDialog.Builder(this)
                        .setMessage(R.string.pdf_not_ready_message)
                        .setPositiveButton(R.string.btn_ok) { dialogInterface, which -> this.onPdfErrorExit(dialogInterface, which) }
                        .setNegativeButton(R.string.btn_cancel) { dialogInterface, which -> this.onPdfErrorCancel(dialogInterface, which) }
                        .show()
            }
        }
        rightToLeft = currentItem!!.isRightToLeft
        setupRenderView()
        loadLayout(false)
    }

    /**
     * Closes the reader and posts a MyLibraryItemEvent for the item on the bus.
     */
    private fun onPdfErrorExit(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.cancel()
        finish()
        RxBus.getInstance().post(MyLibraryItemEvent(currentItem!!))
    }

    private fun onPdfErrorCancel(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.cancel()
    }

    /**
     * Acts only on events for this exact item object (reference equality) while a render view
     * exists. pageNumber selects the action: 8 forces a layout reload, 16 and 128 refresh pages on
     * the UI thread, 4 and 2048 clear the sliders, and any other value is ignored.
     */
    fun handleDownloadEvent(event: PageLoadRequest) {
        if (isFinishing) return

        if (event.publication === currentItem && renderView != null) {
            when (event.pageNumber) {
                8 -> {
                    loadLayout(true)
                    return
                }

                16, 128 -> {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            if (isFinishing || renderView == null) return
                            if (currentItem!!.layout != null) {
                                // A chunk matters only when the current page lies within one page
                                // of its range. For example, chunk 5 to 8 covers current pages 4
                                // through 9. A finished chunk on a visible event redraws the page
                                // with its state; otherwise only the logos are refreshed.
                                if (event.data is DownloadChunk) {
                                    val chunk = event.data as DownloadChunk
                                    if (currentItem!!.currentPage >= chunk.startPage - 1 && currentItem!!.currentPage <= chunk.endPage + 1) {

                                        if (chunk.progress >= 100 && event.visible) {
                                            restorePageState()
                                        } else {
                                            currentNewspaperView.refreshLogos()
                                        }
                                    }
                                } else {
                                    // Without a chunk, code 128 always restores the page. Code 16
                                    // restores it only when a PDF controller exists and reports a
                                    // nearby page as not downloaded.
                                    var restoreState = event.pageNumber == 128
                                    if (!restoreState && pdfController != null) {
                                        // not all pages from area are downloaded
                                        // need to reloading page views
                                        run {
                                            // Checks pages current-1 to current+1, clamped to
                                            // 1..pageCount. For example, current page 1 of 10
                                            // checks pages 1 and 2, and page 10 of 10 checks pages
                                            // 9 and 10.
                                            var i = Math.max(1, currentItem!!.currentPage - 1)
                                            while (i <= Math.min(currentItem!!.currentPage + 1, currentItem!!.pageCount)) {
                                                if (pdfController == null || !pdfController!!.isPageDownloaded(i)) {
                                                    restoreState = true
                                                    break
                                                }
                                                i++
                                            }
                                        }
                                    }
                                    if (restoreState) {
                                        restorePageState()
                                    }
                                    if (event.pageNumber == 128) {
                                        updatePageSlider()
                                    }
                                }
                            }
                        }
                    })
                    return
                }

                4, 2048 -> {
                    runOnUiThread { refreshPageSliders() }
                    return
                }

                else -> return
            }
        }
    }

    /**
     * Clears both sliders only while the activity is open, a render view exists and a full slider
     * is present.
     */
    private fun refreshPageSliders() {
        if (!isFinishing && renderView != null) {
            if (pageSlider != null) {
                pageSlider?.clearSlider()
                compactPageSlider?.clearSlider()
            }
        }
    }

    /**
     * Updates the top toolbar visibility
     *
     * @param visible True - if the toolbar is in visible state
     */
    fun setToolbarVisible(visible: Boolean) {
        setSystemUiVisible(visible)
        topBar?.visibility = if (visible) View.VISIBLE else View.GONE
        if (!settings.isShowHighlightFullScreen()) {
            renderView?.postInvalidate()
        }
        // Any pending hide is cancelled. On tablets, showing the toolbar schedules a new hide in 3
        // s; on phones it stays until something else hides it.
        MainThreadHandler.getMainHandler().removeCallbacks(hideToolbarTask)

        if (DisplayUtils.isTablet() && visible) {
            MainThreadHandler.getMainHandler().postDelayed(hideToolbarTask, 3000)
        }

        // The bottom toolbar is shown only when visible is true and the page slider is not
        // showing.
        toolbar?.setToolbarVisible(visible && !(pageSlider?.canShow() ?: false))
        compactPageSlider?.resetSlider()
    }

    /**
     * Rounds page numbers above 1 down to even: 7 becomes 6, 6 stays 6, 3 becomes 2. Page 1, and
     * any value of 0 or below, passes through unchanged.
     */
    fun getEvenPage(): Int {
        return if (currentPage > 1) currentPage / 2 * 2 else currentPage
    }

    /**
     * Releases resources before the activity starts finishing, so the pending plain hide and the
     * PDF controller are gone even before onDestroy.
     */
    override fun finish() {
        releaseResources()
        super.finish()
    }

    /**
     * Sends results from the ActivityResultRouter interface down the normal path, where the top
     * controller sees them first.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Both router slots return the same router. The !! throws if this is called before onCreate
     * attaches it.
     */
    override fun getFirstRouter(): Router = router!!

    override fun getSecondRouter(): Router = router!!

    /**
     * Every touch cancels the pending plain hide. A touch within 64 dp of the top also turns
     * auto-hide off; for example, at density 3 that means y at or below 192 px.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        MainThreadHandler.getMainHandler().removeCallbacks(hideToolbarTask)
        if (ev.y <= 64 * DisplayUtils.density) {
            toolbarAutoHide = false
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The top controller receives the result before the activity's own handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val controller = topController
        controller?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Order of handling: a controller stack deeper than its root handles back first. Next, an open
     * page slider is closed, with the toolbar hidden in single-tap zoom mode. Only then does the
     * default back run. The finally block refreshes the toolbar layout on every path that leaves
     * the activity open.
     */
    override fun onBackPressed() {
        try {
            if (router!!.getBackstackSize() > 1) {
                if (router!!.handleBack()) {
                    return
                }
            }
            if (pageSlider != null && pageSlider!!.canShow()) {
                if (settings.isSingleTapZoom()) {
                    hideToolbarAndFocus()
                }
                pageSlider?.setSliderVisible(false) ?: return
                return
            }
            callSuperOnBackPressed()
        } finally {
            if (!isFinishing) {
                updateToolbarLayout()
            }
        }
    }

    /**
     * Controllers get the configuration at once. Page mode is reapplied only after the next global
     * layout, when the render view has its new size, and the listener removes itself so it runs
     * once per change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        dispatchConfigurationChange(router!!, newConfig)
        if (renderView != null) {
            val observer = renderView!!.viewTreeObserver
            if (observer != null) {
                val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (renderView != null) {
                            val o = renderView?.viewTreeObserver
                            if (o != null) {
                                o.removeOnGlobalLayoutListener(this)
                            }
                            applyOrientationNow()
                        }
                    }
                }
                observer.addOnGlobalLayoutListener(layoutListener)
            }
        }
    }

    /**
     * The item id comes from saved state only when the intent has no extras; otherwise it comes
     * from the issue_id extra. Unknown ids, and items that are not DocumentLibraryItem, end in
     * showErrorAndFinish.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        if (extras == null && savedInstanceState != null
                && savedInstanceState.getString(CURRENT_ISSUE_ID_KEY) != null) {
            currentItem = myLibrary.findByKeyIgnoreCase(savedInstanceState.getString(CURRENT_ISSUE_ID_KEY)) as? DocumentLibraryItem
        } else if (extras != null && extras.containsKey("issue_id")) {
            currentItem = myLibrary.findByKeyIgnoreCase(extras.getString("issue_id")) as? DocumentLibraryItem
        }

        if (currentItem == null) {
            showErrorAndFinish()
            return
        }

        window.statusBarColor = resources.getColor(R.color.header_background)

        setContentView(R.layout.activity_document_reader)

        // The router lives in the dialog container and is restored from savedInstanceState. An
        // EmptyController root is set when it has none, so the back stack has a base entry.
        router = Conductor.attachRouter(this,
                findViewById<View>(R.id.dialog_viewcontroller_container) as ViewGroup, savedInstanceState)
        if (router == null || !router!!.hasRootController()) {
            router?.setRoot(RouterTransaction.with(EmptyController()))
        }

        // An optional key-code map is loaded from a file path passed in the extras.
        if (extras != null && extras.containsKey("key_codes_file_path")) {
            val path = extras.getString("key_codes_file_path")
            KeyCodeMap.loadKeyMap(File(path!!))
        }

        topBar = findViewById(R.id.top_tool_bar)

        // Opening marks the item read and announces it to listeners.
        currentItem!!.setRead(true)
        RxBus.getInstance().post(PublicationEvent(currentItem!!, PublicationEvent.ViewerEvent.IS_OPENED))

        documentTitle = currentItem!!.title
        // A my_library_text extra replaces the item's title and enables the Up arrow.
        if (extras != null && extras.containsKey("my_library_text")) {
            documentTitle = extras.getString("my_library_text")
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
        }


        currentPage = currentItem!!.currentPage
        trackOpenedIssue()

        toolbar = findViewById(R.id.top_toolbar_layout)
        toolbar?.setItem(currentItem!!)
        toolbar?.setupCloseButton()
        // The page mode button is hidden in this reader.
        val pageModeButton = toolbar?.findViewById<ImageView>(R.id.page_mode_button)
        pageModeButton?.visibility = View.GONE
        pageContainer = findViewById(R.id.pages_container)
        secondaryContainer = findViewById(R.id.secondary_container)
        viewSwitcher = findViewById(R.id.page_view_switcher)
        progressBar = findViewById(R.id.progress_download)
        loadingView = findViewById(R.id.loading_view)
        pageSlider = findViewById<View>(R.id.page_slider) as PageSliderView
        compactPageSlider = findViewById(R.id.page_slider_compact)

        setSupportActionBar(findViewById<Toolbar>(R.id.top_tool_bar))
        setToolbarVisible(true)

        // Runs after every view field is bound, because setupRenderView dereferences viewSwitcher
        // with !!.
        initPdfDocument()
        currentRenderView?.requestFocus(View.FOCUS_DOWN)
        title = documentTitle
        updateToolbarLayout()
        toolbar?.setDoublePageVisibility(resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT)

        val bar = supportActionBar
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(false)
        }
        // Cancels any notification posted under the hash code of this issue id.
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(currentItem!!.issueId.hashCode())
    }

    /**
     * Removes the layout listener if one is set and calls releaseResources again; after finish,
     * that repeat finds nothing left to close. It then detaches the render view and clears
     * FLAG_SECURE.
     */
    public override fun onDestroy() {
        if (globalLayoutListener != null) {
            window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        }
        releaseResources()
        detachRenderView(renderView)
        renderView = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onDestroy()
    }

    /**
     * The top controller gets the key first. The activity handles it only if the controller does
     * not consume it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val controller = topController
        return controller != null && controller.onKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event)
    }

    /**
     * Undoes onResume: drops the bus subscriptions, disposes the thumbnail loader, unregisters the
     * network listener and shows the sliders again, since onResume hides them.
     */
    override fun onPause() {
        resumeSubscriptions.clear()

        if (libraryGroupLoader != null) {
            libraryGroupLoader?.dispose()
            libraryGroupLoader = null
        }
        DataStorageHelper.removeListener(networkListener)
        pageSlider?.showSlider()
        compactPageSlider?.showSlider()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        topController?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        resumeSubscriptions.clear()

        // Background loading starts only for documents that are incomplete and lack the pages
        // flag.
        if (!currentItem!!.isComplete && !currentItem!!.hasPagesFlag()) {
            runOrShowDialog(Runnable { this@DocumentReaderActivity.loadItemInBackground() }, currentItem!!)
        }
        DataStorageHelper.addListener(networkListener)

        resumeSubscriptions.add(RxBus.getInstance().ofType(ToolbarButton::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe { this.onPageViewEvent(it) })
        // Page-load events are not moved to the main thread here. handleDownloadEvent posts its
        // view work with runOnUiThread.
        resumeSubscriptions.add(PageLoadRequest.loadAll().subscribe { this.onDownloadEvent(it) })

        updateProgressBar()

        libraryGroupLoader = MyLibraryController(this)
        libraryGroupLoader?.updateThumbnail(thumbnailCallback.getMyLibraryGroupItem(), thumbnailCallback)
        // An item marked in progress but not downloading gets a favorites notification and a
        // refresh of the download queue.
        if (!currentItem!!.isDownloading && currentItem!!.isInProgress) {
            currentItem!!.notifyFavoritesChanged()
            DownloadManager.refreshQueue()
        }

        pageSlider?.hideSlider()
        compactPageSlider?.hideSlider()
    }

    /**
     * Saves the issue id under CURRENT_ISSUE_ID_KEY. onCreate reads it back only when the relaunch
     * intent carries no extras.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(CURRENT_ISSUE_ID_KEY, currentItem!!.issueId)
    }

    public override fun onStart() {
        super.onStart()
    }

    public override fun onStop() {
        super.onStop()
    }

    /**
     * Mirrors the title into the custom toolbar. onCreate sets it from documentTitle.
     */
    public override fun setTitle(title: CharSequence) {
        super.setTitle(title)
        toolbar?.setTitle(title.toString())
    }

    override fun shouldLockOrientation(): Boolean = false

    override fun isIdleTimeoutEnabled(): Boolean = true

    /**
     * Receives render view callbacks. setupRenderView attaches a new instance each time it runs.
     */
    private inner class ReaderRenderListener : BaseRenderView.RenderListener {

        /**
         * Any exception from parsing the URL or starting the activity, such as no app handling the
         * action, is printed and ignored.
         */
        private fun startIntentSafely(action: String, url: String) {
            try {
                val intent = Intent(action, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun onScroll(offset: Float) {
        }

        /**
         * A tap toggles the toolbar. With the action bar showing, it hides. Otherwise the articles
         * on the displayed pages flash, unless highlights are shown fullscreen, and the toolbar is
         * shown.
         */
        override fun onPageClick(page: Page) {
            val actionBar = supportActionBar
            if (actionBar != null && actionBar.isShowing) {
                hideToolbarAndFocus()
            } else {
                if (!settings.isShowHighlightFullScreen() && renderView != null) {
                    val displayBox = renderView?.displayBox
                    displayBox?.flashArticles()
                }
                showToolbar()
            }
        }

        override fun onPageChangeRequested() {}

        /**
         * mailto: links open a send intent and tel: links open the dialer. Anything else goes to
         * the theme holder's openUrl. Items that are not Link are only logged.
         */
        override fun onItemClick(link: Any) {
            if (link is Link) {
                if (link.url.startsWith("mailto:")) {
                    startIntentSafely(Intent.ACTION_SENDTO, link.url)
                } else if (link.url.startsWith("tel:")) {
                    startIntentSafely(Intent.ACTION_DIAL, link.url)
                } else {
                    AppContainer.peekInstance().themeHolder.openUrl(this@DocumentReaderActivity, link.url)
                }
            } else {
                Logger.warn("DocumentReaderActivity",
                        "highlights of " + link.javaClass.toString() + " type are not supported"
                )
            }
        }

        /**
         * Cancels both pending hides and makes the system UI visible again. No article is opened
         * here.
         */
        override fun onArticleClick(link: Article) {
            MainThreadHandler.getMainHandler().removeCallbacks(autoHideToolbarTask)
            MainThreadHandler.getMainHandler().removeCallbacks(hideToolbarTask)
            setSystemUiVisible(true)
        }

        override fun onTap(article: Article?, point: PointF, region: Int) {
        }

        /**
         * Records the new page and refreshes the page-mode icon. With a PDF controller there are
         * three cases. If openDocumentForPage returns null for the page, the toolbar stays shown
         * with no hide pending. If the page did not change, or on a tablet, the toolbar hides in 3
         * s. On a phone after a real page turn, it hides at once.
         */
        override fun onPageChanged(page: Page) {
            val changed = currentPage != page.number
            currentPage = page.number
            page.commitNumber()
            onReadingMapRequest()
            updatePageModeIcon()

            if (pdfController != null) {
                if (pdfController!!.openDocumentForPage(currentPage, false) == null) {
                    showToolbar()
                    MainThreadHandler.getMainHandler().removeCallbacks(hideToolbarTask)
                } else if (!changed || DisplayUtils.isTablet()) {
                    MainThreadHandler.getMainHandler().postDelayed(hideToolbarTask, 3000)
                } else {
                    hideToolbarAndFocus()
                }
            }
        }

        override fun onSlotBoundaryReached(pageDisplay: HighlightOverlay, isSinglePageMode: Boolean,
                                          hasRectangular: Boolean, hasLeftEdge: Boolean, hasRightEdge: Boolean) {
        }
    }

    companion object {

        /**
         * Bundle key for the issue id in saved instance state.
         */
        private const val CURRENT_ISSUE_ID_KEY = "current_issue_id"
    }

}
