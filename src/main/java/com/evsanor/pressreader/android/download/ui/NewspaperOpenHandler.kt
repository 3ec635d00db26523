/*
 * Decides what bindView does for one publication. An item already downloaded or downloading opens
 * at once, and a missing network connection only shows an error dialog. Otherwise an auto-delivery
 * prompt may appear before opening. The prompt's buttons run checkAccess, which passes the choice
 * to AutoDeliveryManager and resumes through DownloadCallback, whose success or cancel path calls
 * openIssue. openIssue then shows the issue info screen, opens a document in the reader, or starts
 * the issue through the theme holder.
 */
package com.evsanor.pressreader.android.download.ui

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.core.NetworkMonitor
import com.evsanor.pressreader.android.core.PublicationConfig
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.autodelivery.AutoDeliveryManager
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.mylibrary.IssueOpenRequest
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelper
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.publications.model.Document
import com.evsanor.pressreader.android.resources.StringRes
import com.evsanor.pressreader.android.resources.StyleRes
import io.reactivex.disposables.CompositeDisposable

/**
 * openInLibrary sends interactive opens to the info screen, promptSupplements enables the
 * auto-delivery dialog, and useServiceName controls whether the service name is passed when
 * opening.
 */
open class NewspaperOpenHandler(
        newspaper: PublicationConfig,
        subscription: CompositeDisposable,
        baseUrl: String,
        thumbnailWidth: Int,
        thumbnailHeight: Int,
        private val openInLibrary: Boolean,
        private val promptSupplements: Boolean,
        private val useServiceName: Boolean,
        mode: NewspaperFilter.Mode
) : NewspaperItemPresenter(newspaper, subscription, baseUrl,
        thumbnailWidth, thumbnailHeight, mode) {

    /**
     * True only when the library holds an item for this cid and issue date and that item reports
     * isDownloaded or isDownloading. When true, bindView skips the network and auto-delivery checks
     * and opens at once.
     */
    private val isDownloaded: Boolean
        get() {
            val item: MyLibraryItem? = AppContainer.peekInstance().library.findByCidAndDate(newspaper.cid, newspaper.issueDate)
            return item != null && (item.isDownloaded || item.isDownloading)
        }

    private fun showNewspaperInfo(context: Context?) {
        // Returns silently when no activity is found for the context; the found activity must be a
        // BaseActivity or the cast throws.
        val router = ScreenNavigator.findActivity(context) ?: return
        // Requests an offline, interactive open for this cid and issue date.
        OpenNewspaperHelper.openWithRequest(router as BaseActivity, IssueOpenRequest.Builder(NewspaperInfo.of(this.newspaper.cid, this.newspaper.issueDate))
                .setOffline(true)
                .setInteractive(true)
        )
    }

    private fun startDownloadWithService(context: Context?) {
        // Returns silently when no router is found.
        val router = ScreenNavigator.findRouter(context) ?: return
        // A null service name is passed when useServiceName is false.
        val serviceName = if (useServiceName) newspaper.serviceName else null
        AppContainer.peekInstance().themeHolder.openIssue(router, newspaper.cid, serviceName, newspaper.issueDate)
    }

    /**
     * The first matching branch wins; past the first one, newspaper must be a Publication or the
     * cast throws, even when the call would end in startDownloadWithService.
     */
    fun openIssue(context: Context, isInteractive: Boolean) {
        when {
            openInLibrary && isInteractive -> showNewspaperInfo(context)
            (newspaper as Publication).type === Publication.PublicationType.Document -> {
                val publication = newspaper as Publication
                var doc = publication.document
                // Without an attached document, a minimal one is built from cid, title and
                // direction; title must be non-null here or the !! throws.
                if (doc == null) {
                    doc = Document(
                            newspaper.cid,
                            newspaper.title!!,
                            null,
                            publication.direction,
                            null,
                            null,
                            null
                    )
                }
                // context must be a BaseActivity for this cast to succeed.
                OpenNewspaperHelper.openDocumentInReader(context as BaseActivity, doc)
            }
            else -> startDownloadWithService(context)
        }
    }

    override fun bindView(context: Context, rooView: View, interactive: Boolean) {
        // Every dialog built from here, including checkAccess error dialogs, uses this themed
        // wrapper.
        val dialogContext: Context = ContextThemeWrapper(context, StyleRes.alert_dialog_theme)

        when {
            // A local item that is downloaded or still downloading opens directly, skipping the
            // network check and any prompt.
            isDownloaded -> openIssue(context, interactive)
            else -> when {
                // When offline with no local copy, only the no-connection dialog is shown and
                // nothing opens.
                NetworkMonitor.isNetworkConnected() -> {
                    val currentService: Service? = AppContainer.peekInstance().account.currentService

                    // The prompt appears only when promptSupplements is set, a service is present
                    // and needsServiceConfirmation agrees; otherwise the issue opens directly.
                    when {
                        (promptSupplements && currentService != null && needsServiceConfirmation(
                                currentService
                        )) -> {

                            val hasSupplements = newspaper.hasSupplements()
                            // Re-reads the current service to choose the neutral button: the
                            // dismiss-for-good button when a service is present, a plain skip
                            // otherwise.
                            val logged = AppContainer.peekInstance().account.currentService != null
                            val builder = AlertDialog.Builder(dialogContext)
                                    .setTitle(StringRes.auto_delivery_title)
                                    .setMessage(StringRes.auto_delivery_message)
                            // Non-null because the branch condition required it; held in a val for
                            // use inside the button lambdas.
                            val service = currentService!!

                            when {
                                // With supplements, two buttons differ only in the withSupplements
                                // flag passed to checkAccess; without them, a single confirm
                                // button passes false.
                                hasSupplements -> {
                                    builder.setNegativeButton(StringRes.with_supplements) { d, _ ->
                                        d.dismiss()
                                        checkAccess(dialogContext, service, true,
                                                { openIssue(context, interactive) })
                                    }
                                    builder.setPositiveButton(StringRes.without_supplements) { d, _ ->
                                        d.dismiss()
                                        checkAccess(dialogContext, service, false,
                                                { openIssue(context, interactive) })
                                    }
                                }
                                else -> {
                                    builder.setPositiveButton(StringRes.auto_delivery_confirm) { d, _ ->
                                        d.dismiss()
                                        checkAccess(dialogContext, service, false,
                                                { openIssue(context, interactive) })
                                    }
                                }
                            }

                            when {
                                logged -> {
                                    builder.setNeutralButton(StringRes.auto_delivery_dismiss) { d, _ ->
                                        d.dismiss()
                                        // Records the opt-out through userProvider, then opens
                                        // without calling checkAccess.
                                        AppContainer.peekInstance().userProvider.setAutodownloadPromptDontShow()
                                        openIssue(context, interactive)
                                    }
                                }
                                else -> {
                                    // Opens without touching auto-delivery and without recording
                                    // any opt-out.
                                    builder.setNeutralButton(StringRes.auto_delivery_skip) { d, _ ->
                                        d.dismiss()
                                        openIssue(context, interactive)
                                    }
                                }
                            }

                            // show returns at once; the issue opens only from a button handler, so
                            // closing the dialog another way opens nothing.
                            builder.show()
                        }
                        else -> {
                            openIssue(context, interactive)
                        }
                    }
                }
                else -> {
                    // The dismiss button only closes the dialog.
                    AlertDialog.Builder(dialogContext)
                            .setTitle(StringRes.no_connection_title)
                            .setMessage(StringRes.no_connection_message)
                            .setPositiveButton(StringRes.no_connection_dismiss) { d, _ ->
                                d.dismiss()
                            }
                            .show()
                }
            }
        }
    }

    /**
     * Prompts only when no auto-delivery subscription exists for this cid under the service and
     * the user provider still allows the prompt.
     */
    private fun needsServiceConfirmation(service: Service): Boolean {
        return (AutoDeliveryManager.findSubscription(newspaper.cid, service) == null
                && AppContainer.peekInstance().userProvider.shouldShowAutodownloadPrompt())
    }

    private fun checkAccess(
            context: Context,
            service: Service,
            withSupplements: Boolean,
            fResult: () -> Unit
    ) {
        // The result arrives through DownloadCallback, which runs fResult on success or when the
        // user cancels after an error.
        AutoDeliveryManager.deleteAndRefresh(
                newspaper.cid,
                false,
                true,
                withSupplements,
                service,
                DownloadCallback(fResult, context, this, service, withSupplements)
        )
    }

    /**
     * Holds every argument needed to repeat the same checkAccess call, so the error dialog can
     * retry with identical settings.
     */
    class DownloadCallback(
            private val completion: () -> Unit,
            private val context: Context,
            private val handler: NewspaperOpenHandler,
            private val service: Service,
            private val withSupplements: Boolean
    ) : AutoDeliveryManager.ResultCallback {

        /**
         * Shows the error text; retry repeats checkAccess and can loop for as long as the user
         * keeps choosing it, while cancel still runs completion, so the issue opens despite the
         * failure.
         */
        override fun onError(error: String?) {
            AlertDialog.Builder(context)
                    .setTitle(StringRes.error)
                    .setMessage(error)
                    .setPositiveButton(StringRes.back) { d, _ ->
                        d.dismiss()
                        handler.checkAccess(context, service, withSupplements, completion)
                    }
                    .setNegativeButton(StringRes.cancel) { d, _ ->
                        d.dismiss()
                        completion()
                    }
                    .show()
        }

        /**
         * Runs completion, which in bindView is openIssue with the original context and
         * interactive flag.
         */
        override fun onSuccess() {
            completion()
        }
    }
}
