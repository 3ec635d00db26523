/*
 * Holds one popup menu entry and its type, its look (icon, tint, background, layout) and its state
 * flags. PopupMenuAdapter reads most fields directly within the package. Click handling comes from
 * three sources: ItemActionListener for the whole row and for the secondary view, ClickAction for
 * custom binding, and PopupSelection for a plain action.
 */
package com.evsanor.pressreader.android.view.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.evsanor.pressreader.android.di.AppContainer;

public class PopupItem {
    protected int iconRes;
    protected String title;
    protected String subtitle;

    protected Bitmap iconBitmap;
    private Drawable iconDrawable;

    protected boolean tintIcon;
    protected int iconTint;

    /**
     * TYPE_CLICK is the default value of type, set by the no-argument constructor.
     */
    public static final int TYPE_CLICK = 0;
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_DIVIDER = 2;

    protected int type;
    /**
     * Drives the row's activated state and, in CheckedPopupAdapter, the checkmark.
     */
    protected boolean activated = false;
    private boolean enabled = true;
    /**
     * Read by CheckablePopupAdapter to keep checked rows disabled while offline.
     */
    protected boolean checked = false;

    /**
     * Applied only when positive; zero leaves the row's background as it is.
     */
    protected int backgroundRes;
    /**
     * Zero means the adapter's default layout is used.
     */
    protected int layoutRes;

    protected ItemActionListener subItemClickListener;
    protected ItemActionListener itemClickListener;
    /**
     * When set, the adapter hands the row view to this listener and skips its own binding of icon,
     * title, subtitle and arrow.
     */
    protected ClickAction clickListener;

    /**
     * When set, its click handler replaces any itemClickListener handler on the row.
     */
    protected PopupSelection actionHandler;

    private String titleFromResource;

    private Object tag;

    public PopupItem() {
    }

    public PopupItem(int type, int iconRes, String title, String subtitle, ItemActionListener listener) {
        this.type = type;
        this.iconRes = iconRes;
        this.title = title;
        this.subtitle = subtitle;
        this.itemClickListener = listener;
    }

    public PopupItem(int type, int iconRes, String title, PopupSelection actionHandler) {
        this.type = type;
        this.iconRes = iconRes;
        this.title = title;

        this.actionHandler = actionHandler;
    }

    public PopupItem(int type, int iconRes, String title, String subtitle, boolean activated, ItemActionListener listener) {
        this(type, iconRes, title, subtitle, listener);
        this.activated = activated;
    }

    public int getDefaultIconRes() {
        // Returning 0 keeps the arrow image empty and the secondary view hidden; subclasses return
        // a drawable id to show them.
        return 0;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getTagName() {
        // The resource title takes precedence. Example: a title of "Share" with no resource title
        // gives "PopupShare", and empty strings for both give null.
        String tag = !TextUtils.isEmpty(titleFromResource) ? titleFromResource : getTitle();
        return TextUtils.isEmpty(tag) ? null : "Popup" + tag;
    }

    public String getSubtitle() {
        return subtitle;
    }


    public PopupSelection getAction() {
        return actionHandler;
    }

    public Drawable getIcon() {
        return iconDrawable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTitleRes(int titleRes) {
        // Resolves the string right away through the application context, so the app container
        // must already have its instance.
        Context c = AppContainer.peekInstance().getAppContext();
        titleFromResource = c.getResources().getString(titleRes);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Takes a color resource id; the adapter resolves it with ContextCompat.getColor and applies
     * it only to enabled items.
     */
    public void setIconTint(int iconTintRes) {
        iconTint = iconTintRes;
    }

    public interface ItemActionListener {
        void onItemAction(View itemView, PopupItem item, int position);
    }

    public void setClickListener(ClickAction clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickAction {
        void onClick(View view);
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
