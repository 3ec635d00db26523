/*
 * Shows a dialog with switches for news digest and promotional notifications and a close button.
 * Each toggle updates its local flag, then sends both flags to AccountApi. On success it posts
 * ServiceUpdated and tracks the toggle; on failure it flips the flag and switch back and shows a
 * toast. onPointSelected reports the dialog size to its host, and both the close button and back
 * finish the dialog and notify closeListener.
 */
package com.evsanor.pressreader.android.newsdigest

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.PointCallback
import com.evsanor.pressreader.android.resids.AuthIcons
import com.evsanor.pressreader.android.auth.AuthIds
import com.evsanor.pressreader.android.resids.AuthStrings
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.events.ServiceUpdated
import com.evsanor.pressreader.android.core.net.AccountApi
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.view.ItemLayoutBuilder

import io.reactivex.android.schedulers.AndroidSchedulers

class NewsDigestDialog(initialState: Bundle?) : BaseController(initialState), PointCallback, CompoundButton.OnCheckedChangeListener {

    /**
     * Read once at construction; trackSetting needs it to be non-null.
     */
    var service: Service? = AppContainer.peekInstance().account.currentService

    var closeListener: CloseListener? = null

    /**
     * Both flags start false and are sent together on every toggle, so each request carries the
     * last choice for both switches.
     */
    var newsDigestEnabled: Boolean = false

    var promoEnabled: Boolean = false

    /**
     * A switch with any other id still sends the request, tracked as "unknown".
     */
    override fun onCheckedChanged(switch: CompoundButton, isChecked: Boolean) {
        val event = when (switch.id) {
            AuthIds.news_digest_switch -> {
                newsDigestEnabled = isChecked
                "newsdigest"
            }

            AuthIds.promotions_switch -> {

                promoEnabled = isChecked
                "promo"
            }

            else -> "unknown"
        }

        // The reply is observed on the main thread because the success path posts to the bus and
        // the failure path touches views.
        var disposable = AccountApi.updateNotificationFlags(service, promoEnabled, newsDigestEnabled)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ trackSetting(event, isChecked) }, { onSettingError(switch, it) })

        disposables.add(disposable)
    }

    private fun trackSetting(analyticsName: String, enabled: Boolean) {
        // Throws when there was no current service at construction.
        RxBus.getInstance().post(ServiceUpdated(service!!))
        AppContainer.peekInstance().permissionsAdapter.trackToggle(analyticsName, enabled)
    }

    /**
     * The content is built in code and stretched to fill the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val context = container.context
        return createContentView(context).also {
            it.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * Does nothing before the view exists, leaving outSize unchanged. Example: min height 400px
     * capped by a 300px display limit gives 300; a view 250px high then needs 300, so y is dp(150)
     * plus 300.
     */
    override fun onPointSelected(screenId: Int, outSize: Point) {
        val view = view
        if (view != null) {
            val desiredMinEditPointHeight = view.resources.getDimensionPixelOffset(DimenIds.dialog_min_height)
            val minEditPointHeight = desiredMinEditPointHeight.coerceAtMost(DisplayUtils.maxHeight(view.context))
            val designedHeight = view.getHeight()
            val requiredHeight = designedHeight.coerceAtLeast(minEditPointHeight)
            outSize.x = view.resources.getDimensionPixelOffset(DimenIds.dialog_width)
            outSize.y = DisplayUtils.dp(150) + requiredHeight
        }
    }

    /**
     * Stacks an icon, title, message, the two switches and a close button. The dialog listens to
     * both switches, and the promotions text is formatted with the app name.
     */
    private fun createContentView(context: Context): View {
        val res = context.resources
        return initViews(
            ItemLayoutBuilder(context)
            .addImage(AuthIcons.ic_notifications, 0, DisplayUtils.dp(20))
            .addBoldText(AuthStrings.notifications_title, 0, DisplayUtils.dp(10))
            .addText(
                AuthStrings.notifications_message, 0, DisplayUtils.dp(30),
                leftMargin = DisplayUtils.dp(35), rightMargin = DisplayUtils.dp(35)
            )
            .addSwitch(
                res.getString(AuthStrings.news_digest),
                res.getString(AuthStrings.news_digest_description),
                0, DisplayUtils.dp(12), this, id = AuthIds.news_digest_switch
            )
            .addSwitch(
                res.getString(AuthStrings.offers_and_promotions),
                String.format(
                    res.getString(AuthStrings.offers_and_promotions_description),
                    res.getString(AuthStrings.app_name)
                ),
                0, DisplayUtils.dp(30), this, id = AuthIds.promotions_switch
            )
            .addButton(
                AuthStrings.close, 0, DisplayUtils.dp(2), { notifyClosed() }, id = AuthIds.close_button
            )
            .container.apply {
                gravity = Gravity.CENTER_VERTICAL
                background = ContextCompat.getDrawable(context, AuthIcons.dialog_background)
            })
    }

    /**
     * Returns the built layout unchanged as the root view.
     */
    private fun initViews(construct: LinearLayout): View {
        return construct
    }

    /**
     * Finishes the controller first, then calls the optional listener.
     */
    private fun notifyClosed() {
        finishCancelled()
        closeListener?.onClose()
    }

    /**
     * Example: the user turns the digest on, so newsDigestEnabled becomes true; the request fails,
     * so the flag becomes false and the switch shows unchecked. An unknown id leaves the switch
     * unchecked.
     */
    private fun onSettingError(button: CompoundButton, throwable: Throwable) {
        button.setOnCheckedChangeListener(null)
        // Roll the stored flag back and show it on the switch without re-triggering the listener
        val switchState = when (button.id) {
            AuthIds.news_digest_switch -> (!newsDigestEnabled).also { newsDigestEnabled = it }
            AuthIds.promotions_switch -> (!promoEnabled).also { promoEnabled = it }
            else -> false
        }
        button.isChecked = switchState
        button.setOnCheckedChangeListener(this)
        throwable.printStackTrace()
        Toast.makeText(activity, AppContainer.peekInstance().appContext.getString(StringIds.error_update_settings), Toast.LENGTH_LONG).show()
    }

    /**
     * Consumes back by closing the same way as the close button.
     */
    override fun handleBack(): Boolean {
        notifyClosed()
        return true
    }

    /**
     * Told after the dialog is finished, whether it closed by button or by back.
     */
    interface CloseListener {
        fun onClose()
    }
}
