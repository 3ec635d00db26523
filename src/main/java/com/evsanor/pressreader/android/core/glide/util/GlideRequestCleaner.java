package com.evsanor.pressreader.android.core.glide.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

public final class GlideRequestCleaner {

    /**
     * False for a null context or target. True when no activity is found, or on API levels below
     * 17 where Activity.isDestroyed does not exist. Otherwise true only while the activity is
     * alive, because Glide rejects requests for a destroyed activity.
     */
    private static boolean canUseActivity(Context context, Object target) {
        if (context == null || target == null) {
            return false;
        }
        Activity activity = ScreenNavigator.findActivity(context);
        return activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                || !activity.isDestroyed();
    }

    /**
     * Cancel Glide load request if the target is a view
     *
     * @param context call Glide.with(context) with null context may lead to problems
     * @param target view
     */
    @Deprecated
    public static void clearView(Context context, View target) {
        if (canUseActivity(context, target)) {
            try {
                // Any failure from Glide is swallowed, so clearing is best effort.
                Glide.with(context).clear(target);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Cancel Glide load request if the target is not null
     *
     * @param context call Glide.with(context) with null context may lead to problems
     * @param target  Glide target
     */
    @Deprecated
    public static void clearTarget(Context context, Target<?> target) {
        if (canUseActivity(context, target)) {
            try {
                Glide.with(context).clear(target);
            } catch (Throwable ignored) {}
        }
    }
}
