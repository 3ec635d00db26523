/*
 * Runs a 3-D Secure confirmation page in a WebView and reports the outcome as a Confirm3DSResult
 * on RxBus. onCreateView injects dependencies, inflates the layout and starts a
 * Confirm3DSViewModel with the controller's arguments, whose result LiveData then drives
 * onResultChanged. A success posts its Boolean data, a failure shows a dialog, and a missing URL
 * posts false at once. The resultPosted flag ties postResult to onDestroy, so a controller
 * destroyed without a result still posts false.
 */
package com.evsanor.pressreader.android.payment.threeds.view

import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.PointCallback
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.events.Confirm3DSResult
import com.evsanor.pressreader.android.di.ServiceHolder
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.threeds.viewmodel.Confirm3DSViewModel
import javax.inject.Inject

class ThreeDsController(args: Bundle) : BaseController(args), PointCallback {

    private lateinit var viewModel: Confirm3DSViewModel

    @Inject
    lateinit var viewModelProvider: ViewModelProvider.Factory

    /**
     * Set by postResult; onDestroy checks it so the fallback false is posted only when nothing
     * went out before.
     */
    private var resultPosted = false

    /**
     * Held only between onCreateView and onDestroyView, hence nullable and used through safe
     * calls.
     */
    private var webView: WebView? = null

    private fun postResult(success: Boolean) {
        resultPosted = true
        // The controller closes through finishCancelled even when the result is a success, before
        // the result goes out: a screen below that closes on it must not pop itself within this pop.
        finishCancelled()
        RxBus.getInstance().post(Confirm3DSResult(success))
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(viewModelStore, viewModelProvider).get(Confirm3DSViewModel::class.java)
        viewModel.start(args)
        observeViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // Fills viewModelProvider, which initViewModel reads; when no service is held, nothing is
        // injected.
        ServiceHolder.instance.service?.inject(this)

        val rootView = inflater.inflate(ResIdsMain.threeDsLayout, container, false)

        webView = rootView.findViewById(ViewIds.webView)

        // Runs after webView is found, because observeViewModel loads the URL into it.
        initViewModel()

        return rootView
    }

    private fun observeViewModel() {
        viewModel.result.observe(lifecycleWrapper) { onResultChanged(this, it) }

        val url = viewModel.confirm3dsUrl
        // JavaScript and automatic image loading are enabled before the page loads; a null or
        // empty URL skips the WebView and closes with false.
        if (!url.isNullOrEmpty()) {
            webView?.webViewClient = ThreeDsWebViewClient()
            webView?.settings?.loadsImagesAutomatically = true
            webView?.settings?.javaScriptEnabled = true
            webView?.loadUrl(url)
        } else {
            postResult(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Fallback so that a listener waiting on Confirm3DSResult gets false when the controller
        // is destroyed without posting.
        if (!resultPosted) {
            RxBus.getInstance().post(Confirm3DSResult(false))
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        // Drops the WebView with its view, so the controller, which can outlive the view, does not
        // keep it.
        webView = null
    }

    override fun onPointSelected(availableHeight: Int, outSize: Point) {
        // The page takes the full screen size; availableHeight is not used.
        val screen = DisplayUtils.getScreenSize(activity)
        outSize.x = screen.x
        outSize.y = screen.y
    }

    private fun showCancelDialog() {
        activity?.let {
            AlertDialog.Builder(it)
                    .setTitle(StringIds.cancelPaymentTitle)
                    .setMessage(StringIds.cancelPaymentMessage)
                    .setPositiveButton(StringIds.yesButton) { dialog, i -> onCancelConfirmed(this, dialog, i) }
                    .setNegativeButton(StringIds.noButton) { dialog, i -> onKeepWaiting(this, dialog, i) }
                    .show()
        }
    }

    class ThreeDsWebViewClient : WebViewClient() {
        /**
         * Loads each navigation in this same WebView and returns true, so the system does not hand
         * the link elsewhere.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: WebResourceRequest?): Boolean {
            view?.loadUrl(url?.url?.toString() ?: "")
            return true
        }
    }

    companion object {
        @JvmStatic
        private fun onKeepWaiting(controller: ThreeDsController, dialog: DialogInterface, i: Int) {
            dialog.cancel()
            controller.postResult(false)
        }

        @JvmStatic
        private fun onCancelConfirmed(controller: ThreeDsController, dialog: DialogInterface, i: Int) {
            dialog.cancel()
            controller.viewModel.retry()
        }

        @JvmStatic
        private fun onResultChanged(controller: ThreeDsController, result: Resource<*>?) {
            // Success data is cast to Boolean and posted as is; a failure opens the cancel dialog,
            // and any other resource state is ignored.
            if (result is Resource.Success<*>) {
                val successResponse = result.data
                controller.postResult(successResponse as Boolean)

            } else if (result is Resource.Failure<*>) {
                controller.showCancelDialog()
            }
        }

    }
}
