/*
 * Edit-mode toolbar for the library selection: it summarises the selected items and enables or
 * disables the read, unread and confirm buttons from their isPreventCleanup flags. bind subscribes
 * to the model's selectedItems1 stream and recomputes the summary and button tints on each
 * emission. It also wires every button to a view model action. Visibility is set once from
 * editMode at bind time and is not observed afterwards. Detaching clears the subscription and
 * nothing re-subscribes, so bind has to be called again after reattachment.
 */
package com.evsanor.pressreader.android.mylibrary

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.evsanor.pressreader.android.AttrIds
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.util.FileHelper
import com.evsanor.pressreader.android.mylibrary.filter.MyLibraryViewModel
import com.evsanor.pressreader.android.resources.ColorRes
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.StyleRes
import com.evsanor.pressreader.android.resources.ViewIds
import io.reactivex.disposables.CompositeDisposable

class ToolbarActionsView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val subscription = CompositeDisposable()

    init {
        LayoutInflater.from(context).inflate(LayoutRes.toolbarActions, this)
    }

    fun bind(model: MyLibraryViewModel) {
        subscription.add(model.selectedItems1
                .subscribe { items ->
                    val itemsSize = items.fold(0L) { acc, item -> acc + (item as MyLibraryItem).computeSize() }
                    // Example: three selected items render as "3 / " followed by FileHelper's
                    // formatted total; an empty selection clears the text.
                    findViewById<TextView>(ViewIds.selectionSummary).text = if (items.isEmpty()) "" else String.format("%d / %s", items.size, FileHelper.formatSize(itemsSize))

                    // Items with isPreventCleanup false enable read and confirm, and items with it
                    // true enable unread, so a mixed selection enables all three.
                    val hasUnreadAccessibleItems = items.any { !(it as MyLibraryItem).isPreventCleanup }
                    val hasReadAccessibleItems = items.any { (it as MyLibraryItem).isPreventCleanup }

                    val inactiveColor = ContextCompat.getColor(context, ColorRes.iconDisabled)
                    val activeColor = context.resolveThemeAttr(AttrIds.iconColor)
                    val unreadTint = if (hasUnreadAccessibleItems) activeColor else inactiveColor
                    val readTint = if (hasReadAccessibleItems) activeColor else inactiveColor
                    findViewById<ImageView>(ViewIds.readButton).run {
                        // SRC_IN replaces the icon's own colour with the tint, so disabled buttons
                        // appear in the iconDisabled colour.
                        colorFilter = PorterDuffColorFilter(unreadTint, PorterDuff.Mode.SRC_IN)
                        isEnabled = hasUnreadAccessibleItems
                    }
                    findViewById<ImageView>(ViewIds.confirmActionButton).run {
                        // Confirm shares the read button's tint and enabled state.
                        colorFilter = PorterDuffColorFilter(unreadTint, PorterDuff.Mode.SRC_IN)
                        isEnabled = hasUnreadAccessibleItems
                    }
                    findViewById<ImageView>(ViewIds.unreadButton).run {
                        colorFilter = PorterDuffColorFilter(readTint, PorterDuff.Mode.SRC_IN)
                        isEnabled = hasReadAccessibleItems
                    }
                })
        visibility = if (model.editMode.value == true) View.VISIBLE else View.GONE
        findViewById<View>(ViewIds.closeButton).setOnClickListener{ model.setLoading(false) }
        findViewById<View>(ViewIds.selectAllButton).setOnClickListener{ model.selectAll() }
        findViewById<View>(ViewIds.clearSelectionButton).setOnClickListener{ model.clearSelection() }
        findViewById<View>(ViewIds.readButton).setOnClickListener{ model.updateReadStatus(true) }
        findViewById<View>(ViewIds.unreadButton).setOnClickListener{ model.updateReadStatus(false) }
        // Refresh runs only after the user accepts the dialog; cancelling just dismisses it.
        findViewById<View>(ViewIds.confirmActionButton).setOnClickListener{
            AlertDialog.Builder(context, StyleRes.dialogTheme)
                    .setTitle(StringIds.confirmTitle)
                    .setMessage(StringIds.confirmMessage)
                    .setPositiveButton(StringIds.confirmPositive) { dialog, _ -> dialog.dismiss(); model.refresh() }
                    .setNegativeButton(StringIds.confirmNegative, { dialog, _ -> dialog.dismiss() })
                    .show()
        }
    }

    /**
     * Resolves the theme attribute and returns its raw data, which for a colour attribute is the
     * colour value.
     */
    fun Context.resolveThemeAttr(attrColor: Int, typedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Int {
        theme.resolveAttribute(attrColor, typedValue, resolveRefs)
        return typedValue.data
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        subscription.clear()
    }
}
