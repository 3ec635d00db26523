/*
 * A navigation bar button with an icon, a title and an indicator that switches between active and
 * inactive looks and keeps its active flag across state save and restore. configure must run
 * before clicks are useful, since it sets the item type, the title mapper, the icon resources and
 * the click action. A click on the inner container, while the button is enabled and has an action,
 * tracks the item's title (except for MORE), runs the action and then posts a NameEvent for the
 * item type on the RxBus. SavedState writes the active flag as an int after the superclass state.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.events.NameEvent;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.NavigationBarManager.NavigationItem;
import com.evsanor.pressreader.android.navigation.NavigationBarManager.TitleMapper;

public class NavigationBarButton extends LinearLayout {
        private NavigationItem itemType;
        private final View container;
        private final ImageView icon;
        private final View indicator;
        /** Invokes action for this view.
         *
         */
        private OnClickListener clickListener;

        /** Maps navigation item to title.
         *
         */
        private TitleMapper itemAction;

        private int iconRes;
        private int activeIconRes;
        private final TextView titleView;

        private boolean active;

        public NavigationBarButton(Context context, AttributeSet attrs) {
            super(context, attrs);

            // Inflation must come first, because the final view fields below are looked up in the
            // inflated tree.
            inflateLayout(context);

            container = findViewById(ViewIds.container);
            icon = findViewById(ViewIds.icon);
            titleView = findViewById(ViewIds.title);
            indicator = findViewById(ViewIds.indicator);

            container.setOnClickListener(view ->
                onButtonClick(view)
            );

            // The outer view takes the inner container's layout params as its own.
            setLayoutParams(container.getLayoutParams());
        }

        private void onButtonClick(View view) {
            // A disabled button or a button with no action ignores the click completely, with no
            // tracking and no event.
            if (clickListener != null && isEnabled()) {
                if (itemType != NavigationItem.MORE) {
                    // itemAction must be set, through configure, for any item type other than
                    // MORE, or this line fails on a null mapper.
                    AppContainer.peekInstance().getPermissionsAdapter().trackSearch(itemAction.getTitle(itemType));
                }

                // The action runs before the NameEvent is posted, so event subscribers see any
                // state the action changed.
                clickListener.onClick(view);

                RxBus.getInstance().post(new NameEvent(itemType));
            }
        }

        protected void inflateLayout(Context context) {
            LayoutInflater.from(context).inflate(ResIdsMain.navigation_bar_button, this, true);
        }

        /**
         * A titleResId of 0 keeps the inflated title; the icon shown is the inactive one with no
         * tint until setActive is called.
         */
        public void configure(int id, NavigationItem itemType,
                              int titleResId, int iconResId, int activeIconResId,
                              boolean topAlign,
                              OnClickListener action,
                              TitleMapper itemAction) {

            setId(id);
            this.itemType = itemType;
            this.itemAction = itemAction;

            this.iconRes = iconResId;
            this.activeIconRes = activeIconResId;
            setAction(action);
            setTitle(titleResId);
            icon.setImageResource(iconResId);
            if (topAlign) {
                // One params object, wrap-content and centred at the top with an 8dp bottom margin
                // on large screens (4dp otherwise), is applied to both the container and this
                // view.
                LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                params.bottomMargin = DisplayUtils.dpToPx(DisplayUtils.isLargeScreen() ? 8 : 4);
                container.setLayoutParams(params);
                setLayoutParams(params);
            }
        }

        public boolean isActive() {
            return active;
        }

        public NavigationItem getItemType() {
            return itemType;
        }

        /**
         * The state must be a SavedState produced by onSaveInstanceState; setActive is rerun so
         * the icon, colours and alpha match the restored flag.
         */
        @Override
        protected void onRestoreInstanceState(Parcelable state) {
            SavedState savedState = (SavedState)state;
            super.onRestoreInstanceState(savedState.getSuperState());

            this.active = savedState.active;
            setActive(this.active);
        }

        @Override
        protected Parcelable onSaveInstanceState() {
            Parcelable superParcelable = super.onSaveInstanceState();
            SavedState saveState = new SavedState(superParcelable);
            saveState.active = this.active;

            return saveState;
        }

        public void setAction(OnClickListener action) {
            this.clickListener = action;
        }

        /**
         * Active shows activeIconRes with the active colour at full alpha; inactive shows iconRes
         * with the inactive colour at 0.6 alpha, for both icon and title.
         */
        public void setActive(boolean active) {
            Resources resources = getContext().getResources();
            int activeColor = resources.getColor(ColorIds.navigation_button_active);
            int inactiveColor = resources.getColor(ColorIds.navigation_button_inactive);

            icon.setImageResource(active ? activeIconRes : iconRes);
            icon.setColorFilter(active ? activeColor : inactiveColor);
            icon.setAlpha(active ? 1f : 0.6f);

            titleView.setTextColor(active ? activeColor : inactiveColor);
            titleView.setAlpha(active ? 1f : 0.6f);
            this.active = active;
        }

        @Override
        public void setEnabled(boolean enabled) {
            // A disabled button is drawn at half alpha on top of the per-child alpha set by
            // setActive.
            setAlpha(enabled ? 1f : 0.5f);
            super.setEnabled(enabled);
        }

        /**
         * Shows the inactive icon right away; the active one appears on the next setActive(true).
         */
        public void setImageResource(int resourceId, int activeResourceId) {
            this.iconRes = resourceId;
            this.activeIconRes = activeResourceId;
            icon.setImageResource(this.iconRes);
        }

        /**
         * 0 means no title and leaves the current text as is.
         */
        public void setTitle(int titleResId) {
            if (titleResId != 0) {
                titleView.setText(titleResId);
            }
        }

        /**
         * Persists only the active flag; readFromParcel must read the int in the same position
         * where writeToParcel wrote it, after the superclass data.
         */
        static class SavedState extends BaseSavedState {

            boolean active;

            public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
                @Override
                public SavedState createFromParcel(Parcel source) {
                    return new SavedState(source);
                }

                @Override
                public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                    // The Parcel and ClassLoader constructor of BaseSavedState exists from API 24,
                    // so older versions use the Parcel-only path.
                    return Build.VERSION.SDK_INT >= 24
                        ? new SavedState(source, loader)
                        : new SavedState(source);
                }

                @Override
                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };

            SavedState(Parcelable superState) {
                super(superState);
            }

            private SavedState(Parcel in) {
                super(in);
                readFromParcel(in);
            }

            SavedState(Parcel in, ClassLoader loader) {
                super(in, loader);
                readFromParcel(in);
            }

            private void readFromParcel(Parcel in) {
                active = in.readInt() != 0;
            }

            @Override
            public void writeToParcel(Parcel out, int flags) {
                super.writeToParcel(out, flags);
                out.writeInt(active ? 1 : 0);
            }
        }
    }
