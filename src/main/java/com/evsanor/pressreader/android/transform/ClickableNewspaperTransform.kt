/*
 * Cover transform whose bind action can open the issue in the reader. When useReader is set,
 * bindView opens the issue on the publication's issue date through the theme holder, passing the
 * cid, the name of the service preferred by viewModel and openIssueFromStart. Otherwise it uses
 * the superclass behaviour.
 */
package com.evsanor.pressreader.android.transform

import android.content.Context
import android.view.View

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.search.viewmodel.PublicationDetailsViewModel

/**
 * The parent always receives false for openFromStart and the All mode.
 */
class ClickableNewspaperTransform(
    private val useReader: Boolean,
    private val viewModel: PublicationDetailsViewModel,
    private val newspaperFull: Publication,
    subscription: io.reactivex.disposables.CompositeDisposable,
    baseUrl: String,
    w: Int,
    h: Int,
    noResize: Boolean = false,
    withOverflow: Boolean = false,
    private val openIssueFromStart: Boolean = false
)
    : RoundedBitmapTransform(newspaperFull, subscription, baseUrl, w, h, noResize, withOverflow, false, NewspaperFilter.Mode.All) {

    /**
     * In the reader branch the openFromStart argument is ignored; openIssueFromStart decides
     * instead.
     */
    override fun bindView(context: Context, view: View, openFromStart: Boolean) {
        if (useReader) {
            val router = ScreenNavigator.findRouter(context)
            AppContainer.peekInstance().themeHolder.openIssueOnDateWithSubscribe(router, newspaperFull.cid,
                viewModel.preferredService?.name, newspaperFull.issueDate, openIssueFromStart)
        } else {
            super.bindView(context, view, openFromStart)
        }
    }
}
