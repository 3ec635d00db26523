/*
 * Holds an ordered list of overflow MenuItems and shows the visible ones as a vertical
 * RecyclerView inside a transparent, cancelable dialog owned by the activity. Each call to show()
 * dismisses any previous dialog and builds a new one. It places the arrow image near the MORE
 * button on large or landscape tablets and at the bottom right otherwise. bindItem fills each row
 * from its MenuItem. Tapping an enabled row reports the item's mapped title through
 * permissionsAdapter.trackSearch, runs the item's listener and closes the dialog. Callers change
 * the list through getItems, and the adapter reads visibleItems on every call, so it always sees
 * the current items.
 */
package com.evsanor.pressreader.android.navigation

import android.app.Activity
import android.app.Dialog
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.NavigationBarManager.NavigationItem
import com.evsanor.pressreader.android.navigation.NavigationBarManager.TitleMapper

/**
 * analyticsMapper only supplies the string passed to tracking; row titles come from each item's
 * titleRes.
 */
class NavigationMenu(private val activity: Activity, private val analyticsMapper: TitleMapper) {

    private var menuDialog: Dialog? = null
    /**
     * Both dimensions are read once, at construction, through AppContainer.peekInstance(), so the
     * container must already exist when the menu is created.
     */
    private val itemWidth: Int = AppContainer.peekInstance().getAppContext().getResources().getDimensionPixelOffset(R.dimen.navigation_menu_item_width)
    private val itemSpacing: Int = AppContainer.peekInstance().getAppContext().getResources().getDimensionPixelOffset(R.dimen.navigation_menu_item_spacing)
    private val items = ArrayList<MenuItem>()

    val visibleItems: List<MenuItem>
        get() = items.filter { it.visible }

    class MenuItem {
        val visible: Boolean
        val itemName: NavigationItem
        val titleRes: Int
        val iconRes: Int
        val selectedIconRes: Int
        val badged: Boolean
        val enabled: Boolean
        val listener: View.OnClickListener?
        var selected: Boolean = false

        constructor(name: NavigationItem,
                    titleRes: Int,
                    iconRes: Int,
                    selectedIconRes: Int,
                    listener: View.OnClickListener?) {
            this.visible = true
            this.itemName = name
            this.titleRes = titleRes
            this.iconRes = iconRes
            this.selectedIconRes = selectedIconRes
            this.badged = false
            this.enabled = true
            this.listener = listener
        }


    }

    private inner class MenuItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val icon: ImageView = itemView.findViewById<View>(R.id.image) as ImageView
        private val arrowIcon: ImageView = itemView.findViewById<View>(R.id.arrow) as ImageView
        val titleView: TextView = itemView.findViewById<View>(R.id.text) as TextView
        private var defaultIconRes: Int = 0
        private var selectedIconRes: Int = 0
        /**
         * Null until the first bind, which makes the first updateTextStyle call apply a style;
         * after that, a style is applied only when selected or enabled changes.
         */
        private var selectedState: Boolean? = null
        private var enabledState: Boolean? = null

        init {
            // Tablets allow two-line titles; other devices get one line.
            titleView.maxLines = if (DisplayUtils.isTablet()) 2 else 1
        }

        fun setItemEnabled(enabled: Boolean) {
            itemView.isEnabled = enabled
        }

        fun updateIconTint(selected: Boolean, enabled: Boolean) {
            // The drawable is swapped only when a separate selected icon was given, that is, a
            // non-zero resource.
            if (selectedIconRes != 0) {
                icon.setImageResource(if (!selected) defaultIconRes else selectedIconRes)
            }
            var color = activity.resources.getColor(if (selected) R.color.navigation_bar_active else R.color.navigation_bar_default)
            // A selected item is always tinted active, even when disabled. Only an unselected,
            // disabled item gets the disabled color.
            if (!selected && !enabled) {
                color = activity.resources.getColor(R.color.navigation_bar_disabled)
            }
            // SRC_IN replaces the icon's colors with this single color while keeping the icon's
            // alpha.
            icon.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }

        fun setIcons(defaultIconRes: Int, selectedIconRes: Int) {
            this.defaultIconRes = defaultIconRes
            this.selectedIconRes = selectedIconRes
            // Resets the image to the default icon, so updateIconTint has to run after this to
            // show the selected icon.
            icon.setImageResource(defaultIconRes)
        }

        fun setArrowVisible(visible: Boolean) {
            arrowIcon.visibility = if (visible) View.VISIBLE else View.GONE
            // The arrow view shows a dot image for badged items.
            arrowIcon.setImageResource(R.drawable.dr_dot)
        }

        fun updateTextStyle(selected: Boolean, enabled: Boolean) {
            if (selectedState == null || selectedState != selected || enabledState == null || enabledState != enabled) {
                selectedState = selected
                enabledState = enabled
                if (enabled) {
                    titleView.setTextAppearance(activity, if (selected) R.style.NavigationBarText_Selected else R.style.NavigationBarText)
                } else {
                    titleView.setTextAppearance(activity, R.style.NavigationBarText_Disabled)
                }
            }
        }
    }

    fun getItems(): MutableList<MenuItem> {
        return items
    }

    fun dismiss() {
        if (isShowing) {
            menuDialog?.dismiss()
        }
        // The reference is cleared even if the dialog was not showing, so isShowing is false
        // afterwards.
        menuDialog = null
    }

    val isShowing: Boolean
        get() = menuDialog?.isShowing ?: false

    fun show(showMoreButton: View) {
        dismiss()
        // Once the old dialog is cleared, a finishing activity gets no new dialog.
        if (activity.isFinishing) {
            return
        }
        menuDialog = MenuDialog(activity, R.style.TransparentDialog)
        menuDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        menuDialog?.setCancelable(true)
        menuDialog?.setCanceledOnTouchOutside(true)
        menuDialog?.setOwnerActivity(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.item_navigation_menu, null)
        // A tap on the root view outside a row closes the menu.
        view.setOnClickListener { dismiss() }
        val recyclerView = view.findViewById<View>(R.id.recycler_view_menu_items) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.adapter = object : RecyclerView.Adapter<MenuItemViewHolder>() {

            // Never changed, so every row uses a single view type.
            private var itemViewType = 0

            override fun getItemViewType(position: Int): Int {
                return itemViewType
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder {
                val view = LayoutInflater.from(activity)
                        .inflate(R.layout.navigation_list_item_horizontal, null)
                return MenuItemViewHolder(view)
            }

            override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
                bindItem(holder, visibleItems[position])
            }

            override fun getItemCount(): Int = visibleItems.size

        }
        val params = view.findViewById<View>(R.id.arrow_image).layoutParams as RelativeLayout.LayoutParams
        // Kotlin gives && higher precedence than ||, so this means a large tablet, or a tablet not
        // in portrait; phones take the else branch.
        if (DisplayUtils.isLargeTablet() || DisplayUtils.isTablet() && !DisplayUtils.isPortrait(showMoreButton.context)) {
            val location = IntArray(2)
            showMoreButton.getLocationOnScreen(location)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
            // The arrow is placed relative to the button's top on screen. Example: with the button
            // top at 600 px and the 80 dp offset converting to 240 px, topMargin is 360.
            params.topMargin = location[1] - DisplayUtils.dpToPx(80)
            params.leftMargin = itemSpacing + DisplayUtils.dpToPx(8)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
            // This branch anchors the arrow at the bottom right, above the bottom bar by
            // itemSpacing plus 8 dp.
            params.bottomMargin = itemSpacing + DisplayUtils.dpToPx(8)
            params.rightMargin = DisplayUtils.dpToPx(8)
        }
        // params is the view's own layout params object, so the changes above take effect when
        // this view is laid out.
        menuDialog?.setContentView(view)
        menuDialog?.show()
    }

    private fun bindItem(holder: MenuItemViewHolder, item: MenuItem) {
        val title: String = activity.resources.getString(item.titleRes)
        // The accessibility description is the resolved title with a fixed prefix.
        holder.itemView.contentDescription = "Navigation $title"
        holder.titleView.text = title
        holder.itemView.setOnClickListener {
            // A tap on a disabled item does nothing, and the menu stays open.
            if (item.enabled) {
                // Tracking runs before the item's listener, and the dialog is dismissed after the
                // listener returns.
                AppContainer.peekInstance().permissionsAdapter.trackSearch(analyticsMapper.getTitle(item.itemName))
                item.listener?.onClick(it)
                dismiss()
            }
        }
        // The order matters: setIcons resets the image, then updateIconTint applies the
        // state-dependent icon and color.
        holder.setIcons(item.iconRes, item.selectedIconRes)
        holder.setArrowVisible(item.badged)
        holder.updateTextStyle(item.selected, item.enabled)
        holder.updateIconTint(item.selected, item.enabled)
        holder.setItemEnabled(item.enabled)
    }

    /**
     * Any Throwable from the base dismiss is caught and dropped, so NavigationMenu.dismiss() never
     * gets an error from closing the dialog.
     */
    private class MenuDialog(activity: Activity, resId: Int) : Dialog(activity, resId) {

        override fun dismiss() {
            try {
                super.dismiss()
            } catch (e: Throwable) {
                //ignore
            }
        }
    }
}
