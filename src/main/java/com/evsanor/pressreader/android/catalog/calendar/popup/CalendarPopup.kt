/*
 * Shows a CalendarView in a popup window and fills it from an IssuesPager. bind subscribes to the
 * pager's issues on the main thread and installs a selection listener. render pushes successful
 * issue lists into the view. A picked date dismisses the popup, stores the date on the pager, then
 * calls the callback or opens the issue through the router. Dismissing clears the issue
 * subscription, so bind must run again before the popup gets new data.
 */
package com.evsanor.pressreader.android.catalog.calendar.popup

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import com.bluelinelabs.conductor.Router
import com.evsanor.pressreader.android.calendar.model.IssuesPager
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.view.CalendarView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.Date

class CalendarPopup(
    context: Context,
    private val router: Router?,
    private val onDateSelected: ((Date) -> Unit)?
) :
    PopupWindow(context) {

    private val subscriptions = CompositeDisposable()

    private val calendarView = CalendarView(context, null)

    init {
        contentView = calendarView
        // Tablets get a fixed 400dp width; other devices size the popup to the calendar's content.
        width = when {
            DisplayUtils.isTablet() -> DisplayUtils.dpToPx(400)
            else -> ViewGroup.LayoutParams.WRAP_CONTENT
        }
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun bind(model: IssuesPager) {
        subscriptions.add(model.issuesSubject.observeOn(AndroidSchedulers.mainThread()).subscribe {
            render(model, it)
        })

        calendarView.listener = (object : CalendarView.SelectionListener {
            override fun isCollapsible(): Boolean {
                // The calendar may collapse only when the pager already holds a non-empty issue
                // list.
                return model.isDateAvailable()
            }

            override fun onDateSelected(date: Date) {
                dismiss()
                model.selectedDate = date

                when {
                    // The callback wins over the router; if both are null, the popup only closes
                    // and stores the date.
                    onDateSelected != null -> onDateSelected.invoke(date)
                    router != null -> AppContainer.peekInstance().themeHolder.openIssue(
                        router,
                        model.catalogId,
                        date
                    )
                }
            }
        })
    }

    private fun render(model: IssuesPager, resource: Resource<List<IssueDateInfo>>) {
        when (resource) {
            is Resource.Success -> {
                // The pager's stored date is passed in so an earlier choice stays marked after
                // each new result.
                calendarView.setData(
                    model.selectedDate,
                    resource.data,
                    "",
                    false
                )
                calendarView.resetToDefault()
            }
            is Resource.Empty -> {
                model.isDateAvailable()
            }
            else -> {}
        }
    }

    override fun dismiss() {
        super.dismiss()
        // clear, not dispose, so the same CompositeDisposable accepts the subscription from a
        // later bind.
        subscriptions.clear()
    }

    override fun showAsDropDown(anchor: View) {
        // On phones the anchor only supplies the window token and the popup is centred; tablets
        // place its top-left at the anchor's screen position.
        if (!DisplayUtils.isTablet()) {
            showAtLocation(anchor, Gravity.CENTER, 0, 0)
        } else {
            val location = IntArray(2)
            anchor.getLocationOnScreen(location)
            showAtLocation(anchor, Gravity.TOP or Gravity.START, location[0], location[1])
        }
    }
}
