package com.evsanor.pressreader.android.core.config;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

/**
 * Display metrics of the device: density, size class, screen sizes and dp/sp conversions.
 * The values come from the system until {@link #init(Context)} reads them from the application.
 */
public final class DisplayUtils {

    private static final int TABLET_MIN_WIDTH_DP = 600;
    private static final int LARGE_TABLET_MIN_WIDTH_DP = 720;

    private static Context appContext;

    /** Pixels per dp. */
    public static float density = Resources.getSystem().getDisplayMetrics().density;

    /** The screen size class of {@link Configuration#screenLayout}: 1 small, 2 normal, 3 large, 4 xlarge. */
    public static int screenSize = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

    private DisplayUtils() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Resources resources = appContext.getResources();
        density = resources.getDisplayMetrics().density;
        screenSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    private static Resources resources() {
        return appContext != null ? appContext.getResources() : Resources.getSystem();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * density);
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    public static float dpToPxF(int dp) {
        return dp * density;
    }

    public static float spToPx(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources().getDisplayMetrics());
    }

    /** A tablet: the smallest screen side is at least 600 dp. */
    public static boolean isTablet() {
        return resources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isLargeTablet() {
        return resources().getConfiguration().smallestScreenWidthDp >= LARGE_TABLET_MIN_WIDTH_DP;
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    public static boolean isLargeScreen() {
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The current window is narrower than a tablet layout needs (a phone, or a tablet in split screen). */
    public static boolean isPhoneLayout(Context context) {
        return context.getResources().getConfiguration().screenWidthDp < TABLET_MIN_WIDTH_DP;
    }

    public static boolean isLandscape() {
        return resources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isDarkTheme() {
        return (resources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The Material (Lollipop and later) layouts; older systems get the legacy ones. */
    public static boolean isNewLayout() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** The article flow is drawn natively (smart_flow_native), not in a web view. */
    public static boolean isWebSmartFlow() {
        return false;
    }

    /** Page names fit under the slider thumbnails on tablets. */
    public static boolean showsPageNames() {
        return isTablet();
    }

    private static Display display(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    /** The whole screen, system bars included. */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        display(context).getRealSize(size);
        return size;
    }

    /** The area available to the app, without the navigation bar. */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        display(context).getSize(size);
        return size;
    }

    public static int getScreenWidth(Context context) {
        return getDisplaySize(context).x;
    }

    public static int getScreenHeight(Context context) {
        return getDisplaySize(context).y;
    }

    /** The tallest content that fits: the display height without the status bar. */
    public static int maxHeight(Context context) {
        return getDisplaySize(context).y - getStatusBarHeight(context);
    }

    private static int systemDimension(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    public static int getActionBarHeight(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        try {
            return a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }
}
