/*
 * Date picker that lists issue dates in a grid and reports a tapped date to a SelectionListener.
 * With the showSelectedDate attribute it inflates a header showing the chosen date. Tapping that
 * header opens the grid in a popup, but only when there is more than one issue; without the
 * attribute the grid is added inline. The grid lives in CalendarLayout, whose ViewSwitcher holds
 * the tables that populateTable fills for the DAY, MONTH or YEAR view. CalendarState keeps the
 * displayed year and month, the issues grouped by year and month, and the year groups the arrows
 * move through. setData only updates state; the grid is rebuilt by resetToDefault, which showPopup
 * posts after showing the popup.
 */
package com.evsanor.pressreader.android.view

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.Locale

/**
 * Hosts either the inflated header (showSelectedDate true) or the inline CalendarLayout; the
 * header view fields stay null in the inline case.
 */
class CalendarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Shared navigation and issue data; every table rebuild reads it, and populateTable writes its
     * viewType.
     */
    private val state = CalendarState()
    /**
     * Read once from the showSelectedDate styleable attribute (default false); decides whether the
     * header is inflated and whether selections update its text.
     */
    private val showSelectedDate: Boolean
    private val monthYearFormat: SimpleDateFormat
    private val monthFormat: SimpleDateFormat
    private val fullDateFormat: SimpleDateFormat
    /**
     * Format for the header date text; starts as fullDateFormat, and setFullDate can swap it to
     * month and year.
     */
    private var dateFormat: SimpleDateFormat
    /**
     * Created by createLayout, either in init for inline mode or lazily by showPopup; while null,
     * populateTable and resetToDefault do nothing to the grid.
     */
    private var calendarLayout: CalendarLayout? = null
    /**
     * Last popup shown; selectDate dismisses it after a tap.
     */
    private var datePopup: PopupWindow? = null
    var listener: SelectionListener? = null
    /**
     * Cell tapped last, so the next tap can restyle it; cleared by resetToDefault.
     */
    private var selectedView: TextView? = null

    private var headerView: View? = null
    private var dateTextView: TextView? = null
    private var subtitleView: TextView? = null
    private var headerLayout: RelativeLayout? = null
    private var iconView: ImageView? = null
    private var calendarIcon: ImageView? = null

    /**
     * Moves the displayed period one step and animates to the rebuilt table. A positive direction
     * steps to earlier periods (the prev button passes 1), a negative one to later periods (the
     * next button passes -1), and zero only redraws. The guards return from the whole method, so
     * nothing is rebuilt or animated when the step is not allowed.
     */
    private fun switchViewType(viewType: ViewType, direction: Int) {
        restoreHeader()
        calendarLayout?.run {
            val context = this@CalendarView.context

            when {
                direction == 0 -> {
                }

                direction > 0 -> {
                    if (!state.canStepBackward(viewType)) return

                    state.stepBackward(viewType)
                    switcher.setInAnimation(context, R.anim.view_appear_right)
                    switcher.setOutAnimation(context, R.anim.view_disappear_left)
                }

                else -> {
                    if (!state.canStepForward(viewType)) return

                    state.stepForward(viewType)
                    switcher.setInAnimation(context, R.anim.view_appear_left)
                    switcher.setOutAnimation(context, R.anim.view_disappear_right)
                }
            }

            // Fills the hidden child of the switcher so that showNext brings it in with the
            // animations set above.
            val table = switcher.nextView as TableLayout
            populateTable(table, viewType)
            switcher.showNext()
        }
    }

    init {
        contentDescription = resources.getString(R.string.pickDate)

        // The TypedArray is recycled in finally, so it is released even if reading the attribute
        // throws.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CalendarView)

        showSelectedDate = try {
            typedArray.getBoolean(R.styleable.CalendarView_showSelectedDate, false)
        } finally {
            typedArray.recycle()
        }

        monthYearFormat = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        monthFormat = SimpleDateFormat("MMM", Locale.getDefault())
        fullDateFormat = SimpleDateFormat(context.getString(R.string.dateCalFormat2), Locale.getDefault())
        dateFormat = fullDateFormat

        // In header mode the grid is built on demand by showPopup; in inline mode it is added at
        // once, drawn from the still-empty state.
        if (showSelectedDate) {
            LayoutInflater.from(context)
                    .inflate(R.layout.cr_calendar_view, this, true)

            headerView = findViewById(R.id.top_calendar)
            dateTextView = findViewById(R.id.title)
            subtitleView = findViewById(R.id.subtitle)
            headerLayout = findViewById(R.id.r1)
            iconView = findViewById(R.id.cal_icon)
            calendarIcon = findViewById(R.id.ic_arrow_back)
        } else {
            addView(createLayout())
        }
    }

    /**
     * Handles a tap on an enabled day cell: it restores the old cell's style, marks the new one,
     * updates the header, closes the popup and reports the date. state.selectedDate is not changed
     * here, so a later rebuild keeps marking the date given to setData until the caller passes a
     * new one.
     */
    private fun selectDate(btn: TextView) {
        selectedView?.let {
            with(it) {
                isSelected = false
                // Only enabled day cells get this listener, and createDayView sets their tag to
                // the cell's Date first, so the cast holds for cells reached through here.
                val date = it.tag as Date

                // When it loses selection, today's cell gets the DateSelected appearance and other
                // days get the plain enabled appearance.
                if (DateUtils.isToday(date.time)) {
                    TextViewCompat.setTextAppearance(it, R.style.CalendarDatePicker_DateSelected)
                } else {
                    TextViewCompat.setTextAppearance(it, R.style.CalendarDatePicker_DateEnabled)
                }
            }
        }

        selectedView = btn
        with(btn) {
            isSelected = true
            TextViewCompat.setTextAppearance(this, R.style.CalendarDatePicker_DateEnabled)
        }

        if (showSelectedDate) {
            dateTextView?.run { text = dateFormat.format(btn.tag as Date) }
        }

        datePopup?.run { if (isShowing) dismiss() }

        // Reported last, after the popup is gone, with the midnight Date stored in the tag.
        listener?.onDateSelected(btn.tag as Date)
    }

    /**
     * Builds a square cell for the month and year grids, sized to fit four per row: the root width
     * less 32dp, divided by 4. For example, a 1000px root with 32dp equal to 64px gives 234px
     * cells. With isEnabledDate false the cell cannot be clicked.
     */
    private fun createCell(text: String, isSelectedDate: Boolean, isEnabledDate: Boolean, listener: View.OnClickListener) = TextView(context).apply {
        setBackgroundResource(R.drawable.cal_cell_sel)
        isSelected = isSelectedDate
        isEnabled = isEnabledDate
        gravity = Gravity.CENTER
        val w = ((calendarLayout?.rootContainer?.width ?: 0) - DisplayUtils.dpToPx(32)) / 4
        setWidth(w)
        setHeight(w)
        TextViewCompat.setTextAppearance(this, R.style.CalendarDatePicker_DateDisabled)
        setText(text)
        setOnClickListener(listener)
    }

    /**
     * Builds one day cell for the week grid, sized to fit seven per row: the layout width less
     * 16dp, divided by 7, so 736px less 32px gives 100px. A cell stays disabled and untagged
     * unless it lies in the displayed month and an issue's date equals the cell's millisecond time
     * exactly. Issue dates must therefore fall on local midnight to match.
     */
    private fun createDayView(calendar: Calendar, listener: View.OnClickListener) = TextView(context).apply {
        val issues = state.issuesForMonth

        setBackgroundResource(R.drawable.cal_sel)
        gravity = Gravity.CENTER

        // Not null here, because populateTable calls this only inside calendarLayout?.let.
        calendarLayout!!.let {
            val w = (it.width - DisplayUtils.dpToPx(16)) / 7
            setWidth(w)
            setHeight(w)
        }

        isSelected = false
        visibility = View.VISIBLE

        text = String.format("%d", calendar.get(Calendar.DAY_OF_MONTH))

        TextViewCompat.setTextAppearance(this, R.style.CalendarDatePicker_DateDisabled)
        isEnabled = false

        // Days from neighbouring months that fill the first and last rows fail the month check, so
        // they keep the disabled look and get no listener.
        if (calendar.get(Calendar.MONTH) == state.displayedMonth && !issues.isNullOrEmpty()) {
            val dayTime = calendar.time.time

            val matchingDate = issues.firstOrNull { it.date.time == dayTime }
            matchingDate?.let {
                tag = calendar.time
                setOnClickListener(listener)
                isEnabled = true
                TextViewCompat.setTextAppearance(this, R.style.CalendarDatePicker_DateEnabled)

                val sd = state.selectedDate

                // The selected date wins over today, so a selected cell for today is not painted
                // red.
                when {
                    sd != null && dayTime == sd.time -> {
                        isSelected = true
                    }

                    state.isToday(calendar.get(Calendar.DAY_OF_MONTH)) -> {
                        setTextColor(ContextCompat.getColor(context, R.color.red))
                    }
                }
            }
        }
    }

    /**
     * Creates the layout and fills its current table with the day grid before the layout is
     * attached anywhere.
     */
    private fun createLayout(): CalendarLayout {
        calendarLayout = CalendarLayout(context)
        val table = calendarLayout!!.switcher.currentView as TableLayout
        populateTable(table, ViewType.DAY)

        return calendarLayout!!
    }

    private fun iconColor(isEnabled: Boolean): Int {
        val color = if (isEnabled) R.color.c1_base else R.color.c3_gray
        return ContextCompat.getColor(context, color)
    }

    /**
     * Builds weekday header labels indexed like DateFormatSymbols.weekdays: index 0 is empty, then
     * Calendar.SUNDAY through SATURDAY. Each full name is mapped to its narrow EEEEE form by
     * formatting consecutive days from now. The narrow form is used when it is shorter than the
     * short name; otherwise the uppercased short name is used. For example, a full name with
     * narrow form M and short form Mon yields M.
     */
    private fun getWeekDays(): Array<String> {
        val dfs = DateFormatSymbols(Locale.getDefault())
        val initialTime = System.currentTimeMillis()
        val sdfString = SimpleDateFormat("EEEEE", Locale.getDefault())
        val sdfDate = SimpleDateFormat("EEEE", Locale.getDefault())
        val days = Hashtable<String, String>()

        val shortDays = dfs.shortWeekdays
        val fullDays = dfs.weekdays

        // The weekdays array has eight entries, so these eight consecutive days cover all seven
        // names.
        for (i in fullDays.indices) {
            val day = initialTime + 1000L * 3600L * 24L * i
            val dateString = sdfDate.format(Date(day))
            days[dateString] = sdfString.format(Date(day)).uppercase(Locale.getDefault())
        }

        for (i in fullDays.indices) {
            val dayName = fullDays[i]

            // Skips the empty slot at index 0, which stays empty in the result.
            if (!TextUtils.isEmpty(dayName)) {
                if (days.containsKey(dayName) && days[dayName]!!.length < shortDays[i].length) {
                    fullDays[i] = days[dayName]!!
                } else {
                    fullDays[i] = shortDays[i].uppercase(Locale.getDefault())
                }
            }
        }

        return fullDays
    }

    /**
     * Shows the grid in a popup anchored to the header date text. It is reached only from the
     * click listener that setData installs when the header layout exists, so dateTextView is set.
     * The width is the larger of eight 44dp cells and the text's width plus the background's side
     * padding; at 2px per dp, 704px beats a 500px text plus 20px padding. Tablets cap the width at
     * half the screen width.
     */
    private fun showPopup() {
        val popup = ScrollSafePopupWindow(context)
        val padding = Rect()
        // Padding is read from the popup's own background before that background is replaced by a
        // transparent one.
        val background = popup.background
        background.getPadding(padding)
        val width = (DisplayUtils.dpToPx(44) * 8).coerceAtLeast(dateTextView!!.width + (padding.left + padding.right))
        val screenWidth = ((DisplayUtils.getScreenWidth(context) * 0.5).toInt())
        val popupWidth = if (DisplayUtils.isTablet()) width.coerceAtMost(screenWidth) else width
        popup.setWidth(popupWidth)
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // The same layout is reused across popups; a view still attached to an old parent cannot
        // be added to another, so it is detached first.
        if (calendarLayout == null) {
            createLayout()
        } else {
            calendarLayout!!.parent?.let {
                (it as? ViewGroup)?.removeView(calendarLayout)
            }
        }

        popup.contentView = calendarLayout
        popup.isOutsideTouchable = true
        popup.isTouchable = true
        popup.isFocusable = true

        // Zero specs are MeasureSpec.UNSPECIFIED, giving the natural height used below to place
        // the popup.
        calendarLayout?.measure(0, 0)

        // Nothing is shown when no activity is found, though datePopup is still recorded.
        ScreenNavigator.findActivity(context)?.run {
            if (DisplayUtils.isTablet()) {
                val visibleRect = Rect()
                ViewUtils.computeVisibleRect(
                        dateTextView,
                        visibleRect,
                        Rect(0, 0, window.decorView.width, window.decorView.height)
                )

                // If the calendar fits above the text's visible bottom, the popup moves up by its
                // own height so it ends at the text's bottom. Otherwise it moves up by the text's
                // height plus the top padding.
                if (visibleRect.bottom - calendarLayout!!.measuredHeight >= 0) {
                    popup.showAsDropDown(dateTextView, -padding.left, -(calendarLayout!!.measuredHeight))
                } else {
                    popup.showAsDropDown(dateTextView, -padding.left, -(dateTextView!!.measuredHeight + padding.top))
                }
            } else {
                // On phones the popup is centred in the window.
                popup.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
            }
        }

        datePopup = popup

        // Posted so the grid is rebuilt from the current state after the popup has been shown.
        post { resetToDefault() }
    }

    /**
     * Rebuilds one table for viewType and rewires the header controls, so the arrow and title
     * listeners always refer to the view type just drawn. The calendar starts at local midnight on
     * the 1st of the displayed month; the DAY branch walks it forward day by day.
     */
    private fun populateTable(table: TableLayout, viewType: ViewType) {
        state.viewType = viewType
        calendarLayout?.let { layout ->
            val calendar = Calendar.getInstance()
            calendar.set(state.displayedYear, state.displayedMonth, 1, 0, 0, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            // An arrow is made INVISIBLE rather than GONE when its step is not allowed, so the
            // header keeps its spacing.
            layout.prevButton.visibility = if (state.canStepBackward(viewType)) View.VISIBLE else View.INVISIBLE
            layout.nextButton.visibility = if (state.canStepForward(viewType)) View.VISIBLE else View.INVISIBLE
            // Next steps toward later periods (negative direction) and prev toward earlier ones.
            layout.nextButton.setOnClickListener {
                switchViewType(viewType, -1)
            }
            layout.prevButton.setOnClickListener {
                switchViewType(viewType, 1)
            }

            table.removeAllViews()

            // Tapping the title cycles DAY to MONTH to YEAR and back to DAY, redrawing the current
            // table without animation. Entering MONTH saves the year; leaving YEAR through the
            // title returns to the saved year, which stepping between year groups also updates.
            layout.monthView.setOnClickListener {
                if (viewType == ViewType.DAY) {
                    state.saveCurrentYear()
                }

                if (viewType == ViewType.YEAR) {
                    state.restoreSavedYear()
                }

                restoreHeader()

                val nextTable = layout.switcher.currentView as TableLayout
                populateTable(nextTable, viewType.nextViewType)
            }

            when (viewType) {
                ViewType.DAY -> {
                    layout.monthView.text = monthYearFormat.format(calendar.time)

                    val headerRow = TableRow(context)

                    // The header starts at the locale's first weekday and wraps from index 7 back
                    // to 1, skipping the empty slot 0.
                    var i = calendar.firstDayOfWeek

                    for (day in 0..6) {
                        val dayHeader = TextView(headerRow.context)
                        dayHeader.text = getWeekDays()[i]
                        dayHeader.gravity = Gravity.CENTER_HORIZONTAL
                        TextViewCompat.setTextAppearance(dayHeader, R.style.CalendarDatePicker_DayText)
                        dayHeader.isFocusable = true
                        headerRow.addView(dayHeader)

                        i++

                        if (i >= getWeekDays().size) {
                            i = 1
                        }
                    }

                    table.addView(headerRow)

                    val first = calendar.firstDayOfWeek

                    val position = calendar.get(Calendar.DAY_OF_WEEK)

                    // Moves back to the first weekday on or before the 1st. With Monday (2) as the
                    // first day and the 1st on a Sunday (1), first > position, so the offset is 2
                    // - 7 - 1 = -6 days. With the 1st on a Wednesday (4) it is 2 - 4 = -2, and
                    // when the two are equal it is 0.
                    calendar.add(Calendar.DATE, (if (first > position) first - 7 else first) - position)

                    // Six rows cover every month layout; the sixth row is hidden when it would
                    // start in the next month.
                    for (week in 0..5) {
                        val row = TableRow(context).apply {
                            visibility = if (week == 5 && calendar[Calendar.MONTH] != state.displayedMonth) {
                                View.GONE
                            } else {
                                View.VISIBLE
                            }
                            setPadding(0, DisplayUtils.dpToPx(2), 0, 0)
                        }

                        repeat(7) {
                            // createDayView reads the calendar before it is advanced, so each cell
                            // gets its own day.
                            row.addView(createDayView(calendar) { selectDate(it as TextView) })

                            calendar.add(Calendar.DAY_OF_MONTH, 1)
                        }

                        table.addView(row)
                    }
                }

                ViewType.MONTH -> {
                    layout.monthView.text = state.displayedYear.toString()
                    val nowCalendar = Calendar.getInstance()
                    val systemYear = nowCalendar[Calendar.YEAR]

                    // Twelve months are laid out in three rows of four; a month cell is enabled
                    // only if the displayed year has issues in it.
                    state.monthIndices.chunked(4).forEach { row ->
                        val tableRow = TableRow(context)

                        row.forEach { monthIndex ->
                            val monthCalendar = Calendar.getInstance()
                            monthCalendar.clear()
                            // Month names are formatted in the current year; only the name is
                            // used.
                            monthCalendar.set(systemYear, monthIndex, 1)
                            val month = monthFormat.format(monthCalendar.time)
                            // && binds tighter than ||, so the selected date's month is marked, or
                            // the current month is marked only when nothing is selected.
                            val isSelected = state.isSelectedMonth(monthIndex) || state.isCurrentMonth(monthIndex) && state.selectedDate == null
                            val hasIssues = state.hasIssuesInMonth(monthIndex)

                            // Tapping a month shows its days in the same table, because
                            // previousViewType of MONTH is DAY.
                            tableRow.addView(createCell(month, isSelected, hasIssues) {
                                state.displayedMonth = monthIndex
                                populateTable(table, viewType.previousViewType)
                            })
                        }

                        table.addView(tableRow)
                    }
                }

                ViewType.YEAR -> {
                    val monthChunk = state.monthChunk
                    // The title shows the first and last year of the current group.
                    layout.monthView.text = String.format(context.getString(R.string.calendar_year_chunk_title), monthChunk.first(), monthChunk.last())

                    monthChunk.chunked(4).forEach { row ->
                        val tableRow = TableRow(context)

                        row.forEach { yearValue ->
                            val year = yearValue.toString()
                            // The selected year and the current year can both be marked at once.
                            val isSelected = state.isSelectedYear(yearValue) || state.isCurrentYear(yearValue)

                            tableRow.addView(
                                    createCell(year, isSelected, true) {
                                        state.displayedYear = yearValue
                                        populateTable(table, viewType.previousViewType)
                                    }
                            )
                        }

                        // Pads the last row to four cells with blank disabled cells; a group of 6
                        // years gives rows of 4 and 2 plus two blanks.
                        repeat(4 - row.size) {
                            tableRow.addView(
                                    createCell("", false, false) {}
                            )
                        }

                        table.addView(tableRow)
                    }
                }
            }
        }
    }

    /**
     * When the listener reports collapsible, swaps the title for the progress view; resetToDefault
     * swaps them back. Without a listener nothing changes.
     */
    fun restoreHeader() {
        val collapsible = listener?.isCollapsible() ?: return
        if (!collapsible) return
        calendarLayout?.run {
            progressView.visibility = View.VISIBLE
            monthView.visibility = View.GONE
        }
    }

    /**
     * Refreshes the header from state and redraws the current table in the stored view type. It
     * must run after setData for new issue data to appear, because setData does not touch the
     * grid.
     */
    fun resetToDefault() {
        selectedView = null

        if (showSelectedDate) {
            state.selectedDate?.let { date ->
                dateTextView?.run {
                    text = dateFormat.format(date)
                }

                // The date text is enabled only when there is more than one issue, matching
                // setData.
                dateTextView?.isEnabled = state.hasMultipleIssues
                calendarIcon?.setColorFilter(iconColor(state.hasMultipleIssues), PorterDuff.Mode.SRC_IN)
            }
        }

        calendarLayout?.run {
            progressView.visibility = View.GONE
            monthView.visibility = View.VISIBLE

            val calendar = Calendar.getInstance()
            // This title is replaced again by populateTable below, which sets it for the active
            // view type.
            calendar.set(Calendar.MONTH, state.displayedMonth)
            monthView.text = monthYearFormat.format(calendar.time)

            val table = switcher.currentView as TableLayout

            populateTable(table, state.viewType)
        }
    }

    fun hideHeader() {
        headerView?.visibility = View.GONE
    }

    /**
     * Applies new issue data. The calendar can open only with more than one issue, and when
     * headerLayout is present the whole view becomes the click target. A null or empty subtitle
     * leaves the old one in place. Null issueDates leaves state untouched, while an empty list
     * still updates the selected date. The grid is not redrawn here.
     */
    fun setData(selectedDate: Date?, issueDates: List<IssueDateInfo>?, subtitle: String?, openOnSelectedDate: Boolean) {
        val issueCount = issueDates?.size ?: 0
        val canOpenCalendar = issueCount > 1
        dateTextView?.isEnabled = canOpenCalendar
        calendarIcon?.setColorFilter(iconColor(canOpenCalendar), PorterDuff.Mode.SRC_IN)

        if (headerLayout != null) {
            setOnClickListener {
                if (canOpenCalendar) {
                    showPopup()
                }
            }
            isClickable = canOpenCalendar
            isEnabled = canOpenCalendar
        }

        if (!subtitle.isNullOrEmpty()) {
            subtitleView?.text = subtitle
        }

        if (issueDates != null) {
            state.setData(issueDates, selectedDate, openOnSelectedDate)
        }
    }

    /**
     * true keeps full dates in the header and false shows only month and year; the change applies
     * at the next header update.
     */
    fun setFullDate(value: Boolean) {
        dateFormat = if (value) fullDateFormat else monthYearFormat
    }

    /**
     * Inflated grid container holding the title, the arrows, a progress view and a ViewSwitcher.
     * Its current and next children are cast to TableLayout elsewhere, so the layout must place
     * table children there.
     */
    private class CalendarLayout(context: Context) : LinearLayout(context) {
        val rootContainer: View
        val progressView: View
        val prevButton: View
        val nextButton: View
        val switcher: ViewSwitcher
        val monthView: TextView

        init {
            LayoutInflater.from(context)
                    .inflate(R.layout.cr_calendar, this)

            rootContainer = findViewById(R.id.calendar_root_view)
            progressView = findViewById(R.id.initial_progress)
            prevButton = findViewById(R.id.order_but_prev)
            nextButton = findViewById(R.id.order_but_next)
            switcher = findViewById(R.id.order_calendar_switcher)
            monthView = findViewById(R.id.order_month)
        }
    }

    /**
     * DAY, MONTH and YEAR grids, with id giving their order. nextViewType cycles 0, 1, 2 and back
     * to 0. previousViewType has no match for DAY and would throw, so it is used only from MONTH
     * and YEAR cells.
     */
    enum class ViewType(val id: Int) {
        DAY(0), MONTH(1), YEAR(2);

        val nextViewType get() = if (id == 2) DAY else values().first { it.id == id + 1 }
        val previousViewType get() = values().first { it.id == id - 1 }
    }

    /**
     * Navigation state. Years with issues are sorted and split into groups of up to 12
     * (monthChunks), which the YEAR view shows. monthPosition indexes the active group, and month
     * and year steps move only through years that have issues.
     */
    inner class CalendarState {
        /**
         * Scratch calendar reused by setData and selectedCalendar; a Calendar returned by
         * selectedCalendar is overwritten by its next use.
         */
        private val calendar = Calendar.getInstance()
        var displayedYear = calendar[Calendar.YEAR]
        var displayedMonth = calendar[Calendar.MONTH]
        /**
         * The year to return to when leaving the YEAR view through the title.
         */
        private var savedYear = calendar[Calendar.YEAR]
        var selectedDate: Date? = null
            private set

        // { year: { monthIndex: dates } }
        private var issuesByYearMonth = linkedMapOf<Int, MutableMap<Int, MutableList<IssueDateInfo>>>()
        var hasMultipleIssues = false
            private set
        /**
         * Starts as one group holding the current year, so monthChunk has a value before any data
         * arrives.
         */
        private var monthChunks: List<List<Int>> = mutableListOf(mutableListOf(displayedYear))
        private var monthPosition = 0
        /**
         * Written by populateTable on every rebuild; resetToDefault redraws with it.
         */
        var viewType = ViewType.DAY

        val monthChunk: List<Int>
            get() = monthChunks[monthPosition]

        /**
         * Issues in the displayed month, or null when the month or year has none.
         */
        val issuesForMonth: List<IssueDateInfo>?
            get() {
                val year = issuesByYearMonth[displayedYear]
                return year?.get(displayedMonth)
            }

        val monthIndices: List<Int> get() = (0..11).toList()

        private val selectedCalendar: Calendar?
            get() {
                selectedDate?.let {
                    calendar.time = it
                    return calendar
                }

                return null
            }

        val hasIssues: Boolean
            get() = issuesByYearMonth.isNotEmpty()

        /**
         * Stores the selection and regroups the issues by year and by 0-based Calendar.MONTH
         * index.
         */
        fun setData(data: List<IssueDateInfo>, selectedDate: Date?, openOnSelectedDate: Boolean) {
            this.selectedDate = selectedDate
            hasMultipleIssues = data.size > 1

            // Empty data keeps the previous grouping and display position.
            if (data.isEmpty()) {
                return
            }

            // Jumps to the selected date, or else to the first item, on the first load with
            // issues, or whenever openOnSelectedDate is set and a date is selected. Otherwise the
            // month shown before stays. hasIssues still reflects the old grouping at this point.
            if (!hasIssues || selectedDate != null && openOnSelectedDate) {
                calendar.time = selectedDate ?: data.first().date
                displayedYear = calendar[Calendar.YEAR]
                displayedMonth = calendar[Calendar.MONTH]
            }

            // { year: { monthIndex: dates } }
            issuesByYearMonth = linkedMapOf()

            // Years in first-seen order, sorted after the loop.
            val yearsList = mutableListOf<Int>()

            data.forEach {
                calendar.time = it.date
                val year = calendar[Calendar.YEAR]
                val monthIndex = calendar[Calendar.MONTH]
                val monthDates = issuesByYearMonth[year]

                if (monthDates == null) {
                    issuesByYearMonth[year] = mutableMapOf(monthIndex to mutableListOf(it))
                    yearsList += year
                } else {
                    val dates = monthDates[monthIndex]

                    if (dates == null) {
                        monthDates[monthIndex] = mutableListOf(it)
                    } else {
                        dates.add(it)
                    }
                }
            }

            yearsList.sort()

            // For example, 16 issue years give groups of 12 and 4.
            monthChunks = yearsList.chunked(12)

            // If displayedYear has no issues, monthPosition keeps its previous value, capped at the
            // last chunk.
            monthPosition = monthPosition.coerceAtMost(monthChunks.size - 1)
            // Picks the group that contains displayedYear, overriding the capped value.
            monthChunks.forEachIndexed { index, years ->
                if (displayedYear in years) {
                    monthPosition = index
                }
            }
        }

        /**
         * Moves to an earlier month, issue year or year group. Callers check canStepBackward
         * first, because chunk moves do no bounds check.
         */
        fun stepBackward(viewType: ViewType) {
            when (viewType) {
                ViewType.DAY -> previousMonth()
                ViewType.MONTH -> previousYear()
                ViewType.YEAR -> {
                    retreatChunk()
                    // An earlier group is entered at its last, latest year.
                    resetYear(true)
                }
            }
        }

        fun stepForward(viewType: ViewType) {
            when (viewType) {
                ViewType.DAY -> nextMonth()
                ViewType.MONTH -> nextYear()
                ViewType.YEAR -> {
                    advanceChunk()
                    // A later group is entered at its first year.
                    resetYear(false)
                }
            }
        }

        /**
         * True when a later period exists; the canGoPrevious helpers it calls test the upper end.
         */
        fun canStepForward(viewType: ViewType): Boolean = when (viewType) {
            ViewType.DAY -> canGoPreviousDay()
            ViewType.MONTH -> canGoPreviousMonth()
            ViewType.YEAR -> canGoPreviousYear()
        }

        /**
         * True when an earlier period exists; the canGoNext helpers it calls test the lower end.
         */
        fun canStepBackward(viewType: ViewType): Boolean = when (viewType) {
            ViewType.DAY -> canGoNextDay()
            ViewType.MONTH -> canGoNextMonth()
            ViewType.YEAR -> canGoNextYear()
        }

        private fun advanceChunk(): List<Int> {
            monthPosition++
            return monthChunks[monthPosition]
        }

        private fun retreatChunk(): List<Int> {
            monthPosition--
            return monthChunks[monthPosition]
        }

        private fun previousMonth(): Int {
            var m = displayedMonth

            if (m == 0) {
                previousYear()
                m = 11
                displayedMonth = m
            } else {
                displayedMonth = --m
            }

            return m
        }

        private fun nextMonth(): Int {
            var m = displayedMonth

            if (m == 11) {
                nextYear()
                m = 0
                displayedMonth = m
            } else {
                displayedMonth = ++m
            }

            return m
        }

        /**
         * Moves to the next year that has issues rather than to year + 1, crossing into the next
         * group after the current group's last year.
         */
        private fun nextYear(): Int {
            return when {
                monthChunk.last() == displayedYear -> {
                    advanceChunk().first().also { displayedYear = it }
                }

                else -> {
                    monthChunk[monthChunk.indexOf(displayedYear) + 1].also { displayedYear = it }
                }
            }
        }

        /**
         * Mirror of nextYear, moving toward earlier issue years.
         */
        private fun previousYear(): Int {
            return when {
                monthChunk.first() == displayedYear -> {
                    retreatChunk().last().also { displayedYear = it }
                }

                else -> {
                    monthChunk[monthChunk.indexOf(displayedYear) - 1].also { displayedYear = it }
                }
            }
        }

        /**
         * Sets both the displayed and the saved year, so returning to DAY through the title lands
         * in the new group.
         */
        private fun resetYear(atEnd: Boolean) {
            val year = if (atEnd) monthChunk.last() else monthChunk.first()
            displayedYear = year
            savedYear = year
        }

        /**
         * Outside the latest issue year, a later month always exists. In that year, stepping stops
         * at the month key inserted first, because the inner map keeps insertion order, so the
         * limit depends on the order of the data passed to setData.
         */
        private fun canGoPreviousDay(): Boolean {
            var result = canGoPreviousMonth()

            if (!result) {
                val m = displayedMonth
                val monthDates = issuesByYearMonth[displayedYear]
                result = m != monthDates?.keys?.first()
            }

            return result
        }

        /**
         * False only in the last group's last year, which is the latest year with issues.
         */
        private fun canGoPreviousMonth() = !(monthPosition == monthChunks.size - 1 && monthChunk.last() == displayedYear)

        private fun canGoPreviousYear() = monthPosition != monthChunks.size - 1

        /**
         * Lower-bound counterpart: in the earliest year, stepping stops at the month key inserted
         * last.
         */
        private fun canGoNextDay(): Boolean {
            var result = canGoNextMonth()

            if (!result) {
                val m = displayedMonth
                val monthDates = issuesByYearMonth[displayedYear]
                result = m != monthDates?.keys?.last()
            }

            return result
        }

        /**
         * False only in the first group's first year, which is the earliest year with issues.
         */
        private fun canGoNextMonth() = !(monthPosition == 0 && monthChunk.first() == displayedYear)

        private fun canGoNextYear() = monthPosition != 0

        /**
         * Compares against the displayed year and month, so day is a day of the displayed month.
         */
        fun isToday(day: Int): Boolean {
            val now = Calendar.getInstance()
            return displayedYear == now[Calendar.YEAR] && displayedMonth == now[Calendar.MONTH] && day == now[Calendar.DAY_OF_MONTH]
        }

        fun isCurrentMonth(monthIndex: Int): Boolean {
            val calendar = Calendar.getInstance()

            return displayedYear == calendar[Calendar.YEAR] && monthIndex == calendar[Calendar.MONTH]
        }

        fun isSelectedMonth(monthIndex: Int): Boolean {
            val calendar = selectedCalendar
            return calendar != null && displayedYear == calendar[Calendar.YEAR] && monthIndex == calendar[Calendar.MONTH]
        }

        fun isCurrentYear(year: Int): Boolean {
            val calendar = Calendar.getInstance()

            return year == calendar[Calendar.YEAR]
        }

        fun isSelectedYear(year: Int): Boolean {
            val calendar = selectedCalendar
            return calendar != null && year == calendar[Calendar.YEAR]
        }

        fun restoreSavedYear() {
            displayedYear = savedYear
        }

        fun saveCurrentYear() {
            savedYear = displayedYear
        }

        /**
         * Enables month cells; it looks only at the displayed year.
         */
        fun hasIssuesInMonth(monthIndex: Int): Boolean {
            val monthDates = issuesByYearMonth[displayedYear]
            return monthDates?.containsKey(monthIndex) ?: false
        }
    }

    interface SelectionListener {
        fun onDateSelected(date: Date)

        /**
         * Read by restoreHeader to decide whether the progress view replaces the title.
         */
        fun isCollapsible(): Boolean
    }
}
