/*
 * Swaps the scroll-changed listener that PopupWindow keeps in a declared field for a wrapper that
 * forwards to it only while the window's anchor reference still holds a view. The static block
 * looks up both declared fields once by reflection. installScrollWorkaround reads the current
 * listener, wraps it and writes the wrapper back into the same field. Any failure in lookup,
 * install or forwarding is caught and printed or logged, never thrown.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.evsanor.pressreader.android.AttrIds;
import com.evsanor.pressreader.android.di.AppContainer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class ScrollSafePopupWindow extends PopupWindow {
    /**
     * If a lookup throws, any field not yet assigned stays null, and installScrollWorkaround then
     * returns without changing the window.
     */
    private static Field anchorField;
    private static Field scrollListenerField;

    static {
        try {
            anchorField = PopupWindow.class.getDeclaredField("mAnchor");
            if (anchorField != null) {
                anchorField.setAccessible(true);
            }
            scrollListenerField = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
            if (scrollListenerField != null) {
                scrollListenerField.setAccessible(true);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    public ScrollSafePopupWindow(Context context) {
        // The workaround is installed only after super returns, so it wraps whatever listener the
        // constructor left in the field.
        super(context, null, AttrIds.popupWindowStyle);
        installScrollWorkaround(this);
    }

    public static void installScrollWorkaround(final PopupWindow popupWindow) {

        try {
            if (anchorField == null || scrollListenerField == null) {
                return;
            }

            ViewTreeObserver.OnScrollChangedListener workaroundScrollListener = null;

            // Read once at install time; the wrapper keeps forwarding to this instance for the
            // window's whole life.
            final ViewTreeObserver.OnScrollChangedListener originalScrollListener =
                    (ViewTreeObserver.OnScrollChangedListener) scrollListenerField.get(popupWindow);

            workaroundScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // only forward to the original listener while the anchor view is still referenced
                    try {
                        // The anchor field holds a WeakReference, so both an unset field and a
                        // cleared reference stop the call from being forwarded.
                        WeakReference<View> anchor = (WeakReference<View>) anchorField.get(popupWindow);
                        if (anchor == null || anchor.get() == null) {
                            return;
                        }

                        originalScrollListener.onScrollChanged();
                    } catch (Throwable e) {
                        // Stack traces are printed only when the FLAG_DEBUGGABLE bit is set in the
                        // application flags; otherwise the error is dropped silently.
                        int appFlags = AppContainer.peekInstance().getAppContext().getApplicationInfo().flags;
                        if ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            scrollListenerField.set(popupWindow, workaroundScrollListener);
        } catch (Throwable e) {
            Log.d("PopupWindowEx", "Exception while installing workaround OnScrollChangedListener", e);
        }
    }

    @Override
    public void dismiss() {
        try {
            // Any throwable from the platform dismiss is caught and printed, so callers never see
            // a failing dismiss.
            super.dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
